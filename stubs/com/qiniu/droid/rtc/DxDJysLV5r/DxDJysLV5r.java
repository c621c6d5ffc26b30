package com.qiniu.droid.rtc.DxDJysLV5r;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * the quality statistics: when each track's first frame was decoded.
 */
public class DxDJysLV5r {
    private static final DxDJysLV5r instance = new DxDJysLV5r();
    private final Map<String, Long> firstFrameDecoded = new HashMap<>();

    public static DxDJysLV5r a() {
        return instance;
    }

    public synchronized void d(String trackId) {
        if (!firstFrameDecoded.containsKey(trackId)) {
            firstFrameDecoded.put(trackId, System.currentTimeMillis());
        }
    }
}

package com.qiniu.droid.rtc.Wja3o2vx62;

import android.content.Context;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * where the signalling server is. There is none here: the address is this machine's loopback,
 * where nothing answers, so a token fetch fails with its error code.
 */
public class HISPj7KHQ7_2 {
    public static String a(Context context) {
        return "http://127.0.0.1:9";
    }
}

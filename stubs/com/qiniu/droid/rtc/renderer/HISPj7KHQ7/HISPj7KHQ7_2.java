package com.qiniu.droid.rtc.renderer.HISPj7KHQ7;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * the sink of a remote video track. It tells its listener when the first frame has been decoded.
 */
public class HISPj7KHQ7_2 implements VideoSink {

    public interface HISPj7KHQ7_3 {
        void b();
    }

    private HISPj7KHQ7_3 listener;
    private boolean firstFrameSeen;

    public void a(HISPj7KHQ7_3 listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!firstFrameSeen) {
            firstFrameSeen = true;
            if (listener != null) {
                listener.b();
            }
        }
    }
}

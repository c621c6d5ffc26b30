package org.webrtc;

import android.util.Log;

/**
 * Stand-in for part of the WebRTC build bundled with the Qiniu RTC SDK (not served): 
 * log lines, written to the Android log.
 */
public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}

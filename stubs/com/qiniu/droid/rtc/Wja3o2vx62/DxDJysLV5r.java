package com.qiniu.droid.rtc.Wja3o2vx62;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * the result of a step: 0 for success, else an error code and its description.
 */
public class DxDJysLV5r {
    public final int code;
    public final String message;

    public DxDJysLV5r(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

package com.qiniu.droid.rtc;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * where a local track takes its media from.
 */
public enum QNSourceType {
    AUDIO
}

package com.qiniu.droid.rtc;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * the kind of a track.
 */
public enum QNTrackKind {
    AUDIO, VIDEO
}

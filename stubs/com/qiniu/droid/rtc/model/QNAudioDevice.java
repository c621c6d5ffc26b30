package com.qiniu.droid.rtc.model;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): where audio is played.
 */
public enum QNAudioDevice {
    SPEAKER_PHONE, EARPIECE, WIRED_HEADSET, BLUETOOTH
}

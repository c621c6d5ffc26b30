package com.qiniu.droid.rtc;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * the quality layers a subscriber can choose, with the value sent for each.
 */
public enum QNTrackProfile {
    HIGH(2), MEDIUM(1), LOW(0);

    private final int value;

    QNTrackProfile(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

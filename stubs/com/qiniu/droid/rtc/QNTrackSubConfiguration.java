package com.qiniu.droid.rtc;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * one quality layer of a remote track, and whether it is the one chosen.
 */
public class QNTrackSubConfiguration {
    private final QNTrackProfile profile;
    private boolean chooseToSub;
    private boolean maintainLayer;

    public QNTrackSubConfiguration(QNTrackProfile profile) {
        this.profile = profile;
    }

    public QNTrackProfile getProfile() {
        return profile;
    }

    public boolean isChooseToSub() {
        return chooseToSub;
    }

    public boolean isMaintainLayer() {
        return maintainLayer;
    }
}

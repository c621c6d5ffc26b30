package com.qiniu.droid.rtc;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * the engine's audio settings.
 */
public class QNRTCSetting {
    private boolean lowAudioSampleRateEnabled;
    private boolean aec3Enabled;

    public QNRTCSetting setLowAudioSampleRateEnabled(boolean enabled) {
        this.lowAudioSampleRateEnabled = enabled;
        return this;
    }

    public QNRTCSetting setAEC3Enabled(boolean enabled) {
        this.aec3Enabled = enabled;
        return this;
    }
}

package com.qiniu.droid.rtc.BsUTWEAMAI;

import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNTrackSubConfiguration;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * a quality layer of a remote track as the SDK keeps it.
 */
public class R7N8DF4OVS extends QNTrackSubConfiguration {
    public R7N8DF4OVS(QNTrackProfile profile) {
        super(profile);
    }
}

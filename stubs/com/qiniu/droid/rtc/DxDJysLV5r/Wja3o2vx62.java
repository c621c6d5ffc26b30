package com.qiniu.droid.rtc.DxDJysLV5r;

import org.json.JSONObject;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * a party that describes itself as JSON for the signalling messages.
 */
public interface Wja3o2vx62 {
    JSONObject a();
}

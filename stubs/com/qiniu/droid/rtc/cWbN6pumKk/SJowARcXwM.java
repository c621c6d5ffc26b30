package com.qiniu.droid.rtc.cWbN6pumKk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * puts a value into a JSON object, leaving out what JSON cannot hold.
 */
public class SJowARcXwM {
    public static void a(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
            // a number JSON cannot hold (NaN or infinite) is left out
        }
    }
}

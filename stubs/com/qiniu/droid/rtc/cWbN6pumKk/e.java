package com.qiniu.droid.rtc.cWbN6pumKk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * URL-safe Base64 decoding of a room token's data part; null when it is not valid Base64.
 */
public class e {
    public static String a(String data) {
        try {
            return new String(Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException illegal) {
            return null;
        }
    }
}

package com.qiniu.droid.rtc.cWbN6pumKk;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * hash codes built from several fields.
 */
public class q7UsoAgP4 {
    public static int a(int hash, Object field) {
        return hash * 31 + (field == null ? 0 : field.hashCode());
    }
}

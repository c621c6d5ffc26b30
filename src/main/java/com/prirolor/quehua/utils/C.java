/*
 * Holds shared integer constants in a final class that cannot be instantiated; 0xFFFFFFFF is
 * opaque white in ARGB.
 */
package com.prirolor.quehua.utils;

public final class C {
    private C() {
    }
    public static final int LenghtOfVerifyCode=6;
    public static final int barColor = 0xFFFFFFFF;
}

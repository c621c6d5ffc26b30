package com.qiniu.droid.rtc.BsUTWEAMAI;

import android.content.Context;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * the engine's access to the SDK's room token parser, OyIbF7L6XB, which this package holds.
 */
public class RoomTokens {
    public static com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r parse(Context context, String roomToken) {
        return new OyIbF7L6XB(context).e(roomToken);
    }
}

package com.qiniu.droid.rtc;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * a message another user sends through the room.
 */
public class QNCustomMessage {
}

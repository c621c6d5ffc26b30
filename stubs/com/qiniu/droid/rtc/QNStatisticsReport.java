package com.qiniu.droid.rtc;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * a track's transfer statistics.
 */
public class QNStatisticsReport {
}

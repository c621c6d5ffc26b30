package org.webrtc;

/**
 * Stand-in for part of the WebRTC build bundled with the Qiniu RTC SDK (not served): 
 * one decoded video frame.
 */
public class VideoFrame {
}

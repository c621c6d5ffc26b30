package org.webrtc;

/**
 * Stand-in for part of the WebRTC build bundled with the Qiniu RTC SDK (not served): 
 * whatever receives video frames.
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}

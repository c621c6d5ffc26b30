package com.qiniu.droid.rtc.BsUTWEAMAI;

import com.qiniu.droid.rtc.QNTrackInfo;

import org.webrtc.AudioTrack;

import java.nio.ByteBuffer;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served): 
 * a track as the SDK keeps it, with the sinks its media goes to.
 */
public class q7UsoAgP4 extends QNTrackInfo {

    private com.qiniu.droid.rtc.renderer.HISPj7KHQ7.HISPj7KHQ7_2 videoSink = new com.qiniu.droid.rtc.renderer.HISPj7KHQ7.HISPj7KHQ7_2();
    private AudioTrack.Sink audioSink = new AudioTrack.Sink() {
        @Override
        public void onData(ByteBuffer audio) {
        }
    };

    protected com.qiniu.droid.rtc.renderer.HISPj7KHQ7.HISPj7KHQ7_2 p() {
        return videoSink;
    }

    protected AudioTrack.Sink q() {
        return audioSink;
    }

    /**
     * Releases the sinks; a released track gets new ones if it is used again.
     */
    protected void i() {
        videoSink = new com.qiniu.droid.rtc.renderer.HISPj7KHQ7.HISPj7KHQ7_2();
    }
}

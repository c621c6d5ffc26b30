package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for part of the WebRTC build bundled with the Qiniu RTC SDK (not served): 
 * an audio track with a playback volume, and the sinks its audio goes to.
 */
public class AudioTrack extends MediaStreamTrack {
    private final List<Sink> sinks = new ArrayList<>();
    private double volume = 1.0;

    public interface Sink {
        void onData(ByteBuffer audio);
    }

    public void addSink(Sink sink) {
        sinks.add(sink);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

}

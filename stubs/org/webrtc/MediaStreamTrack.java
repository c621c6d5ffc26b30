package org.webrtc;

/**
 * Stand-in for part of the WebRTC build bundled with the Qiniu RTC SDK (not served): 
 * a media track that can be switched on and off.
 */
public abstract class MediaStreamTrack {
    private boolean enabled = true;

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

}

/*
 * Forwards video frames to a replaceable downstream sink, drops them while no sink is set, and
 * reports the first delivered frame once to an optional listener.
 */
package com.qiniu.droid.rtc.renderer.gate;

import org.webrtc.Logging;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class GatedVideoSink implements VideoSink {
    private VideoSink target;
    private FirstFrameCallback callback;
    /**
     * Gates only forwarding: while disabled, frames still mark frameSeen and can trigger the
     * first-frame callback.
     */
    private boolean enabled = true;
    private boolean firstFrameNotified = false;
    private boolean frameSeen = false;

    @Override
    public synchronized void onFrame(VideoFrame videoFrame) {
        // Frames arriving before any target is set are discarded without counting toward the
        // callback.
        if (this.target == null) {
            return;
        }

        if (this.enabled) {
            this.target.onFrame(videoFrame);
        }

        if (!frameSeen) {
            frameSeen = true;
        }

        // The callback fires only once, on the first frame that reaches a target.
        if (!firstFrameNotified) {
            firstFrameNotified = true;
            // The flag is set before this check, so with no callback registered the notification
            // is used up and never delivered later.
            if (this.callback != null) {
                this.callback.onFirstFrame();
            }
        }
    }

    public synchronized void setTarget(VideoSink target) {
        Logging.d("RTCVideoSink", "setTarget()");
        this.target = target;
        if (this.target != null) {
            // Only frameSeen is reset; firstFrameNotified stays true, so a new target does not
            // re-fire the callback.
            frameSeen = false;
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCallback(FirstFrameCallback callback) {
        this.callback = callback;
    }

    public interface FirstFrameCallback {
        void onFirstFrame();
    }
}

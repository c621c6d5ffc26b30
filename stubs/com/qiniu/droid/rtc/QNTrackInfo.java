package com.qiniu.droid.rtc;

import java.util.List;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * a local or remote track: its user, id, kind, mute state and quality layers.
 */
public class QNTrackInfo {
    protected String mUserId;
    protected String mTrackId;
    protected QNTrackKind mTrackKind;
    private boolean muted;
    private boolean master;
    private List<QNTrackSubConfiguration> subConfigures;

    public String getTrackId() {
        return mTrackId;
    }

    public QNTrackKind getTrackKind() {
        return mTrackKind;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public List<QNTrackSubConfiguration> getSubConfigures() {
        return subConfigures;
    }

    public static class Builder {
        private final QNTrackInfo track = new QNTrackInfo();

        public Builder setSourceType(QNSourceType sourceType) {
            track.mTrackKind = QNTrackKind.AUDIO;
            return this;
        }

        public Builder setMaster(boolean master) {
            track.master = master;
            return this;
        }

        public QNTrackInfo create() {
            return track;
        }
    }
}

/*
 * Holds one remote media track with a consumer tag and RTP parameters, and moves it through
 * attach, pause, resume, volume and close steps guarded by isClosed and isPaused. Attaching a
 * track with a(MediaStreamTrack) opens the object. e() closes it locally and f() closes it on
 * remote request, and both end in i(), which drops the track and RTP parameters. Static helpers
 * turn collections of these objects into JSON arrays and parse profile names back. For audio it
 * also acts as the frame decryptor: Decrypt either strips a trailer of extra data or hands the
 * frame to the optional packet callback, and callbackLock keeps the callback fixed for each call.
 */
package com.qiniu.droid.rtc.BsUTWEAMAI;

import com.qiniu.droid.rtc.QNRemoteAudioPacketCallback;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNTrackSubConfiguration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.FrameDecryptorImpl;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

public class HISPj7KHQ7_2 extends q7UsoAgP4 implements
        com.qiniu.droid.rtc.DxDJysLV5r.Wja3o2vx62,
        com.qiniu.droid.rtc.renderer.HISPj7KHQ7.HISPj7KHQ7_2.HISPj7KHQ7_3, FrameDecryptorImpl.DecryptorObserver {

    private JSONObject rtpParams;
    private MediaStreamTrack track = null;
    private String consumerTag;
    private boolean isPaused = false;
    private QNRemoteAudioPacketCallback audioPacketCallback = null;
    private boolean isClosed;
    /**
     * Lock for the packet callback, shared by the setter, close and Decrypt.
     */
    private final Object callbackLock = new Object();

    /**
     * Attaching a track reopens this object by clearing the closed flag. Tracks of any other
     * kind get no sink.
     */
    public void a(MediaStreamTrack track) {
        // The casts below require getTrackKind() to agree with the track's runtime type; a
        // mismatch throws ClassCastException.
        this.track = track;
        this.isClosed = false;
        if (QNTrackKind.VIDEO.equals(getTrackKind())) {
            ((VideoTrack) this.track).addSink(p());
            p().a(this);
        } else if (QNTrackKind.AUDIO.equals(getTrackKind())) {
            ((AudioTrack) this.track).addSink(q());
        }
    }

    public String c() {
        return consumerTag;
    }

    public void a(String consumerTag) {
        this.consumerTag = consumerTag;
    }


    public void a(JSONObject rtpParams) {
        this.rtpParams = rtpParams;
    }

    public JSONObject d() {
        return rtpParams;
    }

    public void a(QNRemoteAudioPacketCallback callback) {
        synchronized (callbackLock) {
            Logging.i("Consumer", "setAudioPacketCallback callback " + callback + " track " + track);
            this.audioPacketCallback = callback;
        }
    }

    /**
     * Local close. For audio it also clears the packet callback under callbackLock, so a Decrypt
     * running at the same time either finishes with the old callback or sees null; f() skips this
     * step.
     */
    public void e() {
        Logging.d("Consumer", "close()");

        // Closing is idempotent; isClosed stays true until a new track is attached.
        if (this.isClosed) {
            return;
        }

        if (QNTrackKind.AUDIO.equals(getTrackKind())) {
            synchronized (callbackLock) {
                // Clear data callback.
                this.audioPacketCallback = null;
            }
        }

        this.isClosed = true;
        this.i();
    }

    /**
     * Remote close marks the object closed and releases it as e() does, but leaves any audio
     * packet callback in place.
     */
    public void f() {
        Logging.d("Consumer", "remoteClose()");

        if (this.isClosed) {
            return;
        }

        this.isClosed = true;
        this.i();
    }

    public void g() {
        Logging.d("Consumer", "remotePause()");

        // Ignored after close or while already paused; isPaused records the paused state for h().
        if (this.isClosed || this.isPaused) {
            return;
        }

        this.isPaused = true;
        this.setMuted(true);
        if (this.track != null) {
            this.track.setEnabled(false);
        }
    }

    /**
     * Only undoes a pause made by g(); a resume with no prior pause, or after close, does nothing.
     */
    public void h() {
        Logging.d("Consumer", "remoteResume()");

        if (this.isClosed || !this.isPaused) {
            return;
        }

        this.isPaused = false;
        this.setMuted(false);
        if (this.track != null) {
            this.track.setEnabled(true);
        }
    }

    /**
     * Volume applies only to an open audio object with a track attached; any other call is ignored
     * without error.
     */
    public void a(double volume) {
        Logging.d("Consumer", "setRemoteOutVolume() " + volume);

        if (this.isClosed || !QNTrackKind.AUDIO.equals(getTrackKind())) {
            return;
        }

        if (this.track != null) {
            ((AudioTrack) (this.track)).setVolume(volume);
        }
    }

    @Override
    protected void i() {
        // Runs the base release first, then drops the RTP parameters and the track reference; the
        // callers set isClosed before this runs.
        super.i();
        this.rtpParams = null;
        if (this.track != null) {
            this.track = null;
        }
    }

    @Override
    public String toString() {
        return "[ userId : " + mUserId + ", trackId: " + mTrackId + ", mute: " + isMuted() + "]";
    }

    /**
     * A null mTrackId makes the result false. When this object's consumerTag is null, track ids
     * alone decide; otherwise track id and tag must both match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this.mTrackId == null) {
            return false;
        }

        if (!(obj instanceof HISPj7KHQ7_2)) {
            return false;
        }

        boolean result = this.mTrackId.equals(((HISPj7KHQ7_2) obj).mTrackId);

        if (this.consumerTag == null) {
            return result;
        }

        result = result && this.consumerTag.equals(((HISPj7KHQ7_2) obj).consumerTag);

        return result;
    }

    @Override
    public int hashCode() {
        // Starts from 23 and passes the running value with mTrackId, then with consumerTag, to the
        // helper, so both fields that equals uses feed the hash.
        int hash = 23;
        hash = com.qiniu.droid.rtc.cWbN6pumKk.q7UsoAgP4.a(hash, mTrackId);
        hash = com.qiniu.droid.rtc.cWbN6pumKk.q7UsoAgP4.a(hash, consumerTag);
        return hash;
    }


    /**
     * Builds one JSON object per consumer with keys trackid, kind and rtpparams, in the
     * collection's iteration order; an empty collection gives an empty array.
     */
    public static JSONArray a(Collection<HISPj7KHQ7_2> consumers) {
        JSONArray tracks = new JSONArray();
        for (HISPj7KHQ7_2 consumer : consumers) {
            JSONObject trackInfo = new JSONObject();
            com.qiniu.droid.rtc.cWbN6pumKk.SJowARcXwM.a(trackInfo, "trackid", consumer.getTrackId());
            // Kind is sent as the lowercased enum name, e.g. VIDEO becomes "video" in any locale.
            com.qiniu.droid.rtc.cWbN6pumKk.SJowARcXwM.a(trackInfo, "kind", consumer.getTrackKind().name().toLowerCase(Locale.ROOT));
            com.qiniu.droid.rtc.cWbN6pumKk.SJowARcXwM.a(trackInfo, "rtpparams", consumer.d());
            tracks.put(trackInfo);
        }
        return tracks;
    }

    /**
     * Lists track ids only. With isReturnWithSize true, each consumer that has a chosen
     * sub-configuration also gets profile and mode, where mode is "maintain" if isMaintainLayer()
     * is true and "auto" otherwise.
     */
    public static JSONArray a(Collection<HISPj7KHQ7_2> consumers, boolean isReturnWithSize) {
        JSONArray tracks = new JSONArray();
        for (HISPj7KHQ7_2 consumer : consumers) {
            JSONObject trackInfo = new JSONObject();
            com.qiniu.droid.rtc.cWbN6pumKk.SJowARcXwM.a(trackInfo, "trackid", consumer.getTrackId());
            if (isReturnWithSize) {
                // add profile info.
                R7N8DF4OVS configure = a(consumer);
                if (configure != null) {
                    com.qiniu.droid.rtc.cWbN6pumKk.SJowARcXwM.a(trackInfo, "profile", configure.getProfile().getValue());
                    com.qiniu.droid.rtc.cWbN6pumKk.SJowARcXwM.a(trackInfo, "mode", configure.isMaintainLayer() ? "maintain" : "auto");
                }
            }
            tracks.put(trackInfo);
        }
        return tracks;
    }

    /**
     * Scans the sub-configurations in order and returns the first one whose isChooseToSub() is
     * true; a null list or no chosen entry returns null. The entry is cast to R7N8DF4OVS on
     * return, so a chosen entry of another type throws.
     */
    public static R7N8DF4OVS a(q7UsoAgP4 consumer) {
        int index = 0;
        while (consumer.getSubConfigures() != null && index < consumer.getSubConfigures().size()) {
            if (((QNTrackSubConfiguration) consumer.getSubConfigures().get(index)).isChooseToSub()) {
                return (R7N8DF4OVS) consumer.getSubConfigures().get(index);
            }
            index++;
        }
        return null;
    }

    public static List<R7N8DF4OVS> a(JSONArray jsonArray) {
        List<R7N8DF4OVS> profiles = new ArrayList<>();
        for (int index = 0; index < jsonArray.length(); index++) {
            String profile = jsonArray.optString(index);
            // Names are matched by uppercasing them in any locale; an unknown name throws
            // IllegalArgumentException.
            profiles.add(new R7N8DF4OVS(QNTrackProfile.valueOf(profile.toUpperCase(Locale.ROOT))));
        }
        return profiles;
    }

    /**
     * Uses the key track_id, unlike the trackid key in the static list builders.
     */
    @Override
    public JSONObject a() {
        JSONObject trackInfo = new JSONObject();
        com.qiniu.droid.rtc.cWbN6pumKk.SJowARcXwM.a(trackInfo, "track_id", this.getTrackId());

        return trackInfo;
    }

    @Override
    public void b() {
        com.qiniu.droid.rtc.DxDJysLV5r.DxDJysLV5r.a().d(this.getTrackId());
        Logging.i("Consumer", "onFrame recordFirstFrameDecoded");
    }

    @Override
    public int Decrypt(FrameDecryptorImpl.DecryptorInfo info) {
        // Prepares both buffers: the input is cut to encryptedSize bytes, and the output is opened
        // to its full capacity and rewound so copies start at index 0.
        info.encryptedFrame.limit(info.encryptedSize);
        info.frame.limit(info.frame.capacity());
        info.frame.rewind();

        int extraDataSize = 0;
        // Extra data is recognised only by a 6-byte trailer at the end of the input: the bytes 'Q'
        // and 'N' followed by a 4-byte big-endian length. The extra data itself sits just before
        // the trailer.
        if (info.encryptedSize > 6 &&
                (info.encryptedFrame.get(info.encryptedSize - 6) == 'Q')
                && (info.encryptedFrame.get(info.encryptedSize - 6 + 1) == 'N')) {
            // 解析数据结构
            ByteOrder old_order = info.encryptedFrame.order();
            info.encryptedFrame.order(ByteOrder.BIG_ENDIAN);//设定新的序列值作为临时值
            extraDataSize = info.encryptedFrame.getInt(info.encryptedSize - 6 + 2);
            // The byte order is restored so other readers of the buffer see it unchanged.
            info.encryptedFrame.order(old_order);
            // A size reaching the trailer start leaves no room for audio, so the trailer is
            // ignored. With 100 bytes, sizes of 94 or more are dropped, up to the largest int.
            // Zero and negative sizes also take the plain path below.
            if (extraDataSize >= info.encryptedSize - 6) {
                extraDataSize = 0;
            }
        }

        int frameSize = 0;
        if (extraDataSize > 0) {
            // Copies the whole input, trailer included, then flips to it. With the input read from
            // position 0, 100 bytes and a length of 10, the audio takes bytes 0 to 83, the extra
            // data 84 to 93 and the trailer 94 to 99, so frameSize becomes 84.
            info.frame.put(info.encryptedFrame);
            info.frame.flip();

            final int encryptedAudioFrameSize = info.frame.remaining() - (extraDataSize + 6);
            info.frameSize = encryptedAudioFrameSize;
            // The extra data is copied out only when a callback is set, and the frame is rewound
            // afterwards so the audio is read from index 0. onDecrypt is never called on this
            // path.
            synchronized (callbackLock) {
                if (this.audioPacketCallback != null) {
                    ByteBuffer extraData = ByteBuffer.allocate(extraDataSize);
                    info.frame.position(encryptedAudioFrameSize);
                    info.frame.get(extraData.array(), 0, extraDataSize);
                    info.frame.rewind();
                    this.audioPacketCallback.onGetExtraData(extraData, extraDataSize);
                }
            }
        } else {
            // Without a trailer the callback decrypts, and a positive result is taken as the
            // output length.
            synchronized (callbackLock) {
                if (this.audioPacketCallback != null) {
                    frameSize = this.audioPacketCallback.onDecrypt(info.encryptedFrame, info.encryptedSize, info.frame);
                }
            }
            if (frameSize > 0) {
                info.frameSize = frameSize;
            } else {
                // 直接使用原始数据
                info.frame.put(info.encryptedFrame);
                info.frame.flip();
                info.frameSize = info.encryptedSize;
            }
        }
        // Returns 0 on every path; the outcome is carried in info.frame and info.frameSize.
        return 0;
    }

    @Override
    public int GetMaxByteSize(int encryptedSize) {
        // The callback's size is used when it is nonzero; otherwise the input size is returned,
        // e.g. 0 from the callback with 120 input bytes gives 120.
        QNRemoteAudioPacketCallback callback = this.audioPacketCallback;
        int decryptSize = 0;
        if (callback != null) {
            decryptSize = callback.onSetMaxDecryptSize(encryptedSize);
        }
        if (decryptSize != 0) {
            return decryptSize;
        }
        return encryptedSize;
    }
}

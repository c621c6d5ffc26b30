package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.BsUTWEAMAI.RoomTokens;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * the engine. joinRoom checks the room token with the SDK's own token parser and reports a bad
 * one through onError, else CONNECTING then CONNECTED; publishing reports onLocalPublished once
 * connected. No audio is captured or sent. Events reach the listener on the main thread.
 */
public class QNRTCEngine {

    private final Context context;
    private QNRTCEngineEventListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private QNRoomState roomState = QNRoomState.IDLE;
    private final List<QNTrackInfo> publishedTracks = new ArrayList<>();

    private QNRTCEngine(Context context, QNRTCEngineEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static QNRTCEngine createEngine(Context context, QNRTCSetting setting, QNRTCEngineEventListener listener) {
        return new QNRTCEngine(context, listener);
    }

    public QNTrackInfo.Builder createTrackInfoBuilder() {
        return new QNTrackInfo.Builder();
    }

    /**
     * Nothing is captured here, so the callback is never asked for packets.
     */
    public void setLocalAudioPacketCallback(QNTrackInfo track, QNLocalAudioPacketCallback callback) {
    }

    public void muteTracks(List<QNTrackInfo> tracks) {
        for (QNTrackInfo track : tracks) {
            track.setMuted(true);
        }
    }

    public void joinRoom(String roomToken) {
        final com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r result = RoomTokens.parse(context, roomToken);
        post(new Runnable() {
            @Override
            public void run() {
                if (result.code != 0) {
                    listener.onError(result.code, result.message);
                    return;
                }
                setState(QNRoomState.CONNECTING);
                setState(QNRoomState.CONNECTED);
            }
        });
    }

    public void leaveRoom() {
        publishedTracks.clear();
        if (roomState != QNRoomState.IDLE) {
            roomState = QNRoomState.IDLE;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRoomLeft();
                }
            });
        }
    }

    public void publishTracks(final List<QNTrackInfo> tracks) {
        post(new Runnable() {
            @Override
            public void run() {
                if (roomState != QNRoomState.CONNECTED && roomState != QNRoomState.RECONNECTED) {
                    listener.onError(20500, "publish failed: not connected to a room");
                    return;
                }
                publishedTracks.addAll(tracks);
                listener.onLocalPublished(new ArrayList<>(tracks));
            }
        });
    }

    public void unPublish() {
        publishedTracks.clear();
    }

    public QNRoomState getRoomState() {
        return roomState;
    }

    public void destroy() {
        leaveRoom();
        listener = null;
    }

    private void setState(QNRoomState state) {
        roomState = state;
        listener.onRoomStateChanged(state);
    }

    private void post(final Runnable event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    event.run();
                }
            }
        });
    }
}

/*
 * The stub QNRTCEngine calls only onRoomStateChanged, onRoomLeft, onLocalPublished and onError;
 * the SDK's engine also reports the other events.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.List;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * the engine's events.
 */
public interface QNRTCEngineEventListener {
    void onRoomStateChanged(QNRoomState state);

    void onRoomLeft();

    void onRemoteUserJoined(String remoteUserId, String userData);

    void onRemoteUserReconnecting(String remoteUserId);

    void onRemoteUserReconnected(String remoteUserId);

    void onRemoteUserLeft(String remoteUserId);

    void onLocalPublished(List<QNTrackInfo> published);

    void onRemotePublished(String remoteUserId, List<QNTrackInfo> published);

    void onRemoteUnpublished(String remoteUserId, List<QNTrackInfo> unpublished);

    void onSubscribed(String remoteUserId, List<QNTrackInfo> subscribed);

    void onSubscribedProfileChanged(String remoteUserId, List<QNTrackInfo> subscribed);

    void onMessageReceived(QNCustomMessage message);

    void onKickedOut(String userId);

    void onRemoteUserMuted(String remoteUserId, List<QNTrackInfo> mutedTracks);

    void onStatisticsUpdated(QNStatisticsReport report);

    void onRemoteStatisticsUpdated(List<QNStatisticsReport> reports);

    void onAudioRouteChanged(QNAudioDevice routing);

    void onCreateMergeJobSuccess(String mergeJobId);

    void onCreateForwardJobSuccess(String forwardJobId);

    void onError(int errorCode, String description);
}

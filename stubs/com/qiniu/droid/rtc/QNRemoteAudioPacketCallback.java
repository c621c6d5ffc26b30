package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * what the app does with received audio packets: extra data, decrypting, output size.
 */
public interface QNRemoteAudioPacketCallback {
    void onGetExtraData(ByteBuffer extraData, int extraDataSize);

    int onSetMaxDecryptSize(int size);

    int onDecrypt(ByteBuffer encryptedData, int size, ByteBuffer decryptedData);
}

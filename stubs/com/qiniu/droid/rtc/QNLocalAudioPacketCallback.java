package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for part of the Qiniu RTC SDK (not served; the RTC service is not rebuilt): 
 * what the app does with sent audio packets: extra data, output size, encrypting.
 */
public interface QNLocalAudioPacketCallback {
    int onPutExtraData(ByteBuffer buffer, int maxSize);

    int onSetMaxEncryptSize(int size);

    int onEncrypt(ByteBuffer byteBuffer, int count, ByteBuffer encryptedData);
}

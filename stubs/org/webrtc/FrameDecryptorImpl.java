package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for part of the WebRTC build bundled with the Qiniu RTC SDK (not served): 
 * the frame decryptor, which hands each received frame to its observer.
 */
public class FrameDecryptorImpl {

    public static class DecryptorInfo {
        public ByteBuffer encryptedFrame;
        public int encryptedSize;
        public ByteBuffer frame;
        public int frameSize;
    }

    public interface DecryptorObserver {
        int Decrypt(DecryptorInfo info);

        int GetMaxByteSize(int encryptedSize);
    }
}

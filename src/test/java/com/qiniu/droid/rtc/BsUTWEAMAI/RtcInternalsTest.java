/*
 * Each test builds its input by hand. token wraps JSON the way a room token carries it, frame lays
 * out a numbered buffer with an optional trailer, and Recorder captures what the audio consumer
 * reports through its callback. The Turkish-locale test restores the default locale in finally, so
 * later tests see the usual one.
 */
package com.qiniu.droid.rtc.BsUTWEAMAI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.prirolor.quehua.AppTestBase;
import com.qiniu.droid.rtc.QNRemoteAudioPacketCallback;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.renderer.gate.GatedVideoSink;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.FrameDecryptorImpl;
import org.webrtc.VideoFrame;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The RTC internals kept in the app: room token parsing, the extra-data trailer of
 * received audio frames, and the first-frame gate of video sinks. Like every test here it runs
 * with the stand-in server up: an app that starts without it keeps no LiveQuery connection.
 */
public class RtcInternalsTest extends AppTestBase {

    /**
     * Builds a three-part token whose third part is the JSON in URL-safe Base64 without line
     * breaks; each bad token below breaks this shape in one way.
     */
    private static String token(String json) {
        return "ak:sign:" + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void roomTokenParsing() {
        OyIbF7L6XB parser = new OyIbF7L6XB(RuntimeEnvironment.getApplication());
        com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r ok = parser.e(token("{\"appId\":\"app\",\"roomName\":\"g1\",\"userId\":\"u1\"}"));
        assertEquals(0, ok.code);
        assertNull(ok.message);
        assertEquals("app", parser.b);
        assertEquals("g1", parser.c);
        assertEquals("u1", parser.d);

        // A null token gets its own message. Tokens with too few or too many colon-separated
        // parts, or with an empty third part, must give 20103 and the rules message. A payload
        // that is not JSON gives 20103 with the parse error prefix.
        assertEquals("parseRoomToken error: roomToken is null!", parser.e(null).message);
        for (String bad : new String[]{"ak:sign", "ak:sign:", "a:b:c:d"}) {
            com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r result = parser.e(bad);
            assertEquals(bad, 20103, result.code);
            assertTrue(bad, result.message.contains("does not match the rules"));
        }
        assertTrue(parser.e("ak:sign:A").message.contains("illegal characters"));
        com.qiniu.droid.rtc.Wja3o2vx62.DxDJysLV5r notJson = parser.e(token("not json"));
        assertEquals(20103, notJson.code);
        assertTrue(notJson.message.startsWith("parseRoomToken error: "));

        parser.g();
        assertNull(parser.b);
        assertNull(parser.d);
    }

    /**
     * A packet callback that records the extra data it is handed and decrypts to a fixed size.
     */
    private static class Recorder implements QNRemoteAudioPacketCallback {
        final List<byte[]> extraData = new ArrayList<>();
        int decryptTo;

        @Override
        public void onGetExtraData(ByteBuffer extra, int size) {
            byte[] bytes = new byte[size];
            extra.get(bytes);
            extraData.add(bytes);
        }

        @Override
        public int onSetMaxDecryptSize(int size) {
            return decryptTo == 0 ? 0 : size * 2;
        }

        @Override
        public int onDecrypt(ByteBuffer encrypted, int size, ByteBuffer decrypted) {
            // The returned size is decryptTo. The test expects 0 to leave the frame undecrypted,
            // with only the trailer cut off, and 42 to become the frame size.
            return decryptTo;
        }
    }

    /**
     * A received frame of `size` bytes numbered 0.., ending in the trailer 'Q' 'N' extraSize when
     * extraSize is not null.
     */
    private static FrameDecryptorImpl.DecryptorInfo frame(int size, Integer extraSize) {
        // Byte i holds i; sizes here stay at or under 100, so no value wraps past 127. The trailer
        // takes the last six bytes: 'Q', 'N', then extraSize as a big-endian int, which is
        // ByteBuffer's default order.
        ByteBuffer encrypted = ByteBuffer.allocate(size);
        for (int i = 0; i < size; i++) {
            encrypted.put(i, (byte) i);
        }
        if (extraSize != null) {
            encrypted.put(size - 6, (byte) 'Q').put(size - 5, (byte) 'N').putInt(size - 4, extraSize);
        }
        FrameDecryptorImpl.DecryptorInfo info = new FrameDecryptorImpl.DecryptorInfo();
        info.encryptedFrame = encrypted;
        info.encryptedSize = size;
        info.frame = ByteBuffer.allocate(size);
        return info;
    }

    @Test
    public void decryptSplitsOffTheExtraDataTrailer() {
        // The instance initializer sets the inherited track kind to audio before the consumer is
        // used.
        HISPj7KHQ7_2 consumer = new HISPj7KHQ7_2() {
            {
                mTrackKind = QNTrackKind.AUDIO;
            }
        };
        Recorder recorder = new Recorder();
        consumer.a(recorder);

        // For 100 bytes and extraSize 10, the trailer sits at 94 to 99 and the extra data is the
        // 10 bytes before it, 84 to 93. The frame keeps 100 - 6 - 10 = 84 bytes, and the recorded
        // extra data reads 84 to 93.
        FrameDecryptorImpl.DecryptorInfo withExtra = frame(100, 10);
        assertEquals(0, consumer.Decrypt(withExtra));
        assertEquals(84, withExtra.frameSize);
        assertEquals(1, recorder.extraData.size());
        assertEquals(84, recorder.extraData.get(0)[0]);
        assertEquals(93, recorder.extraData.get(0)[9]);

        // a size reaching the trailer, up to the largest int, zero or a negative one: the frame
        // goes through whole
        for (int tooBig : new int[]{94, Integer.MAX_VALUE - 2, 0, -3}) {
            // 94 leaves no audio bytes before the extra data, MAX_VALUE - 2 overflows an int once
            // the 6 trailer bytes are added, and 0 and -3 are not positive. In each case all 100
            // bytes are kept and byte 50 still reads 50.
            FrameDecryptorImpl.DecryptorInfo plain = frame(100, tooBig);
            consumer.Decrypt(plain);
            assertEquals(100, plain.frameSize);
            assertEquals(50, plain.frame.get(50));
        }
        // A six-byte frame is nothing but a trailer: 'Q' and 'N' are written at the front and
        // bytes 2 to 5 still hold 2 to 5. The whole frame must still pass through, with no extra
        // data reported.
        FrameDecryptorImpl.DecryptorInfo tiny = frame(6, null);
        tiny.encryptedFrame.put(0, (byte) 'Q').put(1, (byte) 'N');
        consumer.Decrypt(tiny);
        assertEquals(6, tiny.frameSize);
        assertEquals(1, recorder.extraData.size());

        // With decryptTo 42 on a 50-byte frame without a trailer, the frame size becomes 42, and
        // the maximum for 50 is the callback's doubled 100.
        recorder.decryptTo = 42;
        FrameDecryptorImpl.DecryptorInfo decrypted = frame(50, null);
        consumer.Decrypt(decrypted);
        assertEquals(42, decrypted.frameSize);
        assertEquals(100, consumer.GetMaxByteSize(50));

        // closing an audio consumer drops its callback: the trailer is still cut off, unreported
        consumer.e();
        // With no callback, the maximum size equals the input size.
        assertEquals(50, consumer.GetMaxByteSize(50));
        FrameDecryptorImpl.DecryptorInfo afterClose = frame(100, 10);
        consumer.Decrypt(afterClose);
        assertEquals(84, afterClose.frameSize);
        assertEquals(1, recorder.extraData.size());
    }

    @Test
    public void trackKindsAndProfilesReadTheSameInATurkishLocale() throws Exception {
        // In a Turkish locale, lower-casing VIDEO gives a dotless ı and upper-casing high gives a
        // dotted İ. These checks pass only if the kind and profile conversions do not depend on
        // the default locale.
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            HISPj7KHQ7_2 video = new HISPj7KHQ7_2() {
                {
                    mTrackKind = QNTrackKind.VIDEO;
                }
            };
            assertEquals("video", HISPj7KHQ7_2.a(Collections.singletonList(video)).getJSONObject(0).getString("kind"));
            assertEquals(QNTrackProfile.HIGH, HISPj7KHQ7_2.a(new JSONArray("[\"high\"]")).get(0).getProfile());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void gateCallsBackOnTheFirstFrameThatReachesATarget() {
        GatedVideoSink gate = new GatedVideoSink();
        List<VideoFrame> delivered = new ArrayList<>();
        int[] firstFrames = {0};
        gate.setCallback(() -> firstFrames[0]++);
        // With no target yet, a frame must not fire the first-frame callback.
        gate.onFrame(new VideoFrame());
        assertEquals(0, firstFrames[0]);

        gate.setTarget(delivered::add);
        // Once a target is set, a frame counts as the first even while the gate is disabled,
        // though it is not delivered.
        gate.setEnabled(false);
        gate.onFrame(new VideoFrame());
        assertEquals(0, delivered.size());
        assertEquals(1, firstFrames[0]);

        gate.setEnabled(true);
        gate.onFrame(new VideoFrame());
        // Setting the target again, even to a new method reference, must not fire the callback a
        // second time, and both enabled frames are delivered.
        gate.setTarget(delivered::add);
        gate.onFrame(new VideoFrame());
        assertEquals(2, delivered.size());
        assertEquals(1, firstFrames[0]);
    }
}

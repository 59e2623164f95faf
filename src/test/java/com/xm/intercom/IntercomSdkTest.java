/*
 * Runs the intercom against a Robolectric microphone that repeats three fixed samples, and checks
 * the state messages and the A-law chunks it delivers. Messages reach the handler only when idle()
 * drains the main looper. Chunks and read counts come from the recording thread, so they are kept
 * in thread-safe holders and waited on with waitFor.
 */
package com.xm.intercom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import com.xm.audio.VoiceIntercom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IntercomSdkTest {

    /** Samples fed to the microphone, and their A-law codes from G.711. */
    private static final short[] SAMPLES = {0, 32767, -32768};
    /**
     * These line up with SAMPLES index for index, so sample i of a read encodes to ALAW[i % 3].
     */
    private static final byte[] ALAW = {(byte) 0xD5, (byte) 0xAA, (byte) 0x2A};

    /**
     * Holds what plus "/" plus obj when obj is set, so a 102 message with state 3 reads "102/3".
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Filled from the recording thread, so it is synchronized, and iteration has to lock it as
     * well.
     */
    private final List<byte[]> chunks = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger reads = new AtomicInteger();
    private Handler handler;
    private IntercomSdk sdk;

    @Before
    public void setUp() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.obj == null ? String.valueOf(msg.what) : msg.what + "/" + msg.obj);
            }
        };
        sdk = new IntercomSdk(handler, RuntimeEnvironment.getApplication());
        // A live microphone is the default; emptyProbeReadPostsErrorAndTearsDown replaces it with
        // a dead one.
        feedMicrophone(true);
    }

    /** Every read gets the samples over again; a dead microphone reads nothing. */
    private void feedMicrophone(boolean live) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                // Fills size/2 little-endian 16-bit samples starting from SAMPLES[0] on every
                // read.
                for (int i = 0; i < size / 2; i++) {
                    short sample = SAMPLES[i % SAMPLES.length];
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                // A dead microphone fills the buffer but reports zero bytes read.
                return live ? size : 0;
            }
        });
    }

    /**
     * Polls up to 500 times at 10 ms, roughly 5 seconds, then asserts, so a condition never met
     * fails rather than hangs.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsAndDeliversALawChunksUntilStopped() throws InterruptedException {
        sdk.setAudioDataListener((buffer, size) -> chunks.add(Arrays.copyOf(buffer, size)));
        sdk.onStart();
        idle();
        // Starting posts state 3 and then state 5; stopping adds 3, 3 and 0.
        assertEquals(Arrays.asList("102/3", "102/5"), messages);
        waitFor(() -> chunks.size() >= 3);

        sdk.onStop();
        idle();
        assertEquals(Arrays.asList("102/3", "102/5", "102/3", "102/3", "102/0"), messages);
        int delivered = chunks.size();
        // No chunk may arrive in the 100 ms after onStop.
        Thread.sleep(100);
        assertEquals(delivered, chunks.size());

        // The pattern restarts at each chunk, so this passes only when every chunk is 320 bytes
        // and begins where a read's samples begin.
        byte[] expected = new byte[320];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = ALAW[i % ALAW.length];
        }
        synchronized (chunks) {
            for (byte[] chunk : chunks) {
                assertArrayEquals(expected, chunk);
            }
        }
    }

    @Test
    public void pausedIntercomResumesOnReadOnce() throws InterruptedException {
        // Drives VoiceIntercom directly with the SDK's audio parameters, to show that after
        // pauseRecord delivery stops and readOnce restarts it.
        VoiceIntercom voice = new VoiceIntercom(handler, sdk.getAudioParam(), RuntimeEnvironment.getApplication());
        voice.setDataCallBack((buffer, size) -> chunks.add(Arrays.copyOf(buffer, size)));
        assertTrue(voice.startRecord());
        assertTrue(voice.readOnce());
        waitFor(() -> chunks.size() >= 1);

        assertTrue(voice.pauseRecord());
        int delivered = chunks.size();
        Thread.sleep(100);
        assertEquals(delivered, chunks.size());

        assertTrue(voice.readOnce());
        waitFor(() -> chunks.size() > delivered);
        voice.stop();
        idle();
        assertEquals(Arrays.asList("102/3", "102/5", "102/3", "102/5", "102/3", "102/0"), messages);
    }

    @Test
    public void emptyProbeReadPostsErrorAndTearsDown() throws InterruptedException {
        feedMicrophone(false);
        sdk.setAudioDataListener((buffer, size) -> chunks.add(Arrays.copyOf(buffer, size)));
        sdk.onStart();
        idle();
        Thread.sleep(100);
        // A read that returns nothing posts 103 and ends in state 0, after exactly one read and
        // with no chunk delivered.
        assertTrue(messages.contains("103"));
        assertEquals("102/0", messages.get(messages.size() - 1));
        assertEquals(1, reads.get());
        assertTrue(chunks.isEmpty());
    }

    @Test
    public void recordsWithoutListener() throws InterruptedException {
        sdk.onStart();
        // Without a listener, recording still goes on reading the microphone and gives the same
        // state sequence as with one.
        waitFor(() -> reads.get() >= 5);
        sdk.onStop();
        idle();
        assertEquals(Arrays.asList("102/3", "102/5", "102/3", "102/3", "102/0"), messages);
    }

}

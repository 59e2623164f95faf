package com.xm.intercom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;

/**
 * Records about half a second (-Dmillis=N for another length) of a 440 Hz tone through the
 * intercom and prints the states it reports and the G.711 A-law bytes it delivers.
 * Run: mvn -q test -Dtest=IntercomExample
 */
@RunWith(RobolectricTestRunner.class)
public class IntercomExample {

    @Test
    public void run() throws InterruptedException {
        // The device's part: a microphone that yields the tone in real time, 16 bytes a millisecond.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads so the tone runs on without a break from one read to the next.
            private long sampleIndex = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size / 2; i++, sampleIndex++) {
                    // 8000 samples a second at amplitude 8000, so 440 Hz takes about 18.2 samples
                    // a cycle.
                    short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * sampleIndex / 8000));
                    // 16-bit little-endian PCM: low byte first.
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                try {
                    // 16 bytes a millisecond is 8000 two-byte samples a second; a 320-byte read
                    // sleeps 20 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });

        // The caller's part.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println(msg.what == 102 ? "message 102, state " + msg.obj : "message " + msg.what);
            }
        };
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        IntercomSdk sdk = new IntercomSdk(handler, RuntimeEnvironment.getApplication());
        sdk.setAudioDataListener((buffer, size) -> {
            // The listener is called off the main thread, so the stream is locked against the
            // final read.
            synchronized (encoded) {
                encoded.write(buffer, 0, size);
            }
        });
        sdk.onStart();
        // Runs the state messages posted to the main looper so they print.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the system property millis, 500 when it is unset.
        Thread.sleep(Long.getLong("millis", 500));
        sdk.onStop();
        shadowOf(Looper.getMainLooper()).idle();

        synchronized (encoded) {
            byte[] bytes = encoded.toByteArray();
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < Math.min(16, bytes.length); i++) {
                hex.append(String.format("%02x ", bytes[i]));
            }
            System.out.println("encoded bytes: " + bytes.length + ", first: " + hex.toString().trim());
        }
    }

}

package com.welvirel.tl.ss.music.songCutter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/** Audio made for the tests (16-bit mono PCM, silent for the first second, then a tone), and a wait. */
public class TestAudio {

    /**
     * Silent for the first rate samples, then a tone of amplitude 8000 stepping 0.05 rad per
     * sample.
     */
    public static short sample(int i, int rate) {
        return i < rate ? 0 : (short) (8000 * Math.sin(i * 0.05));
    }

    public static byte[] pcm(int rate, int seconds) {
        // 2 bytes per 16-bit sample, little-endian as WAV stores them.
        ByteBuffer b = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate * seconds; i++) {
            b.putShort(sample(i, rate));
        }
        return b.array();
    }

    /** A WAV with a LIST chunk before "data", as many writers put one there. */
    public static File wav(File file, int rate, int seconds) throws IOException {
        byte[] pcm = pcm(rate, seconds);
        // 56 bytes: 12 for RIFF/WAVE, 24 for fmt, 12 for a LIST chunk of 4 bytes and 8 for the
        // data header; the RIFF size, 48 + pcm, is the file length minus 8.
        ByteBuffer h = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(48 + pcm.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("LIST".getBytes()).putInt(4).put("INFO".getBytes())
                .put("data".getBytes()).putInt(pcm.length);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(h.array());
            out.write(pcm);
        }
        return file;
    }

    /** A microphone hearing a tone, giving samples as fast as a real one would. */
    public static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // The phase restarts at every read; only the level and the pace matter.
                    data[offset + i] = (short) (5000 * Math.sin(i * 0.1));
                }
                try {
                    // Sleeps as long as size samples last at 44100 Hz, e.g. 4410 samples take 100
                    // ms.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Runs the main looper until the condition holds (background threads post their results). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s, then one last idle before the check.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}

/*
 * Checks SoundFile against audio whose samples are known in advance from TestAudio. A 10-second 8
 * kHz WAV is read into frames of 1024 samples, and ranges of those frames are written back both as
 * WAV and through the encoder path to an .m4a file. A file that is not WAV is decoded from what
 * the Robolectric extractor shadow serves for its path. Each test builds its own files in the
 * TemporaryFolder, so the tests share no state.
 */
package com.welvirel.tl.ss.music.songCutter.Ringdroid.soundfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.welvirel.tl.ss.music.songCutter.TestAudio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wavIsReadIntoFramesAndARangeOfFramesIsWrittenWithItsHeader() throws Exception {
        // The input WAV carries a LIST chunk before its data chunk, so the counts below also show
        // that the reader finds the data past that chunk; 10 s at 8000 Hz gives 80000 samples.
        SoundFile sound = SoundFile.create(TestAudio.wav(tmp.newFile("in.wav"), 8000, 10).getPath(), f -> true);
        assertEquals(8000, sound.getSampleRate());
        assertEquals(80000, sound.getNumSamples());
        assertEquals(79, sound.getNumFrames()); // the last frame holds the 128 samples left

        File out = tmp.newFile("out.wav");
        // Starting at frame 10, 20 frames of 1024 16-bit samples are written: samples 10240 to
        // 30719, or the 40960 data bytes checked below.
        sound.writeWavFile(out, 10, 20);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int dataSize = 20 * 1024 * 2;
        assertEquals(44 + dataSize, b.limit());
        assertEquals("RIFF", new String(b.array(), 0, 4));
        // The RIFF size counts everything after its own 8 bytes: the 36 header bytes that remain
        // plus the data.
        assertEquals(36 + dataSize, b.getInt(4));
        assertEquals("WAVEfmt ", new String(b.array(), 8, 8));
        assertEquals(1, b.getShort(20));   // PCM
        assertEquals(1, b.getShort(22));   // channels
        assertEquals(8000, b.getInt(24));
        // 8000 samples a second times 2 bytes for each sample.
        assertEquals(16000, b.getInt(28)); // bytes per second
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(b.array(), 36, 4));
        assertEquals(dataSize, b.getInt(40));
        // Byte 10 of the data is output sample 5, which must be source sample 10245; that lies
        // past the silent first second, so the check compares tone rather than zeros.
        assertEquals(TestAudio.sample(10 * 1024 + 5, 8000), b.getShort(44 + 10));
    }

    @Test
    public void framesPastTheEndAreCutOffAndTheAacPathEncodesTheWholeRange() throws Exception {
        SoundFile sound = SoundFile.create(TestAudio.wav(tmp.newFile("in.wav"), 8000, 10).getPath(), f -> true);
        File tail = tmp.newFile("tail.wav");
        // Frames 70 to 89 are asked for but only 79 exist, so the data runs from sample 71680 to
        // the end at 80000: 8320 samples, or 16640 bytes, including the short last frame.
        sound.writeWavFile(tail, 70, 20);
        assertEquals(44 + (80000 - 70 * 1024) * 2, tail.length());

        // Robolectric's encoder passes the PCM through to its muxer: every sample must reach it.
        File m4a = new File(tmp.getRoot(), "out.m4a");
        sound.writeFile(m4a, 10, 20);
        // Samples 10240 to 30719 of the source, the same 20 frames that the first test writes as
        // WAV.
        byte[] expected = Arrays.copyOfRange(TestAudio.pcm(8000, 10), 10 * 1024 * 2, 30 * 1024 * 2);
        assertArrayEquals(expected, Files.readAllBytes(m4a.toPath()));
    }

    @Test
    public void otherFormatsAreDecodedThroughTheExtractorAndAStoppedLoadThrows() throws Exception {
        File mp3 = tmp.newFile("song.mp3");
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 8000, 1);
        // The shadow extractor serves these 3 s of 8000 Hz PCM as the track for the path, while
        // the file itself stays empty: 24000 samples is 23.4 frames of 1024, rounded up to 24.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp3.getPath()), format, TestAudio.pcm(8000, 3));
        SoundFile sound = SoundFile.create(mp3.getPath(), f -> true);
        assertEquals(24000, sound.getNumSamples());
        assertEquals(24, sound.getNumFrames());

        try {
            // A callback that returns false ends the load with an IOException instead of giving a
            // SoundFile; the AssertionError is not an IOException, so it escapes the catch and
            // fails the test.
            SoundFile.create(mp3.getPath(), f -> false);
            throw new AssertionError("a stopped load must not give a file");
        } catch (java.io.IOException expectedStop) {
            assertEquals("Loading stopped", expectedStop.getMessage());
        }
    }
}

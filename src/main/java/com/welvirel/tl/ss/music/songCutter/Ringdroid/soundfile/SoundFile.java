/*
 * Holds decoded audio as one interleaved ShortBuffer together with its sample rate and channel
 * count. create picks readWav or decode by the file's extension, and record fills the buffer from
 * the microphone. Each of these then calls countFrames, so numFrames always matches numSamples.
 * numSamples counts per-channel samples, so the buffer holds numSamples × channels shorts. The
 * writers turn a frame range into a sample range with sampleRange and copy those samples out as
 * little-endian bytes with pcmBytes. writeFile then feeds the bytes to an AAC encoder and MPEG-4
 * muxer, while writeWavFile puts a 44-byte header before them.
 */
package com.welvirel.tl.ss.music.songCutter.Ringdroid.soundfile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 16-bit PCM samples of an audio file or of a recording, cut into frames of getSamplesPerFrame()
 * samples. WAV files are read directly; other formats are decoded with
 * MediaExtractor and MediaCodec. A range of frames can be written as AAC in an .m4a (writeFile) or
 * as a PCM .wav (writeWavFile).
 */
public class SoundFile {

    /**
     * Reports progress: the fraction read for create, the seconds recorded for record. Returning
     * false stops the load or the recording.
     */
    public interface ProgressListener {
        boolean onProgress(double value);
    }

    /**
     * Counted per channel; at 44100 Hz one frame lasts about 23.2 ms.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    private int sampleRate;
    private int channels;
    /**
     * Samples per channel, not shorts in the buffer.
     */
    private int numSamples;
    // Interleaved samples, numSamples * channels of them.
    private ShortBuffer samples;
    private int numFrames;

    private SoundFile() {
    }

    public static String[] getSupportedExtensions() {
        // A new array on each call, so a caller may change it freely.
        return new String[]{"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
    }

    public static boolean isFilenameSupported(String filename) {
        for (String ext : getSupportedExtensions()) {
            // Case is ignored, so "SONG.MP3" matches "mp3".
            if (filename.toLowerCase().endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole file. Throws if it can't be read, holds no audio track or the listener
     * stops the load.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new IOException("File not found: " + path);
        }
        if (!isFilenameSupported(file.getName())) {
            throw new IOException("Unsupported file type: " + path);
        }
        SoundFile soundFile = new SoundFile();
        // Only ".wav" is parsed by hand; every other supported extension is handed to
        // MediaExtractor.
        if (file.getName().toLowerCase().endsWith(".wav")) {
            soundFile.readWav(file, listener);
        } else {
            soundFile.decode(file, listener);
        }
        // Must run after the samples are loaded, since it derives numFrames from numSamples.
        soundFile.countFrames();
        return soundFile;
    }

    /**
     * Records mono 44.1 kHz from the microphone until the listener returns false. Returns null
     * without a listener, since nothing could stop the recording.
     */
    public static SoundFile record(ProgressListener listener) {
        if (listener == null) {
            return null;
        }
        SoundFile soundFile = new SoundFile();
        soundFile.recordAudio(listener);
        soundFile.countFrames();
        return soundFile;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumSamples() {
        return numSamples;
    }

    public int getNumFrames() {
        return numFrames;
    }

    /**
     * After the 12-byte RIFF/WAVE header, walks the chunks, each led by a 4-byte id and a
     * little-endian size. pos tracks the bytes consumed, so the data size can be clamped to what
     * the file really holds.
     */
    private void readWav(File file, ProgressListener listener) throws IOException {
        long fileSize = file.length();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                throw new IOException("Not a WAV file");
            }
            int bits = 0;
            long pos = 12;
            byte[] chunk = new byte[8];
            while (true) {
                in.readFully(chunk);
                pos += 8;
                String id = new String(chunk, 0, 4, "US-ASCII");
                // Read as a signed int; the data branch reinterprets it as unsigned with &
                // 0xffffffffL.
                int size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[size];
                    in.readFully(fmt);
                    pos += size;
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    // Fixed offsets of the fmt chunk: format tag at 0 (1 means PCM), channels at
                    // 2, sample rate at 4 and bits per sample at 14.
                    int format = b.getShort(0);
                    channels = b.getShort(2);
                    sampleRate = b.getInt(4);
                    bits = b.getShort(14);
                    if (format != 1 || bits != 16) {
                        throw new IOException("Only 16-bit PCM WAV files are supported");
                    }
                } else if (id.equals("data")) {
                    // bits stays 0 until a fmt chunk is parsed. Data met before it is rejected,
                    // since channels would still be 0 and readPcm would divide by it.
                    if (bits == 0) {
                        throw new IOException("WAV data before its format");
                    }
                    // The unsigned size is clamped to the bytes left after this chunk header, so a
                    // truncated file or an oversized size field reads only what is there.
                    readPcm(in, Math.min(size & 0xffffffffL, fileSize - pos), fileSize, listener);
                    return;
                } else {
                    // RIFF chunks are padded to an even length, so an odd size skips one extra
                    // byte: a size of 5 skips 6.
                    in.skipBytes(size + (size & 1));
                    pos += size + (size & 1);
                }
            }
        }
    }

    private void readPcm(InputStream in, long size, long fileSize, ProgressListener listener)
            throws IOException {
        // Bytes per sample frame: 2 for mono, 4 for stereo.
        int frameBytes = 2 * channels;
        // Rounded down to whole sample frames: 1,000,003 stereo bytes become 1,000,000.
        byte[] bytes = new byte[(int) (size / frameBytes * frameBytes)];
        int read = 0;
        while (read < bytes.length) {
            // Reads at most 64 KiB at a time, so the listener gets progress between reads and can
            // stop the load.
            int n = in.read(bytes, read, Math.min(65536, bytes.length - read));
            if (n < 0) {
                break;
            }
            read += n;
            // The fraction is taken over the whole file, header included, so it stays a little
            // below 1.
            if (listener != null && !listener.onProgress((double) read / fileSize)) {
                throw new IOException("Loading stopped");
            }
        }
        // If the stream ends early, only the whole sample frames actually read are kept.
        numSamples = read / frameBytes;
        samples = ByteBuffer.wrap(bytes, 0, numSamples * frameBytes).slice()
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    }

    private void decode(File file, ProgressListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.getPath());
        MediaFormat format = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            // The first track whose MIME type starts with "audio/" is decoded; any others are
            // ignored.
            if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                format = f;
                break;
            }
        }
        if (format == null) {
            extractor.release();
            throw new IOException("No audio track found in " + file);
        }
        // These are the container's values. The decoder's output format may replace them below.
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        long fileSize = file.length();

        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
        // Starts at 1 MiB and grows as decoded output arrives.
        ByteBuffer out = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long readBytes = 0;
        boolean inputDone = false;
        try {
            while (true) {
                if (!inputDone) {
                    // A 100 µs timeout on both queues lets the loop alternate between feeding
                    // input and draining output without blocking on either.
                    int in = codec.dequeueInputBuffer(100);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size marks the end of the track. An empty buffer flagged
                        // end-of-stream is queued so the decoder flushes what it still holds.
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                            readBytes += size;
                            // Progress is compressed bytes fed divided by file size.
                            if (listener != null && !listener.onProgress((double) readBytes / fileSize)) {
                                throw new IOException("Loading stopped");
                            }
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 100);
                // The output format describes the PCM actually produced, so its channel count and
                // rate override the container's.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    // Limits the view to the valid bytes, so put copies only them.
                    buffer.position(info.offset).limit(info.offset + info.size);
                    if (out.remaining() < info.size) {
                        // Grows to at least double, or to exactly what is needed if that is more.
                        // With capacity 1,048,576, position 1,048,000 and 4,096 new bytes, the new
                        // capacity is max(2,097,152, 1,052,096) = 2,097,152.
                        ByteBuffer bigger = ByteBuffer.allocate(Math.max(out.capacity() * 2, out.position() + info.size));
                        // flip limits the old buffer to the bytes written, and put leaves the new
                        // buffer's position just after them.
                        out.flip();
                        bigger.put(out);
                        out = bigger;
                    }
                    out.put(buffer);
                    codec.releaseOutputBuffer(index, false);
                    // The loop ends only on the output end-of-stream flag; other negative indexes
                    // fall through and the loop polls again.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            // Runs also when the listener stops the load, so the codec and extractor are released
            // in every case.
            codec.stop();
            codec.release();
            extractor.release();
        }
        // Treats the output as 16-bit samples and drops any partial sample frame at the end.
        numSamples = out.position() / (2 * channels);
        out.flip();
        samples = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Caps the view at whole sample frames, matching numSamples.
        samples.limit(numSamples * channels);
    }

    private void recordAudio(ProgressListener listener) {
        // Recording is always 44.1 kHz mono.
        sampleRate = 44100;
        channels = 1;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, sampleRate * 2));
        short[] buffer = new short[SAMPLES_PER_FRAME];
        // Room for ten seconds (441,000 samples) at first. Since a read adds at most 1024 samples,
        // one doubling always suffices.
        short[] all = new short[sampleRate * 10];
        numSamples = 0;
        audioRecord.startRecording();
        try {
            // The listener is asked before each read with the seconds so far: 88,200 samples give
            // 2.0. When it returns false, recording ends.
            while (listener.onProgress((double) numSamples / sampleRate)) {
                int n = audioRecord.read(buffer, 0, buffer.length);
                // A read returning nothing or an error code adds no samples; the listener is asked
                // again on the next pass.
                if (n <= 0) {
                    continue;
                }
                if (numSamples + n > all.length) {
                    short[] bigger = new short[all.length * 2];
                    System.arraycopy(all, 0, bigger, 0, numSamples);
                    all = bigger;
                }
                System.arraycopy(buffer, 0, all, numSamples, n);
                numSamples += n;
            }
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
        // The slice starts at index 0 and holds exactly numSamples shorts.
        samples = ShortBuffer.wrap(all, 0, numSamples).slice();
    }

    /** Frames of SAMPLES_PER_FRAME samples; the last one may be partial. */
    private void countFrames() {
        // Rounds up: 2049 samples give (2049 + 1023) / 1024 = 3 frames.
        numFrames = (numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
    }

    /**
     * Samples [first, first + count) of the range of frames, clamped to the samples held: frames
     * past the end give no samples, the last frame may be partial.
     */
    private int[] sampleRange(int startFrame, int frames) {
        // With numSamples 5000, startFrame 4 and frames 3: first = min(4096, 5000) = 4096 and
        // count = min(3072, 904) = 904.
        int first = Math.min(Math.max(0, startFrame) * SAMPLES_PER_FRAME, numSamples);
        int count = Math.min(Math.max(0, frames) * SAMPLES_PER_FRAME, numSamples - first);
        return new int[]{first, count};
    }

    private byte[] pcmBytes(int firstSample, int count) {
        ByteBuffer bytes = ByteBuffer.allocate(count * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // A duplicate, so the shared buffer's position and limit stay untouched. Positions count
        // shorts, hence sample × channels.
        ShortBuffer src = samples.duplicate();
        src.position(firstSample * channels).limit((firstSample + count) * channels);
        // Copying through a short view of a little-endian buffer yields little-endian bytes, as
        // WAV and the encoder input expect.
        bytes.asShortBuffer().put(src);
        return bytes.array();
    }

    /** Writes the frames as AAC in an MPEG-4 container. */
    public void writeFile(File outputFile, int startFrame, int frames) throws IOException {
        int[] range = sampleRange(startFrame, frames);
        byte[] pcm = pcmBytes(range[0], range[1]);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 64 kb/s per channel, so stereo is encoded at 128,000 b/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            int fed = 0;
            boolean inputDone = false;
            int bytesPerSample = 2 * channels;
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(100);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        // Only whole sample frames are copied, so no sample frame is split across
                        // buffers; the size is 0 once everything has been fed.
                        int size = Math.min(buffer.remaining() / bytesPerSample * bytesPerSample, pcm.length - fed);
                        // Presentation time of the first sample in this buffer: at 44100 Hz mono,
                        // 88,200 bytes fed is 44,100 samples, or 1,000,000 µs.
                        long timeUs = (long) fed / bytesPerSample * 1000000L / sampleRate;
                        buffer.put(pcm, fed, size);
                        fed += size;
                        // The last chunk carries the end-of-stream flag. An empty range sends one
                        // empty buffer flagged this way.
                        inputDone = fed >= pcm.length;
                        codec.queueInputBuffer(in, 0, size, timeUs,
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 100);
                // The track must be added and the muxer started, once, before any sample is
                // written.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && !muxerStarted) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    // Codec-config buffers and empty buffers are not written as samples.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        // Starts the muxer here if a data buffer arrives before the format-change
                        // signal.
                        if (!muxerStarted) {
                            track = muxer.addTrack(codec.getOutputFormat());
                            muxer.start();
                            muxerStarted = true;
                        }
                        buffer.position(info.offset).limit(info.offset + info.size);
                        muxer.writeSampleData(track, buffer, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            codec.stop();
            codec.release();
            if (muxer != null) {
                // stop is valid only on a muxer that was started.
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        }
    }

    /** Writes the frames as a 16-bit PCM WAV file (44-byte header, then the samples). */
    public void writeWavFile(File outputFile, int startFrame, int frames) throws IOException {
        int[] range = sampleRange(startFrame, frames);
        byte[] pcm = pcmBytes(range[0], range[1]);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            out.write(wavHeader(sampleRate, channels, pcm.length));
            out.write(pcm);
        }
    }

    /**
     * RIFF size = 36 + data size, fmt size 16, format tag 1 (PCM), byte rate = rate × channels ×
     * 2, block align = channels × 2, 16 bits. At 44100 Hz mono the byte rate is 88,200 and the
     * block align 2.
     */
    static byte[] wavHeader(int sampleRate, int channels, int dataSize) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataSize);
        return b.array();
    }
}

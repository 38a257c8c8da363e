/*
 * Drives RingdroidEditActivity through whole cut-and-save flows against a stub MediaStore
 * provider. open starts the activity on a file path, or on "record" to record from the microphone.
 * save waits for loading, then fills in the start and end seconds, the name and the type, and
 * presses save. Each test then checks the written file, its MediaStore row, the activity result,
 * or what the SaveActionDialog starts next. Tests that remove the AAC encoder get WAV output,
 * which lets them read samples straight from the saved file.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.MediaStoreProvider;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.IntentKeys;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.soundfile.SoundFile;
import com.welvirel.tl.ss.music.songCutter.TestAudio;
import com.welvirel.tl.ss.music.songCutter.dialogs.SaveActionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {

    /**
     * Robolectric's external storage root; input songs and the expected output folders are all
     * built under it.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private RingdroidEditActivity activity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private void open(String filePath) throws Exception {
        // The editor takes its input from the FILE_PATH and AUDIO_ID extras; AUDIO_ID is the same
        // in every test.
        activity = Robolectric.buildActivity(RingdroidEditActivity.class,
                new Intent().putExtra("FILE_PATH", filePath).putExtra("AUDIO_ID", "1")).setup().get();
    }

    /** Sets the range, name and type, saves, and waits for what follows the save. */
    private void save(String start, String end, String name, int typeId) throws Exception {
        // Waits until the end field has text, the sign here that the file has loaded, before
        // typing the range over it.
        TestAudio.waitUntil(() -> ((EditText) activity.findViewById(R.id.edit_end)).length() > 0);
        ((EditText) activity.findViewById(R.id.edit_start)).setText(start);
        ((EditText) activity.findViewById(R.id.edit_end)).setText(end);
        ((EditText) activity.findViewById(R.id.name_audio)).setText(name);
        activity.findViewById(typeId).performClick();
        activity.findViewById(R.id.button_save).performClick();
    }

    private Cursor row(String path) {
        // Finds the saved file's row by its _data path; tests read the columns by position: title
        // 0, duration 1, is_ringtone 2, is_music 3, mime_type 4.
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "duration", "is_ringtone", "is_music", "mime_type"}, "_data=?", new String[]{path}, null);
        // Fails the test when the path has no row.
        assertTrue(c.moveToFirst());
        return c;
    }

    private SaveActionDialog saveActionDialog() throws Exception {
        // The dialog appears only after the background save, so the test waits for it before using
        // it.
        TestAudio.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SaveActionDialog);
        return (SaveActionDialog) ShadowDialog.getLatestDialog();
    }

    /** A device without an AAC encoder: parts are saved as WAV files. */
    private static void noAacEncoder() {
        // Every call to this encoder throws, and the tests then expect the part under a .wav name.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(2048, 2048,
                (in, out) -> { throw new IllegalStateException("no AAC encoder"); }));
    }

    @Test
    public void cutTwoToFiveSecondsOfAWavAsTheDefaultRingtone() throws Exception {
        // Saved as a WAV, under a name not yet taken.
        noAacEncoder();
        File ringtones = new File(storage, "media/audio/ringtones");
        ringtones.mkdirs();
        // Cut.wav already exists, so the save must take the next free name, Cut1.wav; the ! in the
        // title Cut! is absent from the file name but kept in the row.
        assertTrue(new File(ringtones, "Cut.wav").createNewFile());
        open(TestAudio.wav(new File(storage, "Music/song.wav"), 8000, 10).getPath());

        // 2 s is sample 16000, or frame 15.6, which becomes 16; 5 s is sample 40000, or frame
        // 39.06, which becomes 39; the part is 23 frames.
        save("2", "5", "Cut!", R.id.textR);
        // Make default is pressed, so the saved ringtone must become the device's default ringtone
        // as well as the result.
        saveActionDialog().findViewById(R.id.button_make_default).performClick();
        TestAudio.waitUntil(activity::isFinishing);

        File saved = new File(ringtones, "Cut1.wav");
        SoundFile part = SoundFile.create(saved.getPath(), f -> true);
        // Frames of 1024 samples: 2 s starts at frame 16, 5 s ends at frame 39.
        assertEquals(23 * 1024, part.getNumSamples());
        // The first sample after the WAV header must be source sample 16384, the first sample of
        // frame 16.
        assertEquals(TestAudio.sample(16 * 1024, 8000), (short) 0 + readSample(saved, 0));
        Cursor c = row(saved.getPath());
        assertEquals("Cut!", c.getString(0));
        // The duration is in milliseconds: 23552 samples at 8000 Hz is exactly 2944 ms.
        assertEquals(23 * 1024 * 1000 / 8000, c.getInt(1));
        assertEquals(1, c.getInt(2));
        Uri uri = shadowOf(activity).getResultIntent().getData();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The uri returned as the result must also be the one set as the default ringtone.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        // the ringtone uri opens the saved song's row
        try (Cursor ringtone = activity.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            assertTrue(ringtone.moveToFirst());
            assertEquals(saved.getPath(), ringtone.getString(0));
        }
    }

    /**
     * Reads a 16-bit little-endian sample that follows a 44-byte header; the low byte is masked to
     * stop sign extension, while the high byte's sign gives the sample its sign.
     */
    private static short readSample(File wav, int index) throws Exception {
        byte[] b = java.nio.file.Files.readAllBytes(wav.toPath());
        return (short) ((b[44 + 2 * index] & 0xff) | (b[45 + 2 * index] << 8));
    }

    @Test
    public void aRangeEndingBeforeItsStartIsNotSaved() throws Exception {
        open(TestAudio.wav(new File(storage, "Music/short.wav"), 8000, 3).getPath());
        // The end is before the start, so nothing may be written under the name that the music
        // type would give, and the activity must stay open.
        save("2", "1", "Back", R.id.textM);
        assertFalse(new File(storage, "media/audio/music/Back.m4a").exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recordingIsSavedAsMusicAndListed() throws Exception {
        // The shadow microphone feeds the recording that the editor starts for the "record" path.
        TestAudio.microphone();
        String path = new File(storage, "media/audio/music/Memo.m4a").getPath();
        // What the device's extractor would find in the written file, for the check after saving.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), TestAudio.pcm(44100, 1));
        open("record");
        // A real wait, so some audio is recorded before the dialog's positive button stops it.
        Thread.sleep(400);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Keeps 0 to 0.3 s of the roughly 0.4 s recorded.
        save("0", "0.3", "Memo", R.id.textM);

        TestAudio.waitUntil(() -> activity.isFinishing());
        assertTrue(new File(path).length() > 512);
        Cursor c = row(path);
        assertEquals("Memo", c.getString(0));
        assertEquals(1, c.getInt(3));
        // With the AAC encoder left in place, the part is saved as .m4a and listed with the AAC
        // MIME type.
        assertEquals("audio/mp4a-latm", c.getString(4));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void chooseContactAfterSavingOpensThePickerWithTheRingtone() throws Exception {
        // Without the encoder the ringtone is saved as WAV, here from 1 to 3 s of a 3-second file.
        noAacEncoder();
        open(TestAudio.wav(new File(storage, "Music/tone.wav"), 8000, 3).getPath());
        save("1", "3", "Tone", R.id.textR);
        saveActionDialog().findViewById(R.id.button_choose_contact).performClick();
        TestAudio.waitUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), next.getComponent().getClassName());
        // The picker must receive, as RINGTONE_URI, the string form of the uri returned as the
        // activity's result.
        assertEquals(String.valueOf(shadowOf(activity).getResultIntent().getData()),
                next.getStringExtra(IntentKeys.RINGTONE_URI));
    }
}

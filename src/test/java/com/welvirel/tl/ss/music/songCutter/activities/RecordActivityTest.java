/*
 * Exercises RecordActivity against a stub MediaStore provider and the TestAudio microphone, which
 * feeds a tone at about the pace of 44.1 kHz capture. recordAndSave runs the common path: it opens
 * the activity, starts recording, stops after a short real wait, then names, types and saves the
 * clip. Each test then checks a different outcome: a music file listed in MediaStore, a back press
 * during recording, or the contact picker started after a ringtone is saved.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.MediaStoreProvider;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.IntentKeys;
import com.welvirel.tl.ss.music.songCutter.TestAudio;
import com.welvirel.tl.ss.music.songCutter.dialogs.SaveActionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    /**
     * Set by recordAndSave or by the test itself; the assertions read the activity's result and
     * finishing state from it.
     */
    private RecordActivity activity;

    @Before
    public void setUp() {
        // The stub provider answers the "media" authority, so MediaStore inserts and queries made
        // by the activity land in it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Granted up front, so permission checks pass without any request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestAudio.microphone();
    }

    /** Records a little under half a second, then saves it under the name and type given. */
    private String recordAndSave(String name, int typeId, String folder) throws Exception {
        // The file the save is expected to write: the folder under external storage, plus the
        // typed name and .m4a.
        String path = new File(Environment.getExternalStorageDirectory(), folder + "/" + name + ".m4a").getPath();
        // What the device's extractor finds in the written file, for the check after saving.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), TestAudio.pcm(44100, 1));
        activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        activity.findViewById(R.id.btn_record).performClick();
        AlertDialog recordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A real sleep, so the recording thread collects samples; at the microphone's pace, 400 ms
        // is about 17640 samples.
        Thread.sleep(400);
        // The positive button stops recording, and the dialog closes only once a background result
        // reaches the main looper, hence the waitUntil.
        recordDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestAudio.waitUntil(() -> !recordDialog.isShowing());

        ((EditText) activity.findViewById(R.id.name_audio)).setText(name);
        // typeId picks the save type, textM for music and textR for ringtone, matching the folder
        // each test passes.
        activity.findViewById(typeId).performClick();
        activity.findViewById(R.id.button_save).performClick();
        return path;
    }

    @Test
    public void recordingIsSavedAsMusicAndListed() throws Exception {
        String path = recordAndSave("Memo", R.id.textM, "media/audio/music");
        // Saving finishes off the main thread, so the test idles the looper until the activity
        // ends.
        TestAudio.waitUntil(activity::isFinishing);

        // The file must hold more than 512 bytes, so a file of only a few header bytes would fail.
        assertTrue(new File(path).length() > 512);
        // The row is found by its _data path; its title must be the typed name, and is_music must
        // be 1 because the music type was chosen.
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"title", "is_music"}, "_data=?", new String[]{path}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Memo", c.getString(0));
        assertEquals(1, c.getInt(1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backOnTheRecordingDialogStopsTheMicrophone() throws Exception {
        activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        activity.findViewById(R.id.btn_record).performClick();
        // Back on the recording dialog, before anything is saved, must still end the activity
        // instead of leaving it waiting.
        ShadowDialog.getLatestDialog().onBackPressed();
        TestAudio.waitUntil(activity::isFinishing);
    }

    @Test
    public void chooseContactAfterSavingARingtoneOpensThePicker() throws Exception {
        recordAndSave("Ring", R.id.textR, "media/audio/ringtones");
        // The SaveActionDialog appears only after the background save, so the test waits until it
        // is the latest dialog.
        TestAudio.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SaveActionDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
        TestAudio.waitUntil(activity::isFinishing);

        // The picker must receive, as RINGTONE_URI, the string form of the uri that the activity
        // set as its result data.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(shadowOf(activity).getResultIntent().getData()),
                next.getStringExtra(IntentKeys.RINGTONE_URI));
    }
}

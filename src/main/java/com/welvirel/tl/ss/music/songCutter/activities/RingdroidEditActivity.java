/*
 * Loads or records a SoundFile on a worker thread, then shows its length and lets the user pick a
 * range, a name and a type. Workers report back only through uiHandler, so every view and dialog
 * change runs on the main thread. recording and cancelled are volatile because dialog callbacks
 * set them while the workers' listeners read them to stop. On save, seconds become frames, the
 * part is written on another thread, and afterSaving registers it in MediaStore, sets the result
 * and acts by type. Failures go through showError, which sets RESULT_CANCELED and finishes once OK
 * is tapped.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.IntentKeys;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.soundfile.SoundFile;
import com.welvirel.tl.ss.music.songCutter.dialogs.SaveActionDialog;

import java.io.File;
import java.util.Locale;

/**
 * The song cutter's editor. FILE_PATH names the file to cut, or is "record" to record one first;
 * AUDIO_ID is the file's MediaStore id. The user sets the start and end in seconds, a name and a
 * type (music, alarm, notification, ringtone); the part is saved as RecordActivity saves a
 * recording, and the new file's uri is returned with RESULT_OK.
 */
@SuppressWarnings("deprecation")
public class RingdroidEditActivity extends AppCompatActivity implements View.OnClickListener {

    private SoundFile soundFile;
    private String filePath;
    /**
     * Created in onCreate on the main thread, so the workers' posts run there.
     */
    private Handler uiHandler;
    private volatile boolean recording;
    private volatile boolean cancelled;
    private ProgressDialog progressDialog;
    private TextView infoView;
    private EditText startInput;
    private EditText endInput;
    private EditText nameInput;
    private TextView[] typeViews;
    // 0 music, 1 alarm, 2 notification, 3 ringtone, as in RecordActivity; 5 none chosen yet.
    private int saveType = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringdroid_edit);
        uiHandler = new Handler();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_song_cutter);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        infoView = findViewById(R.id.edit_info);
        startInput = findViewById(R.id.edit_start);
        endInput = findViewById(R.id.edit_end);
        nameInput = findViewById(R.id.name_audio);
        // The index in this array becomes saveType, so the order must stay music, alarm,
        // notification, ringtone.
        typeViews = new TextView[]{findViewById(R.id.textM), findViewById(R.id.textA),
                findViewById(R.id.textN), findViewById(R.id.textR)};
        for (TextView typeView : typeViews) {
            typeView.setOnClickListener(this);
        }
        findViewById(R.id.button_save).setOnClickListener(this);

        // A missing extra takes the load path, where the load fails and the read error is shown.
        filePath = getIntent().getStringExtra("FILE_PATH");
        if ("record".equals(filePath)) {
            recordAudio();
        } else {
            loadFromFile();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_save) {
            onSave();
            return;
        }
        // Every type view is reset to the plain background and only the tapped one is highlighted,
        // so exactly one stays marked.
        for (int type = 0; type < typeViews.length; type++) {
            boolean chosen = typeViews[type] == v;
            typeViews[type].setBackgroundColor(getResources().getColor(R.color.transparent3));
            if (chosen) {
                saveType = type;
                v.setBackground(getResources().getDrawable(R.drawable.button_bg));
            }
        }
    }

    private void loadFromFile() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        // Cancelling sets the flag. The load's listener then returns false on its next call,
        // create throws, and the error path finishes instead of showing an error.
        progressDialog.setOnCancelListener(d -> cancelled = true);
        progressDialog.show();
        new Thread(() -> {
            try {
                SoundFile loaded = SoundFile.create(filePath, fraction -> {
                    // Scales the fraction to the dialog's maximum.
                    uiHandler.post(() -> progressDialog.setProgress((int) (fraction * progressDialog.getMax())));
                    return !cancelled;
                });
                uiHandler.post(() -> {
                    progressDialog.dismiss();
                    String name = new File(filePath).getName();
                    // The name without its last extension: "song.live.mp3" gives "song.live".
                    onAudioReady(loaded, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
                });
            } catch (Exception e) {
                Log.e("Ringdroid", "Error reading " + filePath, e);
                uiHandler.post(() -> {
                    progressDialog.dismiss();
                    if (cancelled) {
                        finish();
                    } else {
                        showError(R.string.read_error);
                    }
                });
            }
        }).start();
    }

    /** Records until Stop (then edits the recording) or Cancel (then finishes). */
    private void recordAudio() {
        recording = true;
        View dialogView = getLayoutInflater().inflate(R.layout.record_audio, null);
        TextView timerView = dialogView.findViewById(R.id.record_audio_timer);
        AlertDialog recordDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.progress_dialog_recording)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.progress_dialog_stop, (d, w) -> recording = false)
                .setNegativeButton(R.string.progress_dialog_cancel, (d, w) -> {
                    recording = false;
                    cancelled = true;
                })
                .show();
        new Thread(() -> {
            SoundFile recorded;
            try {
                // Runs on the worker each pass and posts the timer text: 75.5 s shows as
                // "1:15.50".
                recorded = SoundFile.record(seconds -> {
                    uiHandler.post(() -> timerView.setText(String.format(Locale.US, "%d:%05.2f",
                            (int) (seconds / 60), (float) (seconds % 60))));
                    return recording;
                });
            } catch (Exception e) {
                // Any exception leaves the result null, which later shows the record error unless
                // the user cancelled.
                Log.e("Ringdroid", "Error recording", e);
                recorded = null;
            }
            final SoundFile result = recorded;
            uiHandler.post(() -> {
                recordDialog.dismiss();
                // A cancel wins even when a recording was made.
                if (cancelled) {
                    finish();
                } else if (result == null) {
                    showError(R.string.record_error);
                } else {
                    onAudioReady(result, getString(R.string.title_record));
                }
            });
        }).start();
    }

    private void onAudioReady(SoundFile loaded, String title) {
        soundFile = loaded;
        // Length in seconds: 441,000 samples at 44100 Hz give 10.00.
        double seconds = (double) loaded.getNumSamples() / loaded.getSampleRate();
        infoView.setText(String.format(Locale.US, "%s (%.2f s)", title, seconds));
        startInput.setText(String.format(Locale.US, "%.2f", 0.0));
        endInput.setText(String.format(Locale.US, "%.2f", seconds));
        nameInput.setText(title);
    }

    public int secondsToFrame(double seconds, int sampleRate, int samplesPerFrame) {
        // Rounds to the nearest frame: 2.0 s at 44100 Hz is 86.13 frames, plus 0.5 truncates to
        // 86.
        return (int) (seconds * (double) sampleRate / (double) samplesPerFrame + 0.5);
    }

    private void onSave() {
        if (soundFile == null) {
            return;
        }
        String title = nameInput.getText().toString();
        if (title.trim().isEmpty()) {
            Toast.makeText(this, "Please enter a name", Toast.LENGTH_SHORT).show();
            return;
        }
        if (saveType == 5) {
            Toast.makeText(this, "Please choose type audio", Toast.LENGTH_SHORT).show();
            return;
        }
        double start, end;
        try {
            start = Double.parseDouble(startInput.getText().toString());
            end = Double.parseDouble(endInput.getText().toString());
        } catch (NumberFormatException e) {
            // Unparsable text becomes -1, which the range check below rejects.
            start = end = -1;
        }
        int startFrame = secondsToFrame(start, soundFile.getSampleRate(), soundFile.getSamplesPerFrame());
        int endFrame = secondsToFrame(end, soundFile.getSampleRate(), soundFile.getSamplesPerFrame());
        // Rejects a negative start, an empty or reversed range, or a start past the last frame. An
        // end past the file is accepted and clamped next.
        if (start < 0 || endFrame <= startFrame || startFrame >= soundFile.getNumFrames()) {
            Toast.makeText(this, R.string.editor_bad_range, Toast.LENGTH_SHORT).show();
            return;
        }
        endFrame = Math.min(endFrame, soundFile.getNumFrames());
        // Counts the samples really saved, since the last frame may be partial. With 100,000
        // samples (98 frames), start frame 10 and end frame 98: min(100,352, 100,000) - 10,240 =
        // 89,760 samples, or 2035 ms at 44100 Hz.
        int samples = Math.min(endFrame * soundFile.getSamplesPerFrame(), soundFile.getNumSamples())
                - startFrame * soundFile.getSamplesPerFrame();
        // The product is computed as a long because samples × 1000 passes the int range above
        // about 2.1 million samples (roughly 48 s at 44.1 kHz).
        int duration = (int) ((long) samples * 1000 / soundFile.getSampleRate());
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final int first = startFrame;
        // At least 1, since the check above requires endFrame > startFrame.
        final int frames = endFrame - startFrame;
        new Thread(() -> saveInBackground(title, first, frames, duration)).start();
    }

    /** As RecordActivity: .m4a first, .wav when that fails, then read back to check the file. */
    private void saveInBackground(String title, int startFrame, int frames, int duration) {
        String outPath = buildUniqueFilePath(title, ".m4a");
        try {
            if (outPath == null) {
                throw new IllegalStateException(getString(R.string.no_unique_filename));
            }
            try {
                soundFile.writeFile(new File(outPath), startFrame, frames);
            } catch (Exception e) {
                Log.e("Ringdroid", "Error: Failed to create " + outPath, e);
                // A partly written .m4a is removed before the WAV fallback picks a new path.
                new File(outPath).delete();
                outPath = buildUniqueFilePath(title, ".wav");
                if (outPath == null) {
                    throw new IllegalStateException(getString(R.string.no_unique_filename));
                }
                soundFile.writeWavFile(new File(outPath), startFrame, frames);
            }
            // Reads the saved file back; if it cannot be read, the exception takes the error path,
            // which deletes the file. The listener never stops this load.
            SoundFile.create(outPath, fraction -> true);
        } catch (Exception e) {
            Log.e("Ringdroid", "Error saving", e);
            if (outPath != null) {
                new File(outPath).delete();
            }
            // An IllegalStateException carries the no-unique-name text, the exact message "No
            // space left on device" maps to the space error, and anything else shows the generic
            // write error.
            String message = e instanceof IllegalStateException ? e.getMessage()
                    : "No space left on device".equals(e.getMessage()) ? getString(R.string.no_space_error)
                    : getString(R.string.write_error);
            uiHandler.post(() -> {
                progressDialog.dismiss();
                showError(message);
            });
            return;
        }
        final String savedPath = outPath;
        uiHandler.post(() -> {
            progressDialog.dismiss();
            afterSaving(title, savedPath, duration);
        });
    }

    /** A free path "<Name>[n]<extension>" in the folder of the type, as RecordActivity picks. */
    private String buildUniqueFilePath(String title, String extension) {
        String[] folders = {"music", "alarms", "notifications", "ringtones"};
        // The folder is picked by saveType. If it cannot be created, the storage root is used
        // instead.
        File dir = new File(Environment.getExternalStorageDirectory(), "media/audio/" + folders[saveType]);
        dir.mkdirs();
        if (!dir.isDirectory()) {
            dir = Environment.getExternalStorageDirectory();
        }
        StringBuilder name = new StringBuilder();
        // Keeps only letters and digits: "My Song!" becomes "MySong".
        for (char c : title.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                name.append(c);
            }
        }
        // Tries "MySong.m4a", then "MySong1.m4a" up to "MySong99.m4a", and returns null when all
        // 100 exist.
        for (int num = 0; num < 100; num++) {
            File candidate = new File(dir, name + (num > 0 ? String.valueOf(num) : "") + extension);
            if (!candidate.exists()) {
                return candidate.getPath();
            }
        }
        return null;
    }

    private void afterSaving(String title, String outPath, int duration) {
        File outFile = new File(outPath);
        // A file of 512 bytes or less counts as too small and is deleted.
        if (outFile.length() <= 512) {
            outFile.delete();
            showError(R.string.too_small_error);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, outFile.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, outPath.endsWith(".m4a") ? "audio/mp4a-latm" : "audio/wav");
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.artist_name));
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, saveType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, saveType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, saveType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, saveType == 0);
        // The content uri is chosen for the volume that holds the path.
        Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(outPath), values);
        setResult(RESULT_OK, new Intent().setData(newUri));

        // Music and alarm simply finish. Notification offers to become the default, and ringtone
        // opens the save-action dialog.
        if (saveType == 0 || saveType == 1) {
            Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
            finish();
        } else if (saveType == 2) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_success)
                    .setMessage(R.string.set_default_notification)
                    .setPositiveButton(R.string.alert_yes_button, (d, w) -> {
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, newUri);
                        finish();
                    })
                    .setNegativeButton(R.string.alert_no_button, (d, w) -> finish())
                    .setCancelable(false)
                    .show();
        } else {
            // The handler reads the chosen button's id from arg1. Whichever answer arrives, the
            // activity finishes after acting on it.
            Message response = Message.obtain(new Handler(msg -> {
                if (msg.arg1 == R.id.button_make_default) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
                    Toast.makeText(this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == R.id.button_choose_contact) {
                    startActivity(new Intent(this, ChooseContactActivity.class)
                            .putExtra(IntentKeys.RINGTONE_URI, String.valueOf(newUri)));
                }
                finish();
                return true;
            }));
            new SaveActionDialog(this, response).show();
        }
    }

    private void showError(int messageId) {
        showError(getString(messageId));
    }

    private void showError(CharSequence message) {
        // Replaces any result set earlier.
        setResult(RESULT_CANCELED);
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_failure)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, (d, w) -> finish())
                .setCancelable(false)
                .show();
    }
}

/*
 * Records microphone audio, lets the user name it and pick a type (music, alarm, notification or
 * ringtone), then writes it under external storage and registers it with the media store. The
 * record button runs startRecording, whose background thread runs SoundFile.record while a
 * dialog's buttons clear the shared recording flag that the progress callback returns. The save
 * button runs onSaveClicked, which checks the name and type and queues a Message whose handler
 * sets saveType and starts saveRecording. saveRecording writes the file on its own thread (m4a
 * first, wav as fallback), reloads it to check it, and posts addToMediaStore to uiHandler. A
 * blurred album-art background is loaded by an AsyncTask and shown by two runnables that
 * toggleBackground alternates.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.ads.manager.AdManager;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.IntentKeys;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.MediaUtils;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.soundfile.SoundFile;
import com.welvirel.tl.ss.music.songCutter.dialogs.SaveActionDialog;
import com.ssms.slc.oneui3.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class RecordActivity extends AppCompatActivity implements View.OnClickListener
{
    private ImageView recordButton;
    private SoundFile recorder;
    /**
     * Cleared on the UI thread by the dialog's Stop, Cancel and back actions; the record thread
     * sees it only through the progress callback's return value.
     */
    private boolean recording;
    /**
     * Monotonic milliseconds from elapsedMillis, used only to throttle timer updates in the
     * progress callback.
     */
    private long lastTickTime;
    private double elapsedSeconds;
    private TextView timerView;
    private AlertDialog recordDialog;
    /**
     * Set by Cancel or back; the record thread checks it after recording ends and closes the
     * activity instead of keeping the take.
     */
    private boolean cancelled;
    private String lastError;
    private Handler uiHandler;
    private Thread recordThread;
    private String outputName;
    private File outputFile;
    private String savedPath;
    private Thread saveThread;
    /**
     * Chosen type of the saved file: 0 music, 1 alarm, 2 notification, 3 ringtone;
     * buildUniqueFilePath and addToMediaStore both read it, so it must be set before saveRecording
     * runs.
     */
    private int saveType;
    private Message inputMessage;
    private ProgressDialog progressDialog;
    TextView musicTypeView;
    TextView ringtoneTypeView;
    TextView alarmTypeView;
    TextView notificationTypeView;
    /**
     * 5 means no type chosen yet; onSaveClicked refuses to save while it stays 5, and onClick sets
     * it to 0 to 3.
     */
    private int selectedType = 5;
    TextView saveButton;
    EditText nameInput;
    /**
     * Wall-clock milliseconds set when recording starts; with stopTime, which only the Stop button
     * sets, it gives the clip length used by saveRecording.
     */
    long startTime;
    long stopTime;
    private AdManager adManager = new AdManager();
    TextView timeView;
    ImageView bgSubView;
    private Common app;
    private Song currentSong;
    private ArrayList<Song> songList;
    ImageView bgMainView;
    private Bitmap albumArt;
    /**
     * Album id of the last art load, compared before loading again so the same album is not
     * blurred twice.
     */
    private long lastAlbumId;

    /**
     * Passed to setSystemUiVisibility in onCreate.
     */
    final int systemUiFlags = 2320;

    /**
     * Picks the base folder from saveType, falls back to the storage root if the subfolder can't
     * be made, appends the title with everything but letters and digits removed, then tries up to
     * 100 names. For title "My Song!", saveType 3 and ".m4a" it tries
     * ".../media/audio/ringtones/MySong.m4a", then "MySong1.m4a" up to "MySong99.m4a", and returns
     * null if all exist.
     */
    private String buildUniqueFilePath(CharSequence title, String extension) {
        String dirPath = Environment.getExternalStorageDirectory().getPath();
        if (!dirPath.endsWith("/")) {
            dirPath += "/";
        }
        String subdir;
        switch (saveType) {
            case 1:
                subdir = "media/audio/alarms/";
                break;
            case 2:
                subdir = "media/audio/notifications/";
                break;
            case 3:
                subdir = "media/audio/ringtones/";
                break;
            default:
                subdir = "media/audio/music/";
                break;
        }
        String subdirPath = dirPath + subdir;
        File dir = new File(subdirPath);
        dir.mkdirs();
        // mkdirs returns false when the folder already exists, so the result is judged by
        // isDirectory instead.
        if (dir.isDirectory()) {
            dirPath = subdirPath;
        }

        String strippedTitle = "";
        for (int i = 0; i < title.length(); i++) {
            if (Character.isLetterOrDigit(title.charAt(i))) {
                strippedTitle += title.charAt(i);
            }
        }
        // An all-symbol title adds nothing, so the names tried become ".m4a", "1.m4a" and so on.
        if (strippedTitle.length() > 0) {
            dirPath += strippedTitle;
        }

        int num = -1;
        // num runs from 0 to 99; 0 gets no number suffix.
        while (++num < 100) {
            String fileName = "";
            if (num > 0) {
                fileName += num;
            }
            fileName += extension;
            String testPath = dirPath + fileName;
            try {
                // Opening for read is the existence test: success means the name is taken, and any
                // exception means it is free and is returned.
                RandomAccessFile f = new RandomAccessFile(new File(testPath), "r");
                f.close();
            } catch (Exception e) {
                // Good, the file didn't exist
                return testPath;
            }
        }

        return null;
    }

    private void onNavigateClick(View v) {
        onBackPressed();
    }

    /**
     * Saves the whole take from frame 0 to the frame at stopTime. With 12345 ms between start and
     * stop, endTime is 12.345 s; for example at 44100 Hz and 1024 samples per frame that is 531.65
     * frames, rounded to 532.
     */
    private void saveRecording(CharSequence title) {
        double startTime = 0;
        double endTime = ((double) (stopTime - this.startTime) / 1000.0);

        if (recorder == null) {
            Toast.makeText(this, "Nothing to save.", Toast.LENGTH_SHORT).show();
            return;
        }

        final int startFrame = secondsToFrame(startTime, recorder.getSampleRate(), recorder.getSamplesPerFrame());
        final int endFrame = secondsToFrame(endTime, recorder.getSampleRate(), recorder.getSamplesPerFrame());
        // The cast applies before the multiply, so seconds are rounded first: 12.345 + 0.5 =
        // 12.845, cast to 12, giving 12000 ms.
        final int duration = (int) (endTime - startTime + 0.5) * 1000;

        // Spinner that can't be cancelled; the save thread dismisses it before it reports a write
        // or check failure and after a good check.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Save the sound file in a background thread
        saveThread = new Thread() {
            public void run() {
                File outFile = null;
                String outPath = buildUniqueFilePath(title, ".m4a");
                if (outPath == null) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showResultFromResId(new Exception(), R.string.no_unique_filename);
                        }
                    };
                    uiHandler.post(runnable);
                    return;
                }
                outFile = new File(outPath);

                Boolean fallbackToWAV = false;

                // Write the new file
                try {
                    // Third argument is a frame count, not an end frame.
                    recorder.writeFile(outFile, startFrame,
                            endFrame - startFrame);
                } catch (Exception e) {
                    // log the error and try to create a .wav file instead
                    if (outFile.exists()) {
                        // A partly written m4a is removed so it does not hold the name or show up
                        // as a broken file.
                        outFile.delete();
                    }
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    Log.e("Ringdroid", "Error: Failed to create " + outPath);
                    Log.e("Ringdroid", writer.toString());

                    fallbackToWAV = true;
                }

                // try to create a .wav file if creating a .m4a file failed
                if (fallbackToWAV) {
                    // A fresh unique path is needed since the extension differs, which can give a
                    // different number suffix than the m4a attempt.
                    outPath = buildUniqueFilePath(title, ".wav");
                    if (outPath == null) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showResultFromResId(new Exception(), R.string.no_unique_filename);
                            }
                        };
                        uiHandler.post(runnable);
                        return;
                    }
                    outFile = new File(outPath);

                    try {
                        recorder.writeWavFile(outFile, startFrame,
                                endFrame - startFrame);
                    } catch (final Exception e) {
                        progressDialog.dismiss();
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        lastError = e.toString();
                        Runnable runnable;
                        // Matches the exact message text; any other failure message goes to the
                        // generic write error together with the exception.
                        if (e.getMessage() != null
                                && e.getMessage().equals("No space left on device")) {
                            runnable = new Runnable() {
                                public void run() {
                                    showResultDialog(null, getResources().getText(R.string.no_space_error));
                                }
                            };
                        } else {
                            runnable = new Runnable() {
                                public void run() {
                                    showResultDialog(e, getResources().getText(R.string.write_error));
                                }
                            };
                        }
                        uiHandler.post(runnable);
                        return;
                    }
                }

                // Try to load the new file to make sure it worked
                try {
                    // Reads the new file back as a check that it decodes; the listener always
                    // returns true so the load runs to the end.
                    SoundFile.create(
                            outPath,
                            fractionComplete -> true);
                } catch (final Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    lastError = e.toString();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showResultDialog(e, getResources().getText(R.string.write_error));
                        }
                    };
                    uiHandler.post(runnable);
                    return;
                }
                progressDialog.dismiss();

                // outPath is reassigned above, so a final copy is taken for the inner Runnable.
                final String finalOutputPath = outPath;
                Runnable runnable = new Runnable() {
                    public void run() {
                        addToMediaStore(title, finalOutputPath, duration);
                    }
                };
                uiHandler.post(runnable);
            }
        };
        saveThread.start();
    }

    /**
     * Runs on the UI thread. Files of 512 bytes or less are deleted and reported as too small;
     * otherwise the MIME type follows the extension, the row flags follow saveType, and the new
     * media URI is returned as the activity result before the type-specific follow-up.
     */
    private void addToMediaStore(CharSequence title, final String outPath, int duration) {
        File outFile = new File(outPath);
        long fileSize = outFile.length();
        if (fileSize <= 512) {
            outFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        String mimeType;
        if (outPath.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm";
        } else if (outPath.endsWith(".wav")) {
            mimeType = "audio/wav";
        } else {
            mimeType = "audio/mpeg";
        }

        String artist = "" + getResources().getText(R.string.artist_name);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);

        // Exactly one of the four flags is true for saveType 0 to 3.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, saveType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, saveType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, saveType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, saveType == 0);

        // Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(outPath);
        final Uri newUri = this.getContentResolver().insert(uri, values);
        setResult(RESULT_OK, new Intent().setData(newUri));

        // Music and alarm files just confirm and close; notification and ringtone files go on to
        // offer a default setting.
        if (saveType == 0 || saveType == 1) {
            Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            if (saveType == 2) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_title_success)
                        .setMessage(R.string.set_default_notification)
                        .setPositiveButton(R.string.alert_yes_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        RingtoneManager.setActualDefaultRingtoneUri(
                                                getApplicationContext(),
                                                RingtoneManager.TYPE_NOTIFICATION,
                                                newUri);
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.alert_no_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int which) {
                                        finish();
                                    }
                                })
                        .setCancelable(false)
                        .show();


                return;
            }

            // Offer to make the new file the default ringtone
            Message response = Message.obtain(
                    new Handler() {
                        @Override
                        public void handleMessage(Message response) {
                            int action = response.arg1;
                            if (action == R.id.button_choose_contact) {
                                // The contact picker gives the new ringtone to a contact.
                                startActivity(new Intent(RecordActivity.this, ChooseContactActivity.class)
                                        .putExtra(IntentKeys.RINGTONE_URI, newUri.toString()));
                                finish();
                            } else if (action == R.id.button_make_default) {
                                RingtoneManager.setActualDefaultRingtoneUri(
                                        getApplicationContext(),
                                        RingtoneManager.TYPE_RINGTONE,
                                        newUri);
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.default_ringtone_success_message,
                                        Toast.LENGTH_SHORT)
                                        .show();

                                finish();
                            } else {
                                finish();
                            }
                        }
                    });
            new SaveActionDialog(this, response).show();
        }
    }

    /**
     * Resolves a string resource and passes it to showResultDialog.
     */
    private void showResultFromResId(final Exception exception, int messageResId) {
        CharSequence message = getResources().getText(messageResId);
        showResultDialog(exception, message);
    }

    /**
     * A non-null exception marks failure: it is logged as an error, the dialog is titled as a
     * failure and the result is set to cancelled. The dialog can't be dismissed except by OK,
     * which closes the activity.
     */
    private void showResultDialog(final Exception exception, CharSequence message) {
        CharSequence title;
        if (exception != null) {
            Log.e("Ringdroid", "Error: " + message);
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.v("Ringdroid", "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }

        new AlertDialog.Builder(RecordActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }


    /**
     * Chooses the song source from app.isReady(): when it is false, the queue from the music
     * database and the saved position; when it is true, the music service's current song. The
     * blurred bitmap, or null, then goes to albumArt and toggleBackground on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadAlbumArt() {

        if (!app.isReady()) {

            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int position;
                    // Blur settings passed to BitmapBlur.blur: the image is scaled by 0.04 and
                    // blurred with radius 3.
                    int radius = 3;
                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... bitmaps) {
                        return loadBlurredBitmap(bitmaps);
                    }

                    protected void onPostExecute(Bitmap bitmap) {
                        setAlbumBitmap(bitmap);
                    }

                    // Returns null when the album has not changed or when anything throws,
                    // including a saved position outside the queue.
                    protected Bitmap loadBlurredBitmap(Void... bitmaps) {
                        try {
                            songList = app.getMusicDatabase().getQueue();
                            // Position 0 is used when no position has been saved.
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            // Here the album id is compared and stored on the background thread,
                            // unlike the other branch, which does it before starting the task.
                            if (lastAlbumId != songList.get(position).albumId) {
                                lastAlbumId = songList.get(position).albumId;
                                Uri uri = TimeFormatter.getAlbumArtUri(songList.get(position).albumId);
                                return BitmapBlur.blur(MediaStore.Images.Media
                                        .getBitmap(getApplicationContext().getContentResolver(), uri), scale, radius);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    protected void setAlbumBitmap(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        albumArt = bitmap;
                        toggleBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else { currentSong = app.getMusicService().getCurrentSong();
            // lastAlbumId is set before the task starts, so a repeat call for the same album
            // doesn't start a second load.
            if (currentSong != null && lastAlbumId != currentSong.albumId) {
                lastAlbumId = currentSong.albumId;
                new AsyncTask<Void, Void, Bitmap>() {
                    int radius = 3;
                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... bitmaps) {
                        return loadBlurredBitmap(bitmaps);
                    }

                    protected void onPostExecute(Bitmap bitmap) {
                        setAlbumBitmap(bitmap);
                    }

                    // Runs on the background thread; a failed image read logs and yields null,
                    // which the background runnables show as plain color.
                    protected Bitmap loadBlurredBitmap(Void... bitmaps) {
                        Uri uri = TimeFormatter.getAlbumArtUri(currentSong.albumId);
                        try {
                            return BitmapBlur.blur(MediaStore.Images.Media
                                    .getBitmap(getApplicationContext().getContentResolver(), uri), scale, radius);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    protected void setAlbumBitmap(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        albumArt = bitmap;
                        toggleBackground();
                    }
                }.execute();
            }
        }
    }

    /**
     * True until the first art is shown; that first bitmap appears without the fade-in.
     */
    boolean firstBg = true;

    /**
     * Puts the new art, or the theme color when there is none, on the upper layer bgSubView and
     * fades it in; the first bitmap is shown at once.
     */
    Runnable showBgRunnable = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstBg = false;
                bgSubView.setBackgroundColor(getApplicationContext().getResources().
                        getColor(R.color.main_color_ss));
                bgSubView.setImageResource(0);
            } else {
                if (firstBg) {
                    firstBg = false;
                    bgSubView.setImageBitmap(albumArt);
                    bgSubView.setVisibility(View.VISIBLE);
                    return;
                } else {
                    bgSubView.clearColorFilter();
                    bgSubView.setImageBitmap(albumArt);
                }
            }

            bgSubView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            bgSubView.startAnimation(anim);
        }
    };
    /**
     * Moves the art onto the lower layer bgMainView and fades the upper layer out, hiding it when
     * the animation ends, so each change crossfades between the two layers.
     */
    Runnable fadeBgRunnable = new Runnable() {
        @Override
        public void run() {
            if (albumArt == null) {
                firstBg = false;
                bgMainView.setBackgroundColor(getApplicationContext().getResources()
                        .getColor(R.color.main_color_ss));
                bgMainView.setImageResource(0);
                Animation anim = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.fade_out_bg_main);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bgSubView.startAnimation(anim);
                return;
            }
            else {
                bgMainView.clearColorFilter();
                bgMainView.setImageBitmap(albumArt);
                Animation anim = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.fade_out_bg_main);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                try {
                    bgSubView.startAnimation(anim);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The handler runs later on the UI thread, after sendToTarget queues the message; obj holds
     * the text field's live Editable and arg1 the chosen type.
     */
    private void onSaveClicked() {
        inputMessage = Message.obtain(
                new Handler() {
                    @Override
                    public void handleMessage(Message response) {
                        CharSequence title = (CharSequence) response.obj;
                        if (title.equals("")) {
                            Toast.makeText(getApplicationContext(), "Please Input name", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            saveType = response.arg1;
                            saveRecording(title);
                        }
                    }
                });

        inputMessage.obj = nameInput.getText();
        // matches("") is true only for an empty string, so a name of spaces passes here and is
        // later reduced by buildUniqueFilePath.
        if (nameInput.getText().toString().matches("")) {
            Toast.makeText(this, "Please enter a name", Toast.LENGTH_SHORT).show();
            return;
        }
        inputMessage.arg1 = selectedType;
        if (inputMessage.arg1 == 5) {
            Toast.makeText(getApplicationContext(), "Please choose type audio", Toast.LENGTH_SHORT).show();
            return;
        }
        inputMessage.sendToTarget();
    }

    /**
     * Clears the highlight on all four type buttons before onClick highlights the chosen one.
     */
    private void resetTypeButtons() {
        musicTypeView.setBackgroundColor(getResources().getColor(R.color.transparent3));
        ringtoneTypeView.setBackgroundColor(getResources().getColor(R.color.transparent3));
        alarmTypeView.setBackgroundColor(getResources().getColor(R.color.transparent3));
        notificationTypeView.setBackgroundColor(getResources().getColor(R.color.transparent3));
    }

    /**
     * Clears the flags, opens a dialog with Stop and Cancel, and starts a thread running
     * SoundFile.record. Stop ends recording and keeps the take; Cancel or back ends it and closes
     * the activity once the record thread returns.
     */
    private void startRecording() {
        startTime = System.currentTimeMillis();

        outputFile = null;
        outputName = null;
        savedPath = null;
        // Takes a monotonic clock reading so the first timer update is throttled like the rest.
        lastTickTime = elapsedMillis();
        recording = true;
        cancelled = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.progress_dialog_recording));
        builder.setCancelable(true);
        // Back closes the dialog as Cancel does, so the record thread lets the microphone go.
        builder.setOnCancelListener(dialog -> {
            recording = false;
            cancelled = true;
        });
        builder.setNegativeButton(
                getResources().getText(R.string.progress_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        recording = false;
                        cancelled = true;
                    }
                });
        builder.setPositiveButton(
                getResources().getText(R.string.progress_dialog_stop),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        recording = false;
                        // The clip length in saveRecording depends on this; only Stop sets it.
                        stopTime = System.currentTimeMillis();
                        // The int cast comes before the division, so 12345 ms shows as "Time: 12
                        // s".
                        timeView.setText("Time: " +  (int)(stopTime - startTime)/ 1000 + " s");
                    }
                });
        LayoutInflater inflater = getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.record_audio, null);
        builder.setView(dlgView);
        recordDialog = builder.show();

        timerView =
                (TextView) recordDialog.findViewById(R.id.record_audio_timer);

        // Called from the record thread; it stores the elapsed seconds and posts the text update
        // to the UI thread.
        final SoundFile.ProgressListener progressListener = new SoundFile.ProgressListener() {

            @Override
            public boolean onProgress(double sec) {
                long now = elapsedMillis();

                // Skips updates less than 6 ms after the previous one so the UI thread is not
                // flooded.
                if (now - lastTickTime > 5) {
                    elapsedSeconds = sec;
                    runOnUiThread(
                            new Runnable() {
                                public void run() {
                                    int minutes = (int) (elapsedSeconds / 60);
                                    float seconds = (float) (elapsedSeconds - minutes * 60);
                                    // 75.5 s gives minutes 1 and seconds 15.5, shown as "1:15.50";
                                    // 3.2 s is zero-padded to "0:03.20".
                                    String timerText = String.format("%d:%05.2f", minutes, seconds);
                                    timerView.setText(timerText);
                                }
                            });
                    lastTickTime = now;
                }
                // Returns the live recording flag, so the dialog buttons reach the recording loop
                // through this callback.
                return recording;

            }
        };

        recordThread = new Thread() {
            public void run() {
                try {
                    // Assigns the shared recorder that saveRecording later writes; it stays null
                    // until recording ends.
                    recorder = SoundFile.record(progressListener);
                    // A null recorder is treated as a failure and reported with the record error
                    // dialog.
                    if (recorder == null) {
                        recordDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                showResultDialog(new Exception(), getResources().getText(R.string.record_error));
                            }
                        };
                        uiHandler.post(runnable);
                        return;
                    }
                } catch (final Exception e) {
                    recordDialog.dismiss();
                    e.printStackTrace();
                    lastError = e.toString();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            showResultDialog(e, getResources().getText(R.string.record_error));
                        }
                    };
                    uiHandler.post(runnable);
                    return;
                }

                recordDialog.dismiss();

                // A cancelled take is not kept; the activity closes straight away.
                if (cancelled) {
                    finish();
                } else {
                    Runnable runnable = new Runnable() {
                        public void run() {
                        }
                    };
                    uiHandler.post(runnable);
                }
            }
        };

        recordThread.start();
    }



    /**
     * Monotonic time in milliseconds from nanoTime; only differences between readings are
     * meaningful.
     */
    private long elapsedMillis() {
        return System.nanoTime() / 1000000;
    }

    /**
     * Rounds to the nearest frame: 2.0 s at 8000 Hz with 1024 samples per frame is 15.625 frames,
     * plus 0.5, truncated to 16.
     */
    public int secondsToFrame(double seconds, int sampleRate, int samplesPerFrame) {
        return (int) (seconds * (double) sampleRate / (double) samplesPerFrame + 0.5);
    }

    /**
     * Picks which runnable the next toggleBackground call posts; starts with the show step.
     */
    boolean toggleBg = true;

    /**
     * Alternates between showing new art on the upper layer and moving it to the lower one.
     * removeCallbacks drops a still-pending copy of the same runnable, so two loads in a row queue
     * it only once.
     */
    public void toggleBackground() {
        if (toggleBg) {
            toggleBg = false;
            uiHandler.removeCallbacks(showBgRunnable);
            uiHandler.post(showBgRunnable);
        } else {
            toggleBg = true;
            uiHandler.removeCallbacks(fadeBgRunnable);
            uiHandler.post(fadeBgRunnable);
        }
    }

    private Toolbar toolbar;
    @Override
    public void onBackPressed() {
        // The ad manager is asked to show before the normal back handling closes the activity.
        this.adManager.show();
        super.onBackPressed();
    }


    /**
     * Record and save go ahead only when their permission check returns true. The type buttons map
     * M to 0, A to 1, N to 2 and R to 3 and highlight the chosen button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_record:
                if (MediaUtils.checkRecordPermission(this)) {
                    startRecording();
                }
                break;

            case R.id.button_save:

                if (TimeFormatter.checkStoragePermission(this)) {
                    onSaveClicked();
                }
                break;
            case R.id.textM:
                resetTypeButtons();
                selectedType = 0;
                musicTypeView.setBackground(getResources().getDrawable(R.drawable.button_bg));
                break;
            case R.id.textR:
                resetTypeButtons();
                selectedType = 3;
                ringtoneTypeView.setBackground(getResources().getDrawable(R.drawable.button_bg_tim));
                break;
            case R.id.textA:
                resetTypeButtons();
                selectedType = 1;
                alarmTypeView.setBackground(getResources().getDrawable(R.drawable.button_bg));
                break;
            case R.id.textN:
                resetTypeButtons();
                selectedType = 2;
                notificationTypeView.setBackground(getResources().getDrawable(R.drawable.button_bg_tim));
                break;
        }
    }


    /**
     * uiHandler is created here on the main thread before any background thread can post to it,
     * and loadAlbumArt runs last because its result reaches uiHandler and the background views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window draw under the system bars, so the blurred background can cover the
        // whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        setContentView(R.layout.record_activity);
        // The application object must be a Common, or this cast throws.
        app = (Common) this.getApplicationContext();
        uiHandler = new Handler();
        bgMainView = findViewById(R.id.bg_main);
        bgSubView = findViewById(R.id.bg_sub);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.title_record );
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onNavigateClick(v));
        recordButton = findViewById(R.id.btn_record);
        musicTypeView = findViewById(R.id.textM);
        ringtoneTypeView = findViewById(R.id.textR);
        alarmTypeView = findViewById(R.id.textA);
        notificationTypeView = findViewById(R.id.textN);
        nameInput = findViewById(R.id.name_audio);
        saveButton = findViewById(R.id.button_save);
        timeView = findViewById(R.id.time_record);



        musicTypeView.setOnClickListener(this);
        ringtoneTypeView.setOnClickListener(this);
        alarmTypeView.setOnClickListener(this);
        notificationTypeView.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        recordButton.setOnClickListener(this);
        // Prepares the ad manager that onBackPressed later asks to show.
        adManager.init(this);
        loadAlbumArt();

    }

}

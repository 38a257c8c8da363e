/*
 * Deletes the files of a list of songs in the background and clears their database records, while
 * a non-cancelable progress dialog shows which file is being removed. onPreExecute builds the
 * dialog, deleteSongs publishes each file name through onProgressUpdate, and showResult dismisses
 * the dialog, shows a toast, tells the listener and asks MainService to refresh its list data. The
 * task must be run with the song list as its first argument.
 */
package com.welvirel.tl.ss.music.tasks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.listeners.SongDeletionListener;
import com.welvirel.tl.ss.music.library.FileUtils;
import com.welvirel.tl.ss.music.library.Logger;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.io.File;
import java.util.ArrayList;

public class DeleteSongsTask extends AsyncTask<ArrayList<Song>, String, Boolean> {

    private Activity activity;
    /**
     * Assigned on the background thread and read in showResult; AsyncTask makes values set in
     * doInBackground visible to onPostExecute.
     */
    private ArrayList<Song> songs;
    private Common app;
    private ProgressDialog progressDialog;
    private SongDeletionListener listener;

    public DeleteSongsTask(Activity activity) {
        this.activity = activity;
        this.app = (Common) activity.getApplicationContext();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected Boolean deleteSongs(ArrayList<Song>... lists) {
        songs = lists[0];
        try {
            // Songs are handled in order and the loop stops at the first exception; files already
            // deleted stay deleted and the task reports false.
            for (int i = 0; i < songs.size(); i++) {
                File file = new File(songs.get(i).path);
                // Goes to updateProgress on the main thread, which shows it as the dialog message:
                // the deleting text followed by a name such as "song.mp3".
                publishProgress(Common.getAppContext().getString(R.string.deleting) + " " + file.getName());
                // The media id is looked up before the file is deleted, so it is still there to
                // remove afterwards.
                String mediastoreId = MediaLibrary.findAudioId(String.valueOf(songs.get(i).id));
                FileUtils.deleteFile(file);
                // Removal of the favourite row is guarded by isFavorite, but the media id is
                // removed from the played lists for every song.
                if (app.getMusicDatabase().isFavorite(songs.get(i).id)) {
                    app.getMusicDatabase().removeFavorite(songs.get(i).id);
                }
                app.getMusicDatabase().removeFromPlayed(mediastoreId);
            }
            return true;
        } catch (Exception e) {
            Logger.log(e.getMessage());
            return false;
        }
    }

    public void setListener(SongDeletionListener listener) {
        this.listener = listener;
    }

    protected void showResult(Boolean success) {
        super.onPostExecute(success);
        progressDialog.dismiss();
        if (success) {
            try {
                String text;
                // More than one song gives a plural count message, such as 3 tracks; a single song
                // gives its file name. With an empty list, get(0) throws and is caught, so neither
                // the toast nor the listener call follows.
                if (songs.size() > 1)
                    text = TimeFormatter.formatPlural(activity, R.plurals.Ntracks, songs.size()) + " " + activity.getString(R.string.deleted);
                else
                    text = new File(songs.get(0).path).getName() + " " + activity.getString(R.string.deleted);
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                if (listener != null)
                    listener.onSongDeleted();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // On failure the listener is still told, so the caller can refresh after a partial
            // deletion.
            if (listener != null)
                listener.onSongDeleted();
        }
        // The refresh request goes to MainService on success and failure alike.
        Intent intent = new Intent(activity, MainService.class);
        intent.setAction("UPDATE_LIST_DATA");
        activity.startService(intent);
    }

    protected void updateProgress(String... s) {
        super.onProgressUpdate(s);
        progressDialog.setMessage(s[0]);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected Boolean doInBackground(ArrayList<Song>... arrayLists) {
        return deleteSongs(arrayLists);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        showResult(aBoolean);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);
        // Not cancelable, so the user cannot dismiss it while files are being deleted; showResult
        // is the only place that dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        updateProgress(values);
    }
}

/*
 * Background task that adds one song or a list of songs to the play queue, either at the end or
 * right after the current song, then shows a toast with the result. When the app reports it is
 * ready, the music service's live queue is changed; otherwise the saved queue is read from the
 * database, changed and saved back. doInBackground delegates to enqueueSongs, and onPostExecute to
 * showResult on the main thread.
 */
package com.welvirel.tl.ss.music.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class AddToQueueTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The constructor used decides which of song and songs is set; enqueueSongs takes the list
     * whenever song is null.
     */
    private Song song;
    private ArrayList<Song> songs;
    private boolean addToEnd = false;
    /**
     * Shown in front of the result message, joined to it by a space.
     */
    private String label;
    private Common app;

    public AddToQueueTask(String label, boolean addToEnd, Song song) {
        this.addToEnd = addToEnd;
        this.song = song;
        this.label = label;
    }

    public AddToQueueTask(String label, boolean addToEnd, ArrayList<Song> songs) {
        this.addToEnd = addToEnd;
        this.songs = songs;
        this.label = label;
    }

    protected Boolean enqueueSongs(Void... p) {
        try {
            app = (Common) Common.getAppContext().getApplicationContext();
            if (app.isReady()) {
                if (addToEnd) {
                    if (song != null)
                        app.getMusicService().getQueue().add(song);
                    else
                        app.getMusicService().getQueue().addAll(songs);
                } else {
                    if (song != null)
                        app.getMusicService().getQueue().add(app.getMusicService().getQueuePosition() + 1, song);
                    else
                        app.getMusicService().getQueue().addAll(app.getMusicService().getQueuePosition() + 1, songs);
                }
            } else {
                // Queue from database
                ArrayList<Song> queue = app.getMusicDatabase().getQueue();
                int currentSongIndex = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                // An empty saved queue is left unchanged and the task reports failure, which shows
                // the queue-is-empty toast.
                if (queue.size() == 0)
                    return false;
                if (addToEnd) {
                    if (song != null)
                        queue.add(song);
                    else
                        queue.addAll(songs);
                } else {
                    if (song != null)
                        queue.add(currentSongIndex + 1, song);
                    else
                        queue.addAll(currentSongIndex + 1, songs);
                }
                // Only the database path saves explicitly; the live path edits the service's queue
                // list in place.
                app.getMusicDatabase().saveQueue(queue);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed insert, such as a saved position past the saved queue's end, shows no
            // success toast.
            return false;
        }
        return true;
    }

    protected void showResult(Boolean success) {
        super.onPostExecute(success);
        Toast toast;
        if (success) {
            String songText;
            if (addToEnd)
                songText = Common.getAppContext().getString(R.string.added_to_queue);
            else
                songText = Common.getAppContext().getString(R.string.will_be_played_next);
            String text = label + " " + songText;
            toast = Toast.makeText(Common.getAppContext(), text, Toast.LENGTH_SHORT);
        } else {
            // Any false result, whether from an empty queue or a caught exception, shows this same
            // message.
            toast = Toast.makeText(Common.getAppContext(), R.string.queue_is_empty, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return enqueueSongs(voids);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        showResult(aBoolean);
    }
}

/*
 * Reads the device's audio playlists from MediaStore, sorted by name, into IdNamePair objects on a
 * background thread. The result is delivered on the main thread, to the PlaylistFragment callback
 * when one was given. It always goes to the static PlayListTab.updateList. The list is owned by
 * this task and filled once per execution.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.welvirel.tl.ss.music.edge.service.tabs.PlayListTab;
import com.welvirel.tl.ss.music.model.IdNamePair;

import java.util.ArrayList;

public class PlaylistLoader extends AsyncTask<Void, Integer, ArrayList<IdNamePair>> {

    private Context context;
    /**
     * Null when built from a plain Context; then only PlayListTab receives the result.
     */
    private PlaylistFragment callback = null;

    private Cursor cursor;
    private ArrayList<IdNamePair> playlists;

    public PlaylistLoader(Context context) {
        this.context = context;
        playlists = new ArrayList<>();
    }

    public PlaylistLoader(PlaylistFragment callback) {
        this.context = callback.getContext();
        this.callback = callback;
        playlists = new ArrayList<>();
    }

    @Override
    protected ArrayList<IdNamePair> doInBackground(Void... voids) {
        try {
            // _ID appears twice, so column 1 is also _ID and column 2 is NAME; the loop reads
            // exactly those indexes.
            String[] projection = {
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME,
                    MediaStore.Audio.Playlists.DATA,
            };

            cursor = context
                    .getContentResolver()
                    .query(
                            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            projection,
                            null,
                            null,
                            MediaStore.Audio.Playlists.NAME
                    );
            // An empty cursor fails moveToFirst and the task returns an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    IdNamePair playlist = new IdNamePair(
                            cursor.getLong(1),
                            cursor.getString(2));
                    playlists.add(playlist);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
                // Clearing the field drops the closed cursor so it is not reused.
                cursor = null;
            }
        } catch (Exception e) {
            // Any query failure is logged, and whatever was read so far is still returned.
            e.printStackTrace();
        }
        return playlists;
    }

    @Override
    protected void onPostExecute(ArrayList<IdNamePair> result) {
        this.deliverPlaylists(result);
    }

    /**
     * Called on the main thread from onPostExecute, so callback and PlayListTab can touch views
     * directly.
     */
    protected void deliverPlaylists(ArrayList<IdNamePair> result) {
        super.onPostExecute(result);
        if (callback != null) {
            this.callback.setPlaylists(result);
        }
        PlayListTab.updateList(result);
    }
}

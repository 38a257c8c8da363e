package com.welvirel.tl.ss.music.dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;

/**
 * Asks for a name and makes a new MediaStore playlist under it, holding the given songs (or the
 * song ids given as the "PLAYLIST_IDS" argument), if any.
 */
public class CreatePlaylistDialog extends DialogFragment {
    private Context context;
    private ArrayList<Song> songs;

    public CreatePlaylistDialog() {
    }

    public CreatePlaylistDialog(Context context, ArrayList<Song> songs) {
        this.context = context;
        this.songs = songs;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (context == null) {
            context = getActivity().getApplicationContext();
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.create_playlist, null);
        final EditText nameInput = view.findViewById(R.id.edit_text_playlist);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_playlist)
                .setView(view)
                .setPositiveButton(R.string.save_playlist, (dialog, which) -> createPlaylist(nameInput.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }

    private void createPlaylist(String name) {
        if (name.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        long playlistId = Long.parseLong(uri.getLastPathSegment());
        long[] ids = getArguments() != null ? getArguments().getLongArray("PLAYLIST_IDS") : null;
        if (songs != null && !songs.isEmpty()) {
            TimeFormatter.addSongsToPlaylist(context, playlistId, songs);
        } else if (ids != null) {
            for (long id : ids) {
                TimeFormatter.addToPlaylist(context, id, playlistId, null);
            }
            Toast.makeText(context, R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Renames a MediaStore playlist whose id comes from the "PLAYLIST_ID" argument, which must be set
 * before the dialog is created. onCreateDialog reads the current name, fills the field with it and
 * adds a text watcher. On each edit the watcher calls updateButtonState, which disables the
 * positive button for blank input and labels it Overwrite when findPlaylistId finds a playlist
 * with the typed name other than the original. Pressing the button writes the name through the
 * content resolver, shows a toast and calls the listener's onResume. The keyboard is requested
 * once the activity exists.
 */
package com.welvirel.tl.ss.music.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.ssms.slc.oneui3.R;

public class RenamePlaylistDialog extends DialogFragment {
    private EditText nameInput;

    /**
     * Name read at creation; updateButtonState compares against it so retyping the current name is
     * labelled Rename, not Overwrite.
     */
    private String originalName;

    /**
     * Assigned in onCreateDialog and needed by queryPlaylistName, so the name lookup must follow
     * that assignment.
     */
    private Common app;

    /**
     * Only set by the one-argument constructor; null after the framework re-creates the fragment
     * through the no-argument one.
     */
    PlaylistFragment  listener;

    private Long playlistId;

    public RenamePlaylistDialog() {
    }

    @SuppressLint("ValidFragment")
    public RenamePlaylistDialog(PlaylistFragment listener) {
        this.listener = listener;
    }

    /**
     * @return the name of the playlist.
     */
    private String queryPlaylistName(long id) {
        // Filters by _ID, so the first row's name is taken.
        Cursor cursor = TimeFormatter.query(app.getApplicationContext(), MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME},
                MediaStore.Audio.Playlists._ID + "=?",
                new String[]{Long.valueOf(id).toString()},
                MediaStore.Audio.Playlists.NAME);
        String name = null;
        // A failed query (null cursor) returns null.
        if (cursor != null) {
            // On an empty cursor moveToFirst fails and isAfterLast is true, so name stays null.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Rename the playlist and close the dialog.
     */
    private void renamePlaylist(DialogInterface dialog, int id) {
        final String newName = nameInput.getText().toString();
        // This check still matters when the field starts empty and is never edited, because
        // updateButtonState runs only after a text change.
        if (newName != null && newName.length() > 0) {
            ContentResolver resolver = getActivity().getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, newName);
            // Only the row whose _ID equals playlistId is updated.
            resolver.update(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    values,
                    MediaStore.Audio.Playlists._ID + "=?",
                    new String[]{Long.valueOf(playlistId).toString()}
            );
            Toast.makeText(getActivity(), R.string.play_list_renamed, Toast.LENGTH_SHORT).show();
            // Guards the re-created case, where no listener was passed.
            if(listener != null)
                listener.onResume();
            dialog.dismiss();
        }
    }

    /**
     * Close the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }


    /**
     * @return a dialog with a title, a name field, and 2 buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires the application object to be a Common, or this cast throws.
        app = (Common) getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.create_playlist, null);

        this.nameInput = dialogView.findViewById(R.id.edit_text_playlist);
        this.nameInput.requestFocus();

        nameInput.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Book-Font"));
        // Without the key getLong yields 0, and a null arguments bundle throws here.
        this.playlistId = getArguments().getLong("PLAYLIST_ID");
        // Null when no playlist has this id; setText then shows an empty field.
        this.originalName = queryPlaylistName(playlistId);
        this.nameInput.setText(originalName);
        // Puts the cursor after the existing name; a missing playlist leaves the field empty.
        this.nameInput.setSelection(nameInput.length());
        // Added after setText, so the prefill does not trigger updateButtonState, which needs
        // getDialog() to already exist.
        this.nameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonState();
            }
        });

        builder.setView(dialogView);
        builder.setTitle(R.string.rename_playlist);
        builder.setPositiveButton(R.string.rename, (dialog,which) -> renamePlaylist(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));

        return builder.create();
    }

    /**
     * Enable the button if the text is valid.
     */
    private void updateButtonState() {
        final String name = nameInput.getText().toString();
        // Trimming makes a whitespace-only name count as empty and disables the button.
        if (name.trim().length() == 0) {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        else {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            int id = findPlaylistId(name);
            // Example: typing "Rock" while another playlist is named Rock gives id >= 0 and a name
            // unlike originalName, so the button reads Overwrite; typing the original name back
            // restores Rename.
            if (id < 0 || name.equals(originalName)) {
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.rename);
            }
            else {
                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.overwrite);
            }
        }
    }

    /**
     * @return the id of the playlist, -1 if it doesn't exist.
     */
    public int findPlaylistId(String playlistName) {
        // Exact-name match on NAME; the first row's _ID is read as an int.
        final Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Playlists._ID
                },
                MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{
                        playlistName
                },
                MediaStore.Audio.Playlists.NAME);
        // Stays -1 when the cursor is null or has no rows.
        int id = -1;
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }

        return id;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so getDialog() exists; the visible state asks the window to
        // show the keyboard for the focused name field.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}

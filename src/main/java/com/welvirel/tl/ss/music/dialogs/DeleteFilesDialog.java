package com.welvirel.tl.ss.music.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.welvirel.tl.ss.music.tasks.DeleteSongsTask;
import com.welvirel.tl.ss.music.listeners.SongDeletionListener;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Setters must supply the song list and listener before the dialog is shown, since
 * onCreateDialog() reads the list and deleteFiles() passes the listener on.
 */
public class DeleteFilesDialog extends DialogFragment{

    private ArrayList<Song> files;
    private SongDeletionListener callback;
    /**
     * @return a dialog listing the files to delete, with 2 buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.these_files_will_be_deleted_permanently) + "\n \n");
        // A null list from setFiles throws here, and an empty list leaves only the warning line in
        // the message.
        for (int i = 0 ;i < files.size() ; i++){
            // Only the last path segment is shown, so two songs with the same file name in
            // different folders look identical.
            message.append(new File(files.get(i).path).getName() + ".\n");
        }
        builder.setMessage(message);
        builder.setNegativeButton(R.string.no, (dialog, i) -> dismissDialog(dialog, i));
        builder.setPositiveButton(R.string.yes, (dialog, i) -> deleteFiles(dialog, i));
        return builder.create();
    }

    /**
     * Close the dialog.
     */
    private void dismissDialog(DialogInterface dialog, int id) {
        dismiss();
    }

    /**
     * Try and delete the songs.
     */
    private void deleteFiles(DialogInterface dialog, int id) {
        // The dialog is dismissed before the task starts, so a failure to start still closes it
        // and is only printed to the stack trace.
        dismiss();
        try {
            DeleteSongsTask deleteSongsTask = new DeleteSongsTask(getActivity());
            deleteSongsTask.setListener(callback);
            deleteSongsTask.execute(files);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setCallback(SongDeletionListener callback) {
        this.callback = callback;
    }

    public void setFiles(ArrayList<Song> files) {
        this.files = files;
    }
}

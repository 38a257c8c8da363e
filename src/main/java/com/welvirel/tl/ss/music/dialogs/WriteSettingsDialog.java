/*
 * Shows a message under the set-ringtone title and, on OK, opens the system write-settings screen
 * for this package; Cancel only closes. Both handlers close through the fragment's dismiss().
 */
package com.welvirel.tl.ss.music.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.ssms.slc.oneui3.R;

public class WriteSettingsDialog extends DialogFragment {

    /**
     * @return a dialog with a message and 2 buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_ringtone);
        builder.setMessage(R.string.write_settings_desc);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> openWriteSettings(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
        return builder.create();
    }

    /**
     * Close the dialog.
     */
    private void dismissDialog(DialogInterface dialog, int id) {
        dismiss();
    }

    /**
     * Open the system write settings screen for this app and close the dialog.
     */
    private void openWriteSettings(DialogInterface dialog, int id) {
        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package: URI points the settings screen at this app instead of the full list of
        // apps.
        permissionIntent.setData(Uri.parse("package:"+ getActivity().getPackageName()));
        // Started without a result, so whether access was granted is never reported back to this
        // dialog.
        getActivity().startActivity(permissionIntent);
        dismiss();
    }
}

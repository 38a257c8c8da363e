/*
 * Shows a permission explanation built from a seven-line layout and, on Yes, launches the system
 * document-tree picker with request code 29; on No it closes and, if the tag editor hosts it,
 * finishes that screen. The constructor used decides who gets the picker result. A fragment wins,
 * then the activity passed in, then the activity hosting the dialog. Both button handlers dismiss
 * the dialog themselves, and whoever receives the result must match request code 29 in its
 * onActivityResult.
 */
package com.welvirel.tl.ss.music.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.tagEditor.Id3TagEditorActivity;
import com.ssms.slc.oneui3.R;

/**
 * The framework re-creates this fragment (after a rotation or a process restore) through the
 * no-argument constructor, which leaves activity and fragment null.
 */
@SuppressLint("ValidFragment")
public class GrantPermissionDialog extends DialogFragment {

    public GrantPermissionDialog() {
    }

    /**
     * Routes the picker result to this activity; fragment stays null.
     */
    public GrantPermissionDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Routes the picker result to this fragment's onActivityResult, so the fragment branch of
     * openDocumentTree is taken.
     */
    public GrantPermissionDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Set only by the activity constructor.
     */
    private android.app.Activity activity;

    /**
     * Set only by the fragment constructor; when non-null it overrides any activity.
     */
    private Fragment fragment;

    private void openDocumentTree(DialogInterface dialog, int which){
        // The picker lets the user choose a directory, and its result carries request code 29 back
        // to the component chosen below.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The fragment takes priority so the result goes to the fragment that showed the dialog;
        // otherwise the activity receives it (the dialog's own activity once it was re-created).
        if (fragment == null) {
            (activity != null ? activity : getActivity()).startActivityForResult(intent, 29);

        } else {
            fragment.startActivityForResult(intent,29);
        }
        dialog.dismiss();
        return;
    }

    private void dismissAndExit(DialogInterface dialog, int which){
        dialog.dismiss();
        // Declining also closes the tag editor screen when it hosts the dialog; any other host
        // stays open.
        if (getActivity() instanceof Id3TagEditorActivity) {
            getActivity().finish();
            return;
        }
        return;
    }

    /**
     * @return a dialog with the permission explanation view and 2 buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        // Inflated with a null parent, so the view is attached only when setView hands it to the
        // builder.
        @SuppressLint("RestrictedApi") View permissionRequestDailog = getActivity().getLayoutInflater().inflate(R.layout.ask_for_permission_dailog,null);
        final TextView textViewLine1 = permissionRequestDailog.findViewById(R.id.text_line_number_1);
        final TextView textViewLine2 = permissionRequestDailog.findViewById(R.id.text_line_number_2);
        final TextView textViewLine3 = permissionRequestDailog.findViewById(R.id.text_line_number_3);
        final TextView textViewLine4 = permissionRequestDailog.findViewById(R.id.text_line_number_4);
        final TextView textViewLine5 = permissionRequestDailog.findViewById(R.id.text_line_number_5);
        final TextView textViewLine6 = permissionRequestDailog.findViewById(R.id.text_line_number_6);
        final TextView textViewLine7 = permissionRequestDailog.findViewById(R.id.text_line_number_7);
        textViewLine1.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        textViewLine2.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Bold-Font"));
        textViewLine3.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        textViewLine4.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        textViewLine5.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));
        textViewLine6.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Bold-Font"));
        textViewLine7.setTypeface(FontUtils.getTypeface(getActivity().getApplicationContext(), "Futura-Condensed-Font"));

        builder.setView(permissionRequestDailog);
        builder.setTitle(R.string.grant_permission);
        // No maps to dismissAndExit and Yes to openDocumentTree.
        builder.setNegativeButton(R.string.no, (dialog, which) -> dismissAndExit(dialog, which));
        builder.setPositiveButton(R.string.yes, (dialog,which) -> openDocumentTree(dialog, which));
        return builder.create();
    }

}

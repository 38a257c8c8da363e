package com.welvirel.tl.ss.music.songCutter.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;

import com.ssms.slc.oneui3.R;

/**
 * Asked after a ringtone is saved: make it the default ringtone, give it to a contact, or do
 * nothing. The id of the clicked button goes back in response.arg1.
 */
public class SaveActionDialog extends Dialog {

    private final Message response;

    public SaveActionDialog(Context context, Message response) {
        super(context);
        this.response = response;
        setContentView(R.layout.save_action_dialog);
        setTitle(R.string.alert_title_success);
        findViewById(R.id.button_make_default).setOnClickListener(this::closeAndSendResult);
        findViewById(R.id.button_choose_contact).setOnClickListener(this::closeAndSendResult);
        findViewById(R.id.button_do_nothing).setOnClickListener(this::closeAndSendResult);
    }

    private void closeAndSendResult(View clicked) {
        // The caller tells the three buttons apart only by this id.
        response.arg1 = clicked.getId();
        // The message is sent before dismissing, so the choice is delivered even though the dialog
        // closes.
        response.sendToTarget();
        dismiss();
    }
}

package com.welvirel.tl.ss.music.DialogWelvirel;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;

/**
 * Panel for feedback text with a log option; the checkbox is not read here.
 */
public class FeedbackView extends RelativeLayout {

    public FeedbackView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.feedback, this);
    }

    public String getContent() {
        TextView feedbackContent = findViewById(R.id.feedback_content);

        // A missing text value is returned as an empty string, never null.
        return feedbackContent.getText() == null ? "" : feedbackContent.getText().toString();
    }
}

/*
 * Builds an AlertDialog holding a five-star RatingBar plus Later and Never buttons, configured
 * through Builder. A user's rating goes to onRated, which stores SHOW_NEVER, opens the store page
 * or thanks the user depending on the threshold, tells the listener and closes the dialog. Nothing
 * in this class reads SHOW_NEVER back; showing or skipping the dialog is up to the caller.
 */
package com.welvirel.tl.ss.music.DialogWelvirel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;

/**
 * Asks the user to rate the app with stars. A rating at or above the threshold opens the store
 * page; a lower one thanks the user. Rating, or "Never", stops the app asking again (SHOW_NEVER).
 */
public class RateDialog {
    /**
     * Kept after construction because onRated reads its context, threshold and listener.
     */
    private final Builder builder;
    private final AlertDialog dialog;

    private RateDialog(Builder builder) {
        this.builder = builder;
        final Context context = builder.context;
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        // Whole-star steps only.
        ratingBar.setStepSize(1f);
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // Only touches by the user count, not ratings set in code.
            if (fromUser) {
                onRated(rating);
            }
        });
        // Wrapped: at the dialog's full width the bar would draw more stars than it has.
        FrameLayout holder = new FrameLayout(context);
        // Centred at its own width inside the holder.
        holder.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setView(holder)
                .setNegativeButton(R.string.rate_later, (d, which) -> d.dismiss())
                .setNeutralButton(R.string.rate_never, (d, which) -> {
                    // Never stores the same flag that rating does, as the string "true".
                    SettingsStore.putString(context, "SHOW_NEVER", "true");
                    d.dismiss();
                })
                .setCancelable(builder.cancelable)
                .create();
    }

    private void onRated(float rating) {
        Context context = builder.context;
        SettingsStore.putString(context, "SHOW_NEVER", "true");
        // With the default threshold 3, a rating of 3 opens the store and 2 only thanks the user.
        boolean thresholdCleared = rating >= builder.threshold;
        if (thresholdCleared) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            // NEW_TASK lets the store open even when the builder's context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.rate_no_store, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.rate_thanks, Toast.LENGTH_SHORT).show();
        }
        if (builder.listener != null) {
            // Called after the store or toast step, whichever branch ran.
            builder.listener.onRatingSelected(rating, thresholdCleared);
        }
        // The dialog closes after any rating, so a user rates once per showing.
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Context context;
        /**
         * Stars needed to open the store.
         */
        private float threshold = 3f;
        private RateDialogListener listener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder setListener(RateDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * cancelable is read here, but threshold and listener are read at rating time, so later
         * changes to those still take effect.
         */
        public RateDialog build() {
            return new RateDialog(this);
        }

        /** Told of each rating given. */
        public interface RateDialogListener {
            /**
             * A default no-op, so an implementation may leave it out.
             */
            default void onRatingSelected(float rating, boolean thresholdCleared) {
            }
        }
    }
}

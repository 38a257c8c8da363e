/*
 * Turns headset and media-button key presses into calls on the application's playback handler.
 * Only key-down events count. A press that comes within 500 ms of the last recorded one skips to
 * the next track instead of doing its key's own action.
 */
package com.welvirel.tl.ss.music.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.welvirel.tl.ss.music.Common;

import java.util.Objects;

public class HeadsetNotificationBroadcast extends BroadcastReceiver {

    /**
     * Static, because the system makes a new receiver instance for each broadcast.
     */
    private static long lastClickTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null)
            return;

        Common app = (Common) context.getApplicationContext();

        // The action, the extras and the key event are each required; a missing one throws
        // NullPointerException here, before the try block.
        if (Objects.requireNonNull(intent.getAction()).equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = (KeyEvent) Objects.requireNonNull(intent.getExtras()).get(Intent.EXTRA_KEY_EVENT);
            // Ignoring the key-up half means each physical press acts once.
            if (Objects.requireNonNull(keyEvent).getAction() != KeyEvent.ACTION_DOWN)
                return;

            try {
                // A second press within 500 ms skips to the next track
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 500L) {
                    app.getPlaybackHandler().skipNext();
                } else {
                    // Only a press handled normally records its time. Presses at 0, 300 and 600 ms
                    // give the key's action, then a skip, then the key's action again, since 600
                    // minus 0 is not under 500.
                    lastClickTime = SystemClock.elapsedRealtime();
                    // Key codes with no case do nothing, but they still recorded the time above.
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            app.getPlaybackHandler().restart();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            app.getPlaybackHandler().pause();
                            break;
                        // The headset hook button, a headset's only button, toggles play and pause.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            app.getPlaybackHandler().play();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            app.getPlaybackHandler().pause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            app.getPlaybackHandler().skipNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            app.getPlaybackHandler().skipPrevious();
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

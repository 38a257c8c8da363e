/*
 * Carries out playback commands sent as broadcasts, using the same action strings the queue
 * widget's buttons send. An INDEX extra wins over any action and jumps to that queue position.
 * Otherwise the action, compared ignoring case, picks next, play-pause toggle, previous or
 * stopping the music service.
 */
package com.welvirel.tl.ss.music.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvirel.tl.ss.music.Common;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private Common app;

    @Override
    public void onReceive(Context context, Intent intent) {
        app = (Common) context.getApplicationContext();

        // An INDEX-bearing broadcast is dropped when the application is not ready, and its action
        // is never consulted.
        if (intent.hasExtra("INDEX")) {
            if (app.isReady())
                app.getMusicService().playAt(intent.getExtras().getInt("INDEX"));
        } else {
            // A broadcast with neither INDEX nor an action throws on the first comparison and ends
            // in the catch, as does any failure in the service calls.
            try {
                String action = intent.getAction();

                if (action.equalsIgnoreCase("com.welvirel.tl.audioplayer.edgemusic.action.NEXT")) {
                    app.getMusicService().next();
                } else if (action.equalsIgnoreCase("com.welvirel.tl.audioplayer.edgemusic.action.PAUSE")) {
                    app.getMusicService().togglePlayPause();
                } else if (action.equalsIgnoreCase("com.welvirel.tl.audioplayer.edgemusic.action.PREVIOUS")) {
                    app.getMusicService().playPrevious();
                } else if (action.equalsIgnoreCase("com.welvirel.tl.audioplayer.edgemusic.action.STOP")) {
                    app.getMusicService().stopSelf();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }
}

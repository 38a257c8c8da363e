/*
 * Draws the home-screen queue widget from the application's music service state and wires its
 * buttons to broadcasts. Every broadcast the provider gets goes through onReceive. For the
 * widget's own play action, onReceive first runs play(); in every case it then stores the
 * application object and the ids of all this provider's widgets in fields and calls onUpdate.
 * onUpdate reads those fields, so it depends on onReceive having run first. For each widget it
 * sets art, text, button intents and a remote list adapter, then pushes the views, but only while
 * the application reports it is ready.
 */
package com.welvirel.tl.ss.music.appWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.welvirel.tl.ss.main.now.NowActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.services.QueueWidgetService;
import com.ssms.slc.oneui3.R;

public class QueueWidgetProvider extends AppWidgetProvider {
    /**
     * Replaced on every broadcast with the ids of all widgets of this provider, not just those the
     * broadcast names.
     */
    private int[] appWidgetIds;
    /**
     * Set in onReceive before onUpdate is called; onUpdate reached with it still unset would throw
     * NullPointerException.
     */
    private Common app;

    /**
     * Does not call the superclass, so the standard widget dispatch is replaced: any broadcast,
     * whatever its action, leads to a full onUpdate pass.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // A tap on the widget's play button arrives here with this action, and play() runs before
        // the redraw that follows.
        if ("use_custom_class".equals(intent.getAction())) {
            try {
                app = (Common) context.getApplicationContext();
                app.getPlaybackHandler().play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        app = (Common) context.getApplicationContext();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), QueueWidgetProvider.class.getName()));

        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.queue_widget_layout);

            // When the application is not ready, no views are built or pushed, and each widget
            // keeps what it last showed.
            if (app.isReady()) {

                // Falls back to the launcher icon when the service has no album art.
                if (app.getMusicService().getAlbumArt() != null) {
                    remoteViews.setImageViewBitmap(R.id.widget_album_art, app.getMusicService().getAlbumArt());
                } else {
                    remoteViews.setImageViewResource(R.id.widget_album_art, R.mipmap.ic_launcher);
                }
                remoteViews.setTextViewText(R.id.songName5, app.getMusicService().getCurrentSong().title);
                remoteViews.setTextViewText(R.id.artistName, app.getMusicService().getCurrentSong().artist);

                final Intent pauseButton = new Intent();
                pauseButton.setAction("com.welvirel.tl.audioplayer.edgemusic.action.PAUSE");
                pauseButton.putExtra("isfromSmallWidget", true);
                // Request code 0 is shared by all the button broadcasts; their PendingIntents
                // still stay distinct because each carries its own action.
                final PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, pauseButton, 0);
                remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_play, pausePendingIntent);
                // Set on the same play view after the pause broadcast, so this intent is the one a
                // tap sends; it returns to this provider, whose onReceive calls play().
                Intent intentPlay = new Intent(context, QueueWidgetProvider.class);
                intentPlay.setAction("use_custom_class");
                PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(context, 0, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_play, pendingIntentPlay);

                final Intent previousButton = new Intent();
                previousButton.setAction("com.welvirel.tl.audioplayer.edgemusic.action.PREVIOUS");
                final PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, previousButton, 0);
                remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_previous, previousPendingIntent);

                final Intent nextButton = new Intent();
                nextButton.setAction("com.welvirel.tl.audioplayer.edgemusic.action.NEXT");
                final PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, nextButton, 0);
                remoteViews.setOnClickPendingIntent(R.id.notification_expanded_base_next, nextPendingIntent);

                final Intent showPlayer = new Intent(context, NowActivity.class);
                showPlayer.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
                final PendingIntent showPlayPendingIntent = PendingIntent.getActivity(context, 0, showPlayer, 0);
                remoteViews.setOnClickPendingIntent(R.id.widget_album_art, showPlayPendingIntent);

                // The icon shows pause while the media player is playing and play otherwise.
                if (app.isReady() && app.getMusicService().getMediaPlayer().isPlaying()) {
                    remoteViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.btn_playback_pause_light);
                } else {
                    remoteViews.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.btn_playback_play_light);
                }

                Intent stopIntent = new Intent();
                stopIntent.setAction("com.welvirel.tl.audioplayer.edgemusic.action.STOP");
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(app.getApplicationContext(), 0, stopIntent, 0);
                // List rows can only attach fill-in intents, and each is merged into this STOP
                // broadcast template when its row is tapped.
                remoteViews.setPendingIntentTemplate(R.id.listview, stopPendingIntent);

                // The ids stored by onReceive are used here, not the parameter
                Intent adapterIntent = new Intent(app.getApplicationContext(), QueueWidgetService.class);
                // onReceive passes this same array as the parameter, so index i picks the same
                // widget in both.
                adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetIds[i]);
                // Intent equality ignores extras, so the intent's own URI becomes its data to make
                // the adapter intent differ per widget id; without it, widgets could share one
                // adapter.
                adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
                Common.getAppContext().sendBroadcast(adapterIntent);
                remoteViews.setRemoteAdapter(R.id.listview, adapterIntent);

                // Asks the list of every stored widget, not only widgetId, to reload its data,
                // once per loop pass.
                appWidgetManager.notifyAppWidgetViewDataChanged(this.appWidgetIds, R.id.listview);

                // A failed update is dropped so the remaining widgets still get theirs.
                try {
                    appWidgetManager.updateAppWidget(widgetId, remoteViews);
                } catch (Exception e) {
                    // ignored exception
                }
            }
        }
    }
}

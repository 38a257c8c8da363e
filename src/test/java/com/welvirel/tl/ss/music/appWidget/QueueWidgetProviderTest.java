/*
 * Checks the home-screen queue widget from both of its sides. Widget id 7 is bound to
 * QueueWidgetProvider. Then three songs are played through the app's playback handler, and
 * MusicService is built from the start request that handler sent. The test reads the widget's
 * title and artist, and the rows from QueueWidgetService's factory. It then clicks the widget's
 * next button and expects both the service and the redrawn widget to show the second song.
 */
package com.welvirel.tl.ss.music.appWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.services.QueueWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QueueWidgetProviderTest {

    @Test
    public void widgetShowsThePlayingSongAndTheQueueAndItsNextButtonSkips() {
        Common app = (Common) RuntimeEnvironment.getApplication();
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            String path = "/music/w" + i + ".mp3";
            // ShadowMediaPlayer only accepts data sources registered beforehand; this one lasts 10
            // s and is ready with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
            songs.add(new Song(i, "Song " + i, "Album", 1, "Artist " + i, 1, path, i, 10000));
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The id is bound before playback starts, so the provider's updates have a widget to fill.
        widgets.bindAppWidgetId(7, new ComponentName(app, QueueWidgetProvider.class));

        app.getPlaybackHandler().playFrom(songs, 0);
        // Robolectric records service starts without running them, so the service is built from
        // that recorded intent and given its start command here.
        MusicService service = Robolectric.buildService(MusicService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        // getViewFor inflates the latest RemoteViews sent for id 7.
        View widget = widgets.getViewFor(7);
        assertEquals("Song 1", ((TextView) widget.findViewById(R.id.songName5)).getText().toString());
        assertEquals("Artist 1", ((TextView) widget.findViewById(R.id.artistName)).getText().toString());

        RemoteViewsService.RemoteViewsFactory queue = Robolectric.setupService(QueueWidgetService.class)
                .onGetViewFactory(new Intent());
        // The factory is asked to load before it is counted, as a widget host would do.
        queue.onDataSetChanged();
        assertEquals(3, queue.getCount());
        // Row 2 is the third song; apply inflates that row's RemoteViews under a throwaway parent.
        View row = queue.getViewAt(2).apply(app, new FrameLayout(app));
        assertEquals("Song 3", ((TextView) row.findViewById(R.id.queue_widget_title)).getText().toString());

        // The click fires the pending intent set on the button.
        widget.findViewById(R.id.notification_expanded_base_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song 2", service.getCurrentSong().title);
        // The view is fetched again because the service's skip pushed new RemoteViews.
        assertEquals("Song 2", ((TextView) widgets.getViewFor(7).findViewById(R.id.songName5)).getText().toString());
    }
}

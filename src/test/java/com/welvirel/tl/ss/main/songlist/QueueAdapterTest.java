/*
 * Tests how QueueAdapter's move, dismiss and tap edits change the playback queue. The first two
 * tests edit the live MusicService queue; the third edits the queue saved in the music database
 * when no service is playing. shown puts the adapter in a RecyclerView as the activity's content,
 * and lay gives it a size so its rows are bound.
 */
package com.welvirel.tl.ss.main.songlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.Playing;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class QueueAdapterTest {

    private static String titles(ArrayList<Song> songs) {
        StringBuilder b = new StringBuilder();
        // Index 5 of "Song n" is the digit n, so a queue reads as a string such as "2134"; this
        // works for single-digit numbers only.
        for (Song s : songs) b.append(s.title.charAt(5));
        return b.toString();
    }

    private RecyclerView shown(Activity activity, QueueAdapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // The list must be laid out before any child count or view holder lookup is possible.
        lay(list);
        return list;
    }

    @Test
    public void queueRowsMoveRemoveAndPlayOnTheServiceQueue() {
        MusicService service = Playing.play(4, 0);
        Activity activity = Robolectric.setupActivity(Activity.class);
        Dialog dialog = new Dialog(activity);
        // The dialog is shown so the test can later check that tapping a row dismisses it.
        dialog.show();
        QueueAdapter adapter = new QueueAdapter(dialog, activity, service.getQueue(), holder -> { });
        RecyclerView list = shown(activity, adapter);
        assertEquals(4, list.getChildCount());

        // dragging the playing song down one row, as ItemTouchHelper reports it
        adapter.onItemMove(0, 1);
        // 1234 becomes 2134, and the stored position moves from 0 to 1 along with the playing
        // song.
        assertEquals("2134", titles(service.getQueue()));
        assertEquals(1, service.getQueuePosition());
        assertEquals("Song 1", service.getCurrentSong().title);

        adapter.onItemDismiss(3);
        // Removing the last row, which is after the playing one, leaves the playing song alone.
        assertEquals("213", titles(service.getQueue()));
        // a row before the playing one: the position follows the playing song
        adapter.onItemDismiss(0);
        // 213 becomes 13, so the playing Song 1 now sits at index 0.
        assertEquals("13", titles(service.getQueue()));
        assertEquals("Song 1", service.getCurrentSong().title);

        // the playing row itself: playback pauses on a valid song
        adapter.onItemDismiss(0);
        assertEquals("3", titles(service.getQueue()));
        assertEquals("Song 3", service.getCurrentSong().title);
        // Only Song 3 is left; it becomes current but is paused.
        assertFalse(service.isPlaying());

        lay(list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Playing.idle(0);
        assertEquals("Song 3", service.getCurrentSong().title);
        // Tapping the row starts that song and closes the dialog passed to the adapter.
        assertTrue(service.isPlaying());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aDragThatJumpsRowsAcrossThePlayingSongMovesTheRowAndKeepsThePlayingSong() {
        MusicService service = Playing.play(5, 2);
        Activity activity = Robolectric.setupActivity(Activity.class);
        QueueAdapter adapter = new QueueAdapter(new Dialog(activity), activity, service.getQueue(), holder -> { });
        adapter.onItemMove(4, 0);
        // 12345 with Song 3 playing: row 4 jumps to the top, giving 51234. The current song stays
        // Song 3, now at index 3.
        assertEquals("51234", titles(service.getQueue()));
        assertEquals("Song 3", service.getCurrentSong().title);
    }

    @Test
    public void withoutTheServiceTheShownSavedQueueIsEditedAndSaved() {
        Common app = (Common) RuntimeEnvironment.getApplication();
        app.getMusicDatabase().saveQueue(Playing.songs(3));
        Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
        Activity activity = Robolectric.setupActivity(Activity.class);
        ArrayList<Song> saved = app.getMusicDatabase().getQueue();
        QueueAdapter adapter = new QueueAdapter(new Dialog(activity), activity, saved, holder -> { });
        RecyclerView list = shown(activity, adapter);

        // 123 becomes 132; the dismiss below then leaves 32.
        adapter.onItemMove(1, 2);
        adapter.onItemDismiss(0);
        lay(list);
        assertEquals("32", titles(saved));
        // Both the list handed to the adapter and the database copy reflect the edits.
        assertEquals("32", titles(app.getMusicDatabase().getQueue()));
        // Only two child views remain after the new layout.
        assertEquals(2, list.getChildCount());
    }

    private static void lay(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }
}

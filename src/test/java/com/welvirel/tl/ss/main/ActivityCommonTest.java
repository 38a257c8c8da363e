/*
 * Opens ActivityCommon with extras that pick its source: CALL_FROM_CLASS names the calling screen
 * and ADAPTER_VALUE names the item, a playlist id, an artist id, or a negative id for a built-in
 * playlist. Each test starts from a fresh DetailRun with the four songs, then the private open
 * builds the intent and DetailRun.open creates the screen and waits for loading. songsOf reads row
 * titles from row 1 onward, because row 0 is not a song; in the playlist case it holds the
 * play-all control.
 */
package com.welvirel.tl.ss.main;

import static com.welvirel.stubs.DetailRun.assertTitles;
import static com.welvirel.stubs.DetailRun.row;
import static com.welvirel.stubs.DetailRun.texts;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.DetailRun;
import com.welvirel.tl.ss.main.loader.SongLoadTask;
import com.welvirel.tl.ss.main.songlist.SongListAdapter;
import com.welvirel.tl.ss.music.artist.ArtistAdapter;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The list screen reached from the tabs: a playlist, an artist and the built-in playlists list
 * their own songs.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCommonTest {

    /**
     * JUnit makes a new instance for every test, so each test gets its own library and database
     * state.
     */
    private final DetailRun run = new DetailRun();

    private ActivityCommon open(String callFrom, String value) {
        Intent intent = new Intent(run.app, ActivityCommon.class).putExtra("TITLE_FRAGMENT", "List")
                .putExtra("CALL_FROM_CLASS", callFrom).putExtra("ADAPTER_VALUE", value);
        return DetailRun.open(ActivityCommon.class, intent);
    }

    private String songsOf(String callFrom, String value) {
        return texts(open(callFrom, value).findViewById(R.id.recyclerView), 1, R.id.listViewTitleText);
    }

    @Test
    public void playlistListsItsSongsAndPlayAllPlaysThem() {
        // The playlist stores Charlie and then Bravo, but the screen is expected to list
        // "Bravo,Charlie".
        long id = run.library.playlist("Mine", 4, 1);
        RecyclerView songs = open(PlaylistFragment.class.getSimpleName(), String.valueOf(id)).findViewById(R.id.recyclerView);
        assertEquals("Bravo,Charlie", texts(songs, 1, R.id.listViewTitleText));
        // Play-all sits in header row 0, and clicking it makes the app ask for MusicService;
        // run.service() starts that service so its queue can be read.
        row(songs, 0).findViewById(R.id.song_playall).performClick();
        assertTitles("Bravo,Charlie", run.service().getQueue());
    }

    @Test
    public void artistListsItsSongsAndAlbums() {
        // "100" is Ann's artist id in TestLibrary, and the pager's first two pages hold her songs
        // and her albums.
        ViewPager pages = open(ArtistAdapter.callFromClass, "100").findViewById(R.id.artist_vp);
        RecyclerView songs = ((ViewGroup) pages.getChildAt(0)).findViewById(R.id.recyclerViewArtist);
        RecyclerView albums = ((ViewGroup) pages.getChildAt(1)).findViewById(R.id.recyclerViewArtist);
        // The songs list skips a leading row, while the album grid is read from row 0.
        assertEquals("Alpha,Bravo", texts(songs, 1, R.id.name_item));
        assertEquals("Stones", texts(albums, 0, R.id.gridViewTitleText));
    }

    @Test
    public void builtInPlaylistsListRecentlyAddedTopAndRecentlyPlayed() {
        // After these calls Alpha (song 2) has two plays, Delta (song 3) has one, and Charlie
        // (song 4) is the only recently played song.
        run.app.getMusicDatabase().countPlay(3);
        run.app.getMusicDatabase().countPlay(2);
        run.app.getMusicDatabase().countPlay(2);
        run.app.getMusicDatabase().addRecentlyPlayed(4);
        long now = System.currentTimeMillis() / 1000;
        // DATE_ADDED is in seconds, so song 1 was added thirty days ago and songs 2 to 4 within
        // the last 100 seconds.
        long[] added = {now - 30 * 86400, now - 100, now - 50, now - 10};
        for (int i = 0; i < 4; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATE_ADDED, added[i]);
            run.library.resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_id=?",
                    new String[]{String.valueOf(i + 1)});
        }
        String playlists = PlaylistFragment.class.getSimpleName();
        // For -1, newest first: Charlie (10 s), Delta (50 s), Alpha (100 s), with Bravo left out
        // at thirty days old. For -3 the order is by play count, so Alpha (2) comes before Delta
        // (1), and -4 gives the recently played Charlie.
        assertEquals("Charlie,Delta,Alpha", songsOf(playlists, "-1"));
        assertEquals("Alpha,Delta", songsOf(playlists, "-3"));
        assertEquals("Charlie", songsOf(playlists, "-4"));
        // the artist screen's loader lists a built-in playlist too
        SongListAdapter loaded = new SongListAdapter(run.app);
        new SongLoadTask(loaded, "PLAYLISTS", "-3").execute();
        // settle returns when the count reaches 3 or after its rounds run out; the assertion below
        // then catches a load that never finished.
        DetailRun.settle(() -> loaded.getItemCount() == 3);
        assertEquals(3, loaded.getItemCount());
    }
}

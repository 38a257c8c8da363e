/*
 * Sets up data that each main tab shows, builds the media library and opens the main activity. For
 * each table row, the test switches the pager to a tab, lays out that tab's list and taps a row.
 * It then takes the intent the tap started, creates that screen itself and compares the titles
 * listed from row 1 on. Because the rows run in sequence, each tap reads the next started activity
 * after the previous one was consumed.
 */
package com.welvirel.tl.ss.main;

import static com.welvirel.stubs.DetailRun.row;
import static com.welvirel.stubs.DetailRun.settle;
import static com.welvirel.stubs.DetailRun.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.ssms.slc.oneui3.R;
import com.welvirel.music.album.AlbumActivity;
import com.welvirel.stubs.DetailRun;
import com.welvirel.tl.ss.main.favorite.LibraryItem;
import com.welvirel.tl.ss.music.launcherActivity.LauncherPagerAdapter;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.listeners.ProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Taps on the main screen's tabs open the detail screens, which list that item's songs. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensFromMainTest {

    private final DetailRun run = new DetailRun();

    @Test
    public void eachTabsItemOpensItsOwnSongs() {
        // Road holds Bravo and Delta, which the fourth tap expects.
        run.library.playlist("Road", 1, 3);
        // One play of Delta puts it in the built-in playlist opened from the default_playlist row.
        run.app.getMusicDatabase().countPlay(3);
        run.app.getMusicDatabase().addFavorite(MediaLibrary.getSongs("SONGS", "").get(3));
        // Album id "10" matches Stones in TestLibrary, so the second favourites cell opens a
        // screen listing Alpha and Bravo.
        run.app.getMusicDatabase().toggleFavoriteItem(new LibraryItem("Stones", "AlbumActivity", "10", null, "2 tracks", "Ann", "Album"));
        MediaLibrary.buildLibrary(run.app, new ProgressListener() {
            public void onProgressChanged(int progress) {
            }

            public void onMaxChanged(int max) {
            }
        });
        SSmusicActivity main = DetailRun.open(SSmusicActivity.class, new Intent(run.app, SSmusicActivity.class));
        ViewPager pages = main.findViewById(R.id.main_all_viewpager);
        // tab, list, row tapped, screen opened, its list, the row text, the songs shown
        Object[][] taps = {
                {0, R.id.fav_recycle, 0, R.id.recyclerView, R.id.listViewTitleText, "Delta"},
                {0, R.id.fav_recycle, 1, R.id.recyclerView, R.id.name_item, "Alpha,Bravo"},
                {1, R.id.default_playlist, 1, R.id.recyclerView, R.id.listViewTitleText, "Delta"},
                {1, R.id.recyclerView, 0, R.id.recyclerView, R.id.listViewTitleText, "Bravo,Delta"},
                {3, R.id.recyclerView, 1, R.id.recyclerView, R.id.name_item, "Charlie,Delta"},
                {4, R.id.recyclerView, 1, R.id.recyclerViewArtist, R.id.name_item, "Alpha,Bravo"},
                {5, R.id.recyclerView, 0, R.id.recyclerView, R.id.listViewTitleText, "Charlie,Delta"},
        };
        // Robolectric records started activities without launching them, so each tap's intent is
        // fetched and its screen is built here.
        for (Object[] tap : taps) {
            pages.setCurrentItem((int) tap[0]);
            settle(() -> false);
            // The fragment comes from the adapter after settle, when the selected page's view
            // exists.
            RecyclerView list = ((LauncherPagerAdapter) pages.getAdapter()).getFragment((int) tap[0]).getView().findViewById((int) tap[1]);
            row(list, (int) tap[2]).performClick();
            Intent opened = shadowOf(run.app).getNextStartedActivity();
            // Only AlbumActivity is told apart by class name; every other intent is opened as
            // ActivityCommon.
            Class<? extends Activity> screenClass = opened.getComponent().getClassName().equals(AlbumActivity.class.getName())
                    ? AlbumActivity.class : ActivityCommon.class;
            Activity screen = DetailRun.open(screenClass, opened);
            assertEquals((String) tap[5], texts(screen.findViewById((int) tap[3]), 1, (int) tap[4]));
        }
    }
}

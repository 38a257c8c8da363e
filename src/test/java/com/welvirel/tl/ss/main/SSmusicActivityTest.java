/*
 * Checks the main screen: the tab strip and pager moving together, item counts per tab, edit mode
 * with its bottom actions, the menu's entries, and a saved tab order. setUp creates the four-song
 * library, the Road playlist, the Picasso provider, the built library and a favourite album before
 * the activity, so its first load sees them. idle alternates real sleeps with advancing the main
 * looper, so background work posting back to the main thread gets processed.
 */
package com.welvirel.tl.ss.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.discretescrollview.DiscreteScrollView;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.main.favorite.LibraryItem;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.launcherActivity.LauncherPagerAdapter;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.listeners.ProgressListener;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SSmusicActivityTest {
    /**
     * setUp assigns all three fields before every test.
     */
    private TestLibrary library;
    private SSmusicActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        // TestLibrary must come first: it registers the media provider and initialises
        // Preferences, which buildLibrary and the activity then rely on.
        library = new TestLibrary().withFourSongs();
        library.playlist("Road", 1, 3);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ssms.slc.oneui3.com.squareup.picasso");
        MediaLibrary.buildLibrary(library.context, new ProgressListener() {
            public void onProgressChanged(int progress) {
            }

            public void onMaxChanged(int max) {
            }
        });
        // This favourite album is the second cell of the favourites tab, giving that list its
        // count of 2.
        MusicDatabase.getInstance(library.context).toggleFavoriteItem(
                new LibraryItem("Stones", "AlbumActivity", "10", null, "2 tracks", "Ann", "Album"));
        activity = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        pager = activity.findViewById(R.id.main_all_viewpager);
        idle();
    }

    /**
     * Ten rounds of 20 ms real sleep and 200 ms of looper time, about 0.2 s real and 2 s
     * simulated.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * A down and an up 10 ms apart at (1,1), for views that act on touch rather than click; it
     * does not idle, so callers call idle after it.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * The page's fragment must already have a view, so callers select the page and idle first.
     */
    private int items(int page, int listId) {
        View root = ((LauncherPagerAdapter) pager.getAdapter()).getFragment(page).getView();
        return ((RecyclerView) root.findViewById(listId)).getAdapter().getItemCount();
    }

    /**
     * Page 2 is the songs page, which is current when the activity starts.
     */
    private RecyclerView songList() {
        return ((LauncherPagerAdapter) pager.getAdapter()).getFragment(2).getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void tabStripAndPagesSwitchTogetherAndEachTabListsItsItems() throws Exception {
        DiscreteScrollView strip = activity.findViewById(R.id.main_tab_trip);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(5, items(2, R.id.recyclerView));          // header and four songs
        // a tap on the next tab moves the pages and the strip
        View albumsTab = strip.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.container1);
        // The tap goes to the container of strip item 3, and both the pager and the strip must
        // follow.
        tap(albumsTab);
        idle();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, strip.getCurrentItem());
        assertEquals(3, items(3, R.id.recyclerView));          // header, Stones, Blue
        // favourites cell and Stones; 4 built-in playlists and Road; header, Ann, Bob;
        // Rock, Jazz; up row, Jazz, Rock
        int[][] lists = {{0, R.id.fav_recycle, 2}, {1, R.id.default_playlist, 4}, {1, R.id.recyclerView, 1},
                {4, R.id.recyclerView, 3}, {5, R.id.recyclerView, 2}, {6, R.id.recyclerView, 3}};
        // Each entry holds a page, a list id and the expected count; setting the pager directly
        // must also move the strip.
        for (int[] list : lists) {
            pager.setCurrentItem(list[0]);
            idle();
            assertEquals(list[0], strip.getCurrentItem());
            assertEquals(list[2], items(list[0], list[1]));
        }
        // Page 7 is the settings page, whose equalizer row must be visible.
        pager.setCurrentItem(7);
        idle();
        assertEquals(7, strip.getCurrentItem());
        View settings = ((LauncherPagerAdapter) pager.getAdapter()).getFragment(7).getView();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.eq_layout).getVisibility());
    }

    @Test
    public void theStripReportingItsItemWithoutATouchStaysOnTheSavedPage() throws Exception {
        DiscreteScrollView strip = activity.findViewById(R.id.main_tab_trip);
        // as the tab strip reports its current item on first layout
        activity.onCurrentItemChanged(null, 2);
        idle();
        assertEquals(2, strip.getCurrentItem());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aTitledTabsHolderReusedForTheFirstTabShowsItsIconAlone() {
        // Binding position 1 and then 0 on the same holder checks that position 0 shows only the
        // item_12 icon with an empty title, keeping nothing from the earlier bind.
        RecyclerView.ViewHolder holder = activity.tabAdapter.onCreateViewHolder(activity.findViewById(R.id.main_tab_trip), 1);
        activity.tabAdapter.onBindViewHolder(holder, 1);
        activity.tabAdapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.item_12).getVisibility());
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.title_tab)).getText().toString());
    }

    @Test
    public void editModeSelectsCountsSelectsAllAndTheBottomActionsActOnTheSelection() throws Exception {
        TextView title = activity.findViewById(R.id.title_edit);
        // Long-pressing the first song row enters edit mode with 1 selected; clicking the title
        // container then selects all four songs.
        songList().findViewHolderForAdapterPosition(1).itemView.performLongClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_container_edit).getVisibility());
        assertEquals("1", title.getText().toString());
        activity.findViewById(R.id.title_container_edit).performClick();
        idle();
        assertEquals("4", title.getText().toString());

        // Adding opens AddOptionActivity and must also leave edit mode, hiding the title
        // container.
        tap(activity.findViewById(R.id.bot_add));
        idle();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddOptionActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.title_container_edit).getVisibility());

        songList().findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        tap(activity.findViewById(R.id.bot_play));
        idle();
        Intent play = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MusicService.class.getName(), play.getComponent().getClassName());

        // Row 3 is Charlie, the third song after the header in title order, so the delete message
        // names Charlie.mp3.
        songList().findViewHolderForAdapterPosition(3).itemView.performLongClick();
        idle();
        tap(activity.findViewById(R.id.bot_delete));
        idle();
        // one confirmation, naming the selected song's file: the other pages have no selection
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof AlertDialog && dialog.isShowing()).count());
        // The message is the string resource, then "\n \n", the file name, and ".\n".
        assertEquals(activity.getString(R.string.these_files_will_be_deleted_permanently) + "\n \nCharlie.mp3.\n",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void menuOpensEqualizerAndSettingsBuildsFeedbackRatesAndRemoveAdsEndsUnpaid() throws Exception {
        // The menu dialog closes after each choice, so menu_main is clicked again before every
        // entry.
        activity.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_eq).performClick();
        assertEquals(EqualizerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_setting).performClick();
        assertEquals(7, pager.getCurrentItem());

        activity.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_feedback).performClick();
        android.support.v7.app.AlertDialog feedback = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) feedback.findViewById(R.id.feedback_content)).setText("Hello");
        // After the main looper runs, the started intent carries the ACTION_SEND intent in
        // EXTRA_INTENT.
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.feedback_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_rate).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertNotNull(rate.findViewById(android.R.id.content));

        activity.findViewById(R.id.menu_main).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_remove_ads).performClick();
        android.support.v7.app.AlertDialog donate = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Under Robolectric no purchase can go through, so a toast must appear and the
        // "welvirel_prover" setting must not become "true".
        donate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertNotEquals("true", SettingsStore.getString(activity, "welvirel_prover"));
    }

    @Test
    public void anArrangedTabOrderShowsOnTheNextStart() {
        // Slot i gets the title of page (i+1) % 8, which rotates the order left by one, so page
        // 1's title comes first and page 0's comes last.
        String[] titles = new String[8];
        for (int i = 0; i < 8; i++) {
            titles[i] = pager.getAdapter().getPageTitle((i + 1) % 8).toString();
        }
        MediaLibrary.saveTitles(titles);
        // A new activity built after saveTitles must lay out its pages in the saved order.
        SSmusicActivity next = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        ViewPager nextPager = next.findViewById(R.id.main_all_viewpager);
        assertEquals(activity.getString(R.string.title_playlist), nextPager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.favorite), nextPager.getAdapter().getPageTitle(7));
    }
}

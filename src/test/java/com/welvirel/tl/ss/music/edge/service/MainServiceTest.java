/*
 * Robolectric tests that drive the edge panel service through a shared EdgePanel helper. Each test
 * starts the panel or sends it intents and broadcasts, then lets the looper run with idle, deliver
 * or waitFor before checking window counts, view visibility, stored settings and the music
 * service's state. MainService and ServiceViewPager keep their views and layout params in static
 * fields, so the tests read them directly once startPanel returns. A started panel shows three
 * windows, and the lock screen adds a fourth.
 */
package com.welvirel.tl.ss.music.edge.service;

import static com.welvirel.tl.ss.music.edge.service.EdgePanel.idle;
import static com.welvirel.tl.ss.music.edge.service.EdgePanel.swipe;
import static com.welvirel.tl.ss.music.edge.service.EdgePanel.tap;
import static com.welvirel.tl.ss.music.edge.service.EdgePanel.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own
     * EdgePanel.
     */
    private final EdgePanel panel = new EdgePanel();

    @After
    public void tearDown() {
        // Runs after each test, failed ones included, so a panel started by one test is stopped
        // before the next test starts.
        panel.stop();
    }

    @Test
    public void startAddsTheHandleASwipeOpensThePanelAndATapOnTheEmptySideClosesIt() {
        // After start the handle is visible and the panel root is not. The handle is pinned
        // top-end at y = 120, and SERVICE_ON is stored as the string "true", not a boolean.
        panel.startPanel();

        assertEquals(3, panel.windows().size());
        assertTrue(panel.windows().contains(MainService.swipeView));
        assertEquals(View.VISIBLE, MainService.swipeView.getVisibility());
        assertEquals(View.INVISIBLE, MainService.rootView.getVisibility());
        assertEquals(Gravity.TOP | Gravity.END, MainService.edgeParams.gravity);
        assertEquals(120, MainService.edgeParams.y);
        assertEquals("true", SettingsStore.getString(panel.app, "SERVICE_ON"));

        // A swipe over the handle's view swaps the two: the root shows, the handle hides and the
        // mini player page is visible.
        swipe(MainService.swipeServiceView);
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());
        assertEquals(View.INVISIBLE, MainService.swipeView.getVisibility());
        assertEquals(View.VISIBLE, ServiceViewPager.edgeView.getVisibility());

        // the edge page is the pager's page 0, the parent of the mini player's own layout
        ((View) ServiceViewPager.edgeView.getParent().getParent()).performClick();
        // The close is not immediate, so the checks come only after 900 ms of looper time; the
        // closed root is GONE, not INVISIBLE as at start.
        idle(900);
        assertEquals(View.GONE, MainService.rootView.getVisibility());
        assertEquals(View.VISIBLE, MainService.swipeView.getVisibility());
    }

    @Test
    public void aQuickHorizontalSwipeOpensThePanelAndOnlyATapClosesIt() {
        panel.startPanel();
        // both gestures take far less than 100 ms here
        tap(MainService.swipeServiceView);
        // A tap is not enough: the root stays INVISIBLE until the swipe that follows.
        assertEquals(View.INVISIBLE, MainService.rootView.getVisibility());
        swipe(MainService.swipeServiceView);
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());
    }

    @Test
    public void miniPlayerShowsThePlayingSongAndItsButtonsActOnTheMusicService() throws Exception {
        // Song 1 is stored as a favourite before anything plays, so the mini heart starts on
        // no_love_edge and turns to love_edge once the tap below unmarks it.
        MusicDatabase.getInstance(panel.app).addFavorite(new Song(1, "Song 1", "Album", 1, "Artist 1", 1, "", 1, 60000));
        // The returned service is checked directly after each button press, while the panel's text
        // is checked through the mini player's views.
        MusicService music = panel.play(3);
        // started after the song: the mini player shows what the service stored of it
        panel.startPanel();
        MusicEdgeView mini = ServiceViewPager.edgeView;
        assertEquals("Song 1 - Artist 1", mini.songTextView.getText().toString());
        assertEquals(R.drawable.no_love_edge, shadowOf(mini.favoriteButton.getDrawable()).getCreatedFromResId());

        tap(mini.nextButton);
        // Each tap is followed by deliver before the music service is checked, so what the button
        // sent has run first.
        panel.deliver();
        assertEquals("Song 2", music.getCurrentSong().title);
        // The song text updates later than the service's current song, so it is polled rather than
        // asserted at once.
        waitFor(() -> "Song 2 - Artist 2".contentEquals(mini.songTextView.getText()));

        tap(mini.backButton);
        panel.deliver();
        assertEquals("Song 1", music.getCurrentSong().title);

        assertTrue(music.isPlaying());
        tap(mini.playPauseButton);
        panel.deliver();
        assertFalse(music.isPlaying());

        // the heart unmarks the playing song and both pages show it (UPDATE_FAVORITE_UI)
        tap(mini.favoriteButton);
        panel.deliver();
        assertFalse(MusicDatabase.getInstance(panel.app).isFavorite(1));
        assertEquals(R.drawable.love_edge, shadowOf(mini.favoriteButton.getDrawable()).getCreatedFromResId());
        // The full player is reached through the pager inside the panel root, to check that the
        // heart changed on both pages.
        MusicMainView player = ((ServiceViewPager) MainService.rootView.findViewById(R.id.sv_viewpager)).mainPage;
        assertEquals(R.drawable.love, shadowOf(player.favoriteButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void afterRotationThePanelIsItsOwnWindowAndNotInsideTheBackdrop() {
        ServiceController<MainService> service = panel.startPanel();
        View backdrop = MainService.backgroundView;

        // The rotation is simulated by calling onConfigurationChanged directly with a blank
        // Configuration.
        service.get().onConfigurationChanged(new Configuration());
        idle(0);

        // Still three windows after the change, and the root in the window list is a new view that
        // is neither the earlier backdrop nor a FrameLayout, yet still holds the pager.
        assertEquals(3, panel.windows().size());
        assertTrue(panel.windows().contains(MainService.rootView));
        assertNotSame(backdrop, MainService.rootView);
        assertFalse(MainService.rootView instanceof FrameLayout);
        assertTrue(MainService.rootView.findViewById(R.id.sv_viewpager) != null);
    }

    @Test
    public void whenTheScreenTurnsOffTheLockScreenShowsThePlayingSongIfItIsOn() throws Exception {
        MusicDatabase.getInstance(panel.app).addFavorite(new Song(1, "Song 1", "Album", 1, "Artist 1", 1, "", 1, 60000));
        ServiceController<MainService> service = panel.startPanel();
        panel.play(2);

        // With SHOW_ON_LOCK unset, screen-off adds no window; with it set, the second screen-off
        // adds the lock screen as a fourth.
        panel.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(3, panel.windows().size());

        Preferences.getInstance().putBoolean(Preferences.PrefKey.SHOW_ON_LOCK, true);
        panel.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(4, panel.windows().size());
        // lockScreenView is read from the service instance, unlike the static panel views.
        LockScreenView lock = service.get().lockScreenView;
        waitFor(() -> "Song 1".contentEquals(lock.songText.getText()));
        assertEquals("Artist 1", lock.artistText.getText().toString());
        // Song 1 is a favourite here, and the lock screen's heart is expected on favorite_no.
        assertEquals(R.drawable.favorite_no, shadowOf(lock.<ImageView>findViewById(R.id.favorite_lock).getDrawable()).getCreatedFromResId());

        // a swipe that springs back to the lock page also ends idle: the lock stays
        lock.pageListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // Idle ends on the lock page, and a second later the window count is still four.
        idle(1000);
        panel.deliver();
        assertEquals(4, panel.windows().size());

        // a swipe to the empty page ends with the pager idle: that dismisses it
        lock.viewPager.setCurrentItem(0, false);
        // The same idle event on page 0 takes the lock window away, leaving three.
        lock.pageListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        idle(1000);
        panel.deliver();
        assertEquals(3, panel.windows().size());
    }

    @Test
    public void fullPlayerTabsListSongsArtistsAndPlaylistsAndATapOnASongPlaysIt() {
        TestLibrary library = new TestLibrary().withFourSongs();
        // Playlist "Road" and the two hand-made artists give the three tabs 4, 1 and 2 rows to
        // wait for.
        library.playlist("Road", 1, 3);
        ArrayList<Artist> artists = new ArrayList<>();
        artists.add(new Artist(100, "Ann", null, 2, 1));
        artists.add(new Artist(200, "Bob", null, 2, 1));
        MusicDatabase.getInstance(panel.app).setArtists(artists);
        ServiceController<MainService> service = panel.startPanel();
        swipe(MainService.swipeServiceView);
        // Page 1 of the pager is the full player; page 0 is the mini player.
        ServiceViewPager.viewPager.setCurrentItem(1, false);
        MusicMainView player = service.get().viewPager.mainPage;

        RecyclerView songs = player.songTab.findViewById(R.id.recyclerView);
        // The tab adapters fill later than the view appears, so each count is polled.
        waitFor(() -> songs.getAdapter().getItemCount() == 4);
        RecyclerView artistList = player.artistTab.findViewById(R.id.recyclerView);
        waitFor(() -> artistList.getAdapter().getItemCount() == 2);
        RecyclerView playlists = player.playListTab.findViewById(R.id.recyclerView);
        waitFor(() -> playlists.getAdapter().getItemCount() == 1);

        tap(player.artistLabel);
        assertEquals(View.VISIBLE, player.artistTab.getVisibility());
        assertEquals(View.INVISIBLE, player.songTab.getVisibility());
        tap(player.songLabel);
        assertEquals(View.VISIBLE, player.songTab.getVisibility());

        // Scroll first so a view holder exists for position 1 before it is clicked; in the sorted
        // song list that row is "Bravo".
        songs.scrollToPosition(1);
        idle(100);
        songs.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click is checked through the app's music service, which startMusicService brings up
        // after the click.
        panel.startMusicService();
        assertEquals("Bravo", panel.app.getMusicService().getCurrentSong().title);
    }

    /**
     * Sends the sleep timer to MainService as a SET_TIME_PAUSE intent with the seconds in
     * INTENT_SET_TIME, then delivers it before the test goes on.
     */
    private void sleepTimer(int seconds) {
        panel.app.startService(new Intent(panel.app, MainService.class).setAction("SET_TIME_PAUSE")
                .putExtra("INTENT_SET_TIME", seconds));
        panel.deliver();
    }

    @Test
    public void aSleepTimerOfZeroDoesNotRunAndASecondOneReplacesTheFirst() throws Exception {
        panel.startPanel();
        MusicService music = panel.play(1);

        // A zero timer starts no countdown: three seconds later the counter is still 0.
        sleepTimer(0);
        idle(3000);
        assertEquals(0, MainService.remainingPauseSeconds);

        // Two 5 s timers in a row. At 2.5 s the counter reads 2 with the music still playing, and
        // 2 s later it reads 0 with the music paused.
        sleepTimer(5);
        sleepTimer(5);
        idle(2500);
        assertEquals(2, MainService.remainingPauseSeconds);
        assertTrue(music.isPlaying());
        idle(2000);
        assertEquals(0, MainService.remainingPauseSeconds);
        assertFalse(music.isPlaying());
    }

    @Test
    public void actionsAndBroadcastsSentToThePanelReachItsViews() {
        TestLibrary library = new TestLibrary().withFourSongs();
        ServiceController<MainService> service = panel.startPanel();
        MusicMainView player = service.get().viewPager.mainPage;
        MusicEdgeView mini = ServiceViewPager.edgeView;
        waitFor(() -> player.songTab.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount() == 4);

        // REPEAT_MODE 1 plus UP_DATE_SV_UI must put the repeat icon on both the mini and the full
        // player.
        Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 1);
        panel.app.startService(new Intent(panel.app, MainService.class).setAction("UP_DATE_SV_UI"));
        // Song 5 is added before UPDATE_LIST_DATA, and the song tab then grows from 4 to 5 rows.
        library.song(5, "Echo", "Blue", 20, "Bob", 200, library.jazzFolder, 1000);
        panel.app.startService(new Intent(panel.app, MainService.class).setAction("UPDATE_LIST_DATA"));
        panel.deliver();
        assertEquals(R.drawable.repeat, shadowOf(mini.repeatButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.repeat, shadowOf(player.repeatButton.getDrawable()).getCreatedFromResId());
        waitFor(() -> player.songTab.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount() == 5);

        // Theme DARK paints bgRight 0xFF212121, and opacity 50 gives alpha 0.5, so the extra reads
        // as a percentage: 50 / 100.
        panel.app.sendBroadcast(new Intent("CUSTOM_ACTION_CHANGE_THEME").putExtra("new_theme", "DARK"));
        panel.app.sendBroadcast(new Intent("CUSTOM_ACTION_CHANGE_OPACITY").putExtra("new_opa", 50));
        idle(0);
        assertEquals(0xFF212121, ((GradientDrawable) mini.bgRight.getBackground()).getColor().getDefaultColor());
        assertEquals(0.5f, mini.bgRight.getAlpha(), 0.001f);

        // without the music service, a seek is kept in milliseconds
        SeekBar seek = player.findViewById(R.id.nowPlayingSeekBar_sv);
        // Progress 90 is stored as 90000, so the bar counts seconds: 90 × 1000 ms.
        seek.setProgress(90);
        player.seekBarListener.onStopTrackingTouch(seek);
        assertEquals(90000, Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0));

        // OPEN_ACTIVITY leads to SSmusicActivity starting, checked after 700 ms of looper time.
        panel.app.startService(new Intent(panel.app, MainService.class).setAction("OPEN_ACTIVITY"));
        panel.deliver();
        idle(700);
        assertEquals(SSmusicActivity.class.getName(),
                shadowOf(panel.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNotificationsStopButtonStopsThePanelAndTurnsItOff() {
        ServiceController<MainService> service = panel.startPanel();
        // Starting the panel puts it in the foreground with a notification on "notify-channel".
        assertEquals("notify-channel", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        Intent stop = new Intent(panel.app, NotificationIntentService.class).setAction("stop_service");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // shows the panel registered the stop action.
        assertNotNull(PendingIntent.getService(panel.app, 0, stop, PendingIntent.FLAG_NO_CREATE));

        // onHandleIntent is called directly on a built service, and the test then expects
        // MainService stopped and both SERVICE_ON and NOTI_SERVICE stored as "false".
        Robolectric.buildIntentService(NotificationIntentService.class, stop).get().onHandleIntent(stop);
        assertEquals(MainService.class.getName(), shadowOf(panel.app).getNextStoppedService().getComponent().getClassName());
        assertEquals("false", SettingsStore.getString(panel.app, "SERVICE_ON"));
        assertEquals("false", SettingsStore.getString(panel.app, "NOTI_SERVICE"));
    }
}

/*
 * Lists the device's songs so the user can pick some and add them either to the playlist whose id
 * arrives in the intent or, for id -2, to the favorites. The song query runs on an RxJava io
 * thread and its result is handed to PlaylistAdapter2, which also keeps the user's selection until
 * the OK item writes it and closes the screen. Behind the list, two stacked ImageViews show the
 * current song's album art after BitmapBlur.blur. toggleBackground alternates which of the two
 * layers gets the new art, and onResume refreshes the art.
 */
package com.welvirel.tl.ss.music.playList;

import android.support.v7.app.AppCompatActivity;
import android.annotation.SuppressLint;
import io.reactivex.disposables.CompositeDisposable;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.MediaUtils;
import com.welvirel.tl.ss.music.songCutter.Views.FastScroller;
import com.ssms.slc.oneui3.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;

public class AddSongToPlayList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Runs the two background Runnables on the main thread; toggleBackground removes a pending
     * copy before posting, so at most one run of each task waits.
     */
    private Handler handler;
    private Bitmap albumArt;
    private Song currentSong;
    /**
     * Chooses the layer toggleBackground updates next; it starts true, so the first art goes to
     * subBg.
     */
    private boolean nextIsSub;
    private ImageView mainBg, subBg;
    private ArrayList<Song> songs;
    /**
     * Album id whose art was last requested; a new load starts only when the current song's album
     * differs, and it starts at 0.
     */
    private long lastAlbumId;
    private Common app;
    /**
     * True until the first background is applied, so the first art appears in subBg at once
     * instead of fading in; a null art also clears it.
     */
    private boolean fadeInPending;

    /**
     * Set once in the constructor, as a final field must be, and applied to the decor view in
     * onCreate.
     */
    final int systemUiFlags;

    private Toolbar toolbar;
    private RecyclerView recycler;
    private FastScroller fastScroller;
    private SearchView searchView;
    private LinearLayout emptyView;
    private PlaylistAdapter2 adapter;

    private ArrayList<Song> loadedSongs;
    private CompositeDisposable disposables;
    /**
     * Target playlist from the "ID_PLAYLIST" extra; -2 selects the favorites branch in
     * onOptionsItemSelected.
     */
    long playlistId;

    public AddSongToPlayList()
    {
        systemUiFlags = 2320;
        nextIsSub = true;
        fadeInPending = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With FLAG_LAYOUT_NO_LIMITS the window may draw under the system bars, which is why the
        // recycler later gets a bottom margin the height of the navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(this.systemUiFlags);

        setContentView(R.layout.add_song_layout);
        this.app = (Common) getApplicationContext();
        this.handler = new Handler();
        initBgViews();

        // A missing extra gives 0, which takes the playlist branch rather than favorites.
        playlistId = getIntent().getLongExtra("ID_PLAYLIST", 0);
        loadedSongs = new ArrayList<>();
        disposables = new CompositeDisposable();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Choose songs");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));

        recycler = (RecyclerView) findViewById(R.id.recycler_view);
        fastScroller = (FastScroller) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recycler);
        emptyView = (LinearLayout) findViewById(R.id.empty_view);

        // The adapter receives the playlist id and owns selectedSongs, which the OK item reads
        // later.
        adapter = new PlaylistAdapter2(playlistId, getApplicationContext());
        recycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recycler.setAdapter(adapter);

        // Without storage permission no query runs and the empty view replaces the list and fast
        // scroller.
        if (MediaUtils.checkStoragePermission(this, false)) {
            loadSongs();
        } else {
            fastScroller.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.GONE);
        }

        // Keeps the last rows clear of the navigation bar drawn over the no-limits layout; the
        // cast requires the recycler to sit in a RelativeLayout.
        int margin = DisplayUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recycler.getLayoutParams();
        params.setMargins(0, 0, 0, margin);
        recycler.setLayoutParams(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_song_options, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        searchView = (SearchView) item.getActionView();
        // Both calls keep the search field expanded; clearFocus keeps it from taking focus as soon
        // as the menu appears.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_ok) {
            // Either branch receives adapter.selectedSongs; any id other than -2, including the
            // default 0, goes to TimeFormatter.addSongsToPlaylist.
            if (playlistId == -2) {
                MusicDatabase.getInstance(getApplicationContext())
                        .addFavorites(adapter.selectedSongs);
            } else {
                TimeFormatter.addSongsToPlaylist(getApplicationContext(), playlistId, adapter.selectedSongs);
            }
            finish();
            return true;
        }
        // Items other than OK are reported unhandled so default handling applies.
        return false;
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void loadSongs() {
        // querySongs runs on the io scheduler and the result is delivered on the main thread; the
        // subscription is held in disposables, and the empty onError means a failed query leaves
        // the list as it was.
        disposables.add(Observable.fromCallable(AddSongToPlayList::querySongs)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ArrayList<Song>>() {
                    @Override
                    public void onNext(ArrayList<Song> fetchedSongs) {
                        // fromCallable emits a single value and then completes, so this runs at
                        // most once per load.
                        onSongsLoaded(fetchedSongs);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                }));
    }

    private void onSongsLoaded(ArrayList<Song> fetchedSongs) {
        // The user's picks are not kept here but in the adapter.
        loadedSongs.clear();
        // Clearing and refilling keeps the same list object the adapter was given.
        loadedSongs.addAll(fetchedSongs);
        adapter.setSongs(loadedSongs);
    }

    private void initBgViews() {
        mainBg = (ImageView) findViewById(R.id.bg_main);
        subBg = (ImageView) findViewById(R.id.bg_sub);
    }

    @SuppressLint("StaticFieldLeak")
    private void updateBackground() {
        // When the app is ready the current song comes from the music service; otherwise the saved
        // queue and the saved position from Preferences are used.
        if (app.isReady()) {
            currentSong = app.getMusicService().getCurrentSong();
            // A null song or an unchanged album starts no task and leaves the background as it is.
            if (currentSong != null && lastAlbumId != currentSong.albumId) {
                lastAlbumId = currentSong.albumId;
                new AsyncTask<Void, Void, Bitmap>() {
                    // Passed to BitmapBlur.blur as its scale and radius arguments.
                    int radius = 3;
                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        Uri artUri = TimeFormatter.getAlbumArtUri(currentSong.albumId);
                        try {
                            // An IOException yields null; onPostExecute then toggles with null
                            // art, which paints a layer with main_color_ss.
                            return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), artUri), scale, radius);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // onPostExecute runs on the main thread, where the posted tasks read
                        // albumArt.
                        albumArt = bitmap;
                        toggleBackground();
                    }

                }.execute();
            }
        } else {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int radius = 3;
                    float scale = 0.04f;
                    int position;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        try {
                            // Any exception here, such as a position beyond the queue size, is
                            // caught and the task delivers null.
                            songs = app.getMusicDatabase().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            if (lastAlbumId != songs.get(position).albumId) {
                                lastAlbumId = songs.get(position).albumId;
                                Uri artUri = TimeFormatter.getAlbumArtUri(songs.get(position).albumId);
                                return BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), artUri), scale, radius);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        albumArt = bitmap;
                        toggleBackground();
                    }

                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static so it can be passed as a method reference to fromCallable; it asks MediaLibrary for
     * its "SONGS" list.
     */
    private static ArrayList<Song> querySongs() {
        return MediaLibrary.getSongs("SONGS","");
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // Filtering already happens on every change, so a submit is left to the SearchView's
        // default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Runs synchronously on the main thread on each change and replaces the adapter's list;
        // loadedSongs is not touched.
        ArrayList<Song> filteredSongs = MediaUtils.searchSongs(text);
        adapter.setSongs(filteredSongs);
        return false;
    }

    // Alternates between the two background layers to cross-fade the album art.
    public void toggleBackground() {
        // removeCallbacks before post drops a still-pending run of the same task, so repeated
        // toggles do not stack.
        if (nextIsSub) {
            nextIsSub = false;
            handler.removeCallbacks(subBgTask);
            handler.post(subBgTask);
        } else {
            nextIsSub = true;
            handler.removeCallbacks(mainBgTask);
            handler.post(mainBgTask);
        }
    }

    /**
     * Puts the new art on the top layer and fades it in; with null art the layer is filled with
     * main_color_ss instead.
     */
    Runnable subBgTask = new Runnable() {
        @SuppressLint("ResourceAsColor")
        @Override
        public void run() {
            if (albumArt == null)
            {
                fadeInPending = false;

              subBg.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                // Only the very first art skips the fade-in, so the screen does not open with an
                // animation.
                if (fadeInPending) {
                    fadeInPending = false;
                    subBg.setImageBitmap(albumArt);
                    subBg.setVisibility(View.VISIBLE);
                    return;
                }
                subBg.clearColorFilter();
                subBg.setImageBitmap(albumArt);
            }
            subBg.setVisibility(View.VISIBLE);
            Animation AnimationIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            subBg.startAnimation(AnimationIn);
        }
    };

    /**
     * Puts the new art on the bottom layer, then fades subBg out so mainBg shows through; with
     * null art mainBg gets the fallback colour instead.
     */
    Runnable mainBgTask = new Runnable() {
        @SuppressLint("ResourceAsColor")
        @Override
        public void run() {

            if (albumArt == null)
            {
                fadeInPending = false;
                mainBg.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                Animation AnimationOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                AnimationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding subBg once the fade ends keeps it from reappearing when the
                        // animation no longer applies.
                        subBg.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                subBg.startAnimation(AnimationOut);
            } else {
                mainBg.clearColorFilter();
                mainBg.setImageBitmap(albumArt);
                Animation AnimationOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                AnimationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // Same as the null branch: subBg stays hidden once it has faded out,
                        // leaving mainBg visible.
                        subBg.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                try {
                    subBg.startAnimation(AnimationOut);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };



    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the front; the album check means new art loads only after the
        // album changed.
        updateBackground();
    }



}

/*
 * Drives a music player's bottom bar, which has two layouts that trade places with a fade: a
 * normal bar (song title, album, art, previous/play-pause/next, queue button) and an edit-mode
 * button row. Broadcasts registered in onStart switch between them, enable or dim the single-item
 * buttons, and refresh the song or play state. Song data comes from the music service once the
 * application reports ready, and otherwise from the saved queue and position loaded off the main
 * thread. onCreateView must run first, because every other method uses the views it looks up.
 */
package com.welvirel.tl.ss.main.bottom;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.main.now.NowActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.dialogs.QueueBottomSheet;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.model.PlayerButtons;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import lib.graphics.image.transform.ImageTransformation;

/**
 * Listens for its own button clicks only through nowListButton; the other buttons get their touch
 * handling from PlayerButtons.
 */
public class MainBottomFragment extends Fragment implements View.OnClickListener {

    RelativeLayout simpleLayout;

    RelativeLayout editTagLayout;

    RelativeLayout albumArtHolder;
    private View rootView;
    private Common app;
    private ImageView nextButton;
    private ImageView playPauseButton;
    private ImageView previousButton;
    private ImageView nowListButton;
    private TextView titleText;
    private TextView albumText;
    private ImageView albumArt;
    /**
     * Set by refreshNowPlaying on either path, and read by the queue button's background task to
     * find the album art to blur.
     */
    private Song currentSong;
    /**
     * Written on a background thread by refreshNowPlaying's task and read in that task's
     * onPostExecute on the main thread.
     */
    private ArrayList<Song> songList;
    RelativeLayout simpleOne;
    private MusicVisualizerWave visualizerWave;

    private View bgThemeView;

    /**
     * Album-art URI string of the last song passed to loadAlbumArt; openNowPlaying sends it as an
     * extra and it stays null until a song has been shown.
     */
    private String imageUri;


    LinearLayout editModeLayout;
    RelativeLayout renameButton;
    RelativeLayout playButton;
    RelativeLayout shareButton;
    RelativeLayout addButton;
    RelativeLayout deleteButton;
    RelativeLayout removeButton;
    /**
     * Shown by setDimmed(true), hidden by setDimmed(false) and by leaving edit mode.
     */
    private View disableClickView;

    private QueueBottomSheet bottomSheet;

    private boolean readyFlag = true;

    int[] themeColors = {com.ssms.slc.oneui3.R.color.color_flashlight, com.ssms.slc.oneui3.R.color.color_off_screen, com.ssms.slc.oneui3.R.color.color_silent,
            com.ssms.slc.oneui3.R.color.color_auto_rotate, com.ssms.slc.oneui3.R.color.color_hotspot_tool, com.ssms.slc.oneui3.R.color.colorLocation, com.ssms.slc.oneui3.R.color.color6, com.ssms.slc.oneui3.R.color.color7, com.ssms.slc.oneui3.R.color.color8,
            com.ssms.slc.oneui3.R.color.color101, com.ssms.slc.oneui3.R.color.color12, com.ssms.slc.oneui3.R.color.color21, com.ssms.slc.oneui3.R.color.color31};

    int[] accentColors = {com.ssms.slc.oneui3.R.color.color7, com.ssms.slc.oneui3.R.color.color8, com.ssms.slc.oneui3.R.color.color91, com.ssms.slc.oneui3.R.color.color1, com.ssms.slc.oneui3.R.color.av_orange, com.ssms.slc.oneui3.R.color.av_deep_orange,
            com.ssms.slc.oneui3.R.color.color_silent, com.ssms.slc.oneui3.R.color.color_auto_rotate, com.ssms.slc.oneui3.R.color.color_hotspot_tool};


    /**
     * Background of the gradient view, handed to the visualizer each time playback is reported as
     * running.
     */
    private GradientDrawable gradientDrawable;
    private View gradientView;


    /**
     * Handles the four actions registered in onStart; action checks come first, so the play-pause
     * extra is only looked at for the now-playing update action.
     */
    BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                setEditMode(false, null);
            } else if(intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")){
                // The extra holds how many items are selected; it enables or dims the rename and
                // edit-tag buttons, and only those currently visible.
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")){
                    if (renameButton.getVisibility() == View.VISIBLE) {
                        // Exactly one selected item enables the button: a count of 1 restores full
                        // alpha and binds touch again, while a count of 0 or 3 sets alpha 0.3 and
                        // turns off focus in touch mode.
                        if (intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0) != 1) {
                            renameButton.setAlpha(0.3F);
                            renameButton.setFocusableInTouchMode(false);
                        } else {
                            renameButton.setAlpha(1F);
                            PlayerButtons.bindEditTouch(renameButton,getContext(),"bot_rename");
                        }
                    }
                    if (editTagLayout.getVisibility() == View.VISIBLE) {
                        if (intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0) != 1) {
                            editTagLayout.setAlpha(0.3F);
                            editTagLayout.setFocusableInTouchMode(false);
                        } else {
                            editTagLayout.setAlpha(1F);
                            PlayerButtons.bindEditTouch(editTagLayout,getContext(),"bot_edit_tag");
                        }
                    }
                }
            }else if (intent.getAction().equalsIgnoreCase("EDIT_MODE")) {
                // The page name picks which edit buttons appear; it is compared in setEditMode
                // against string resources.
                String editModePage = intent.getStringExtra("EDIT_MODE_PAGE");
                setEditMode(intent.getBooleanExtra("EDIT_MODE", false), editModePage);
            } else if (intent
                    .hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                // A now-playing update carrying the play-pause extra changes just the icon and
                // visualizer, not the song text.
                updatePlayPauseIcon();
            } else {
                // Any other now-playing update reloads title, album and art after 100 ms; the
                // Handler is created on the thread running onReceive, so the refresh runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshNowPlaying();
                    }
                }, 100);
            }
        }
    };

    /**
     * Hides target with an alpha animation to 0, then at its end marks it INVISIBLE and fades
     * nextView in, so the two layouts are never faded in together.
     */
    private void fadeOut(final View target, final View nextView) {
        target.animate()
                .alpha(0F)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                                 @Override
                                 public void onAnimationStart(Animator animation) {

                                 }

                                 @Override
                                 public void onAnimationEnd(Animator animation) {
                                     // Setting INVISIBLE after the fade keeps the layout's space
                                     // but stops it drawing at zero alpha.
                                     target.setVisibility(View.INVISIBLE);
                                     fadeIn(nextView);
                                 }

                                 @Override
                                 public void onAnimationCancel(Animator animation) {

                                 }

                                 @Override
                                 public void onAnimationRepeat(Animator animation) {

                                 }
                             }
                );
    }

    /**
     * Loads the song's album art into the bar as a 200 by 200 image and keeps the URI for
     * openNowPlaying.
     */
    private void loadAlbumArt(final Song song) {
        imageUri = TimeFormatter.getAlbumArtUri(song.albumId).toString();
        try {
            // Picasso loads the image asynchronously, so a missing image does not reach this
            // catch; it covers exceptions thrown while the request is built.
            Picasso.get().load(imageUri).resize(200, 200).transform(new ImageTransformation(100, 0)).into(albumArt);
        } catch (Exception e) {
            // Resource 0 clears whatever art the previous song left in the view.
            albumArt.setImageResource(0);
        }
    }

    /**
     * Fades target to full alpha; its listener replaces the one fadeOut set on the same view's
     * animator, so a view that is faded in does not start another fade at the end.
     */
    private void fadeIn(final View target) {
        target.animate()
                .alpha(1F)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                                 @Override
                                 public void onAnimationStart(Animator animation) {
                                     // Visibility is set at the start so the view is drawn while
                                     // its alpha rises from the value fadeOut left.
                                     target.setVisibility(View.VISIBLE);
                                 }

                                 @Override
                                 public void onAnimationEnd(Animator animation) {
                                 }

                                 @Override
                                 public void onAnimationCancel(Animator animation) {

                                 }

                                 @Override
                                 public void onAnimationRepeat(Animator animation) {

                                 }
                             }
                );
    }

    /**
     * Replaces click handling on the view with a touch listener that times each press and measures
     * its vertical travel.
     */
    private void setupTapGesture(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down stores the press time and position; up compares them with the release to
                // decide whether to open the now-playing screen.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        this.downTime = System.currentTimeMillis();
                        this.downX = event.getX();
                        this.downY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        this.upTime = System.currentTimeMillis();
                        this.upX = event.getX();
                        this.upY = event.getY();
                        // A quick tap or a vertical swipe opens the now playing screen
                        if ((upTime - downTime) >= 200 && !(Math.abs(upY - downY) > 30F)) {
                            return true;
                        }
                        // Press of 150 ms moving 5 px: 150 < 200, so it opens. Press of 400 ms
                        // moving 10 px: returns above without opening. Press of 400 ms moving 50
                        // px: 50 > 30, so it opens.
                        openNowPlaying();
                        break;
                    }
                    default:
                        break;
                }
                // Every event is reported as handled, so the view's own touch handling never runs
                // for it.
                return true;
            }

            // Gesture state kept per listener, overwritten by each down and up event.
            private float downX;
            private float downY;
            private float upX;
            private float upY;
            long downTime;
            long upTime;
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void refreshNowPlaying() {
        // With the service ready, the song comes straight from it; otherwise the saved queue and
        // position are read in the background.
        if (app.isReady()) {
            currentSong = app.getMusicService().getCurrentSong();
            if (currentSong != null) {
                titleText.setText(currentSong.title);
                albumText.setText(currentSong.album);
                loadAlbumArt(currentSong);
            }
        } else {
            try {
                // Runs on the thread pool executor, so it does not wait behind other AsyncTasks
                // queued with execute().
                new AsyncTask<Void, Void, Void>() {
                    int position;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Any exception here leaves songList as it was and position at 0; the
                            // main-thread step below then uses those values.
                            songList = app.getMusicDatabase().getQueue();
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        try {
                            // The saved position must fall inside the queue: with 3 songs,
                            // position 2 shows the third song, while position 5 or an empty queue
                            // leaves the old text and art in place.
                            if (songList.size() > 0 && position < songList.size()) {
                                currentSong = songList.get(position);
                                titleText.setText(songList.get(position).title);
                                albumText.setText(songList.get(position).album);
                                loadAlbumArt(songList.get(position));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on both paths before the background load finishes; selecting the text views lets
        // them scroll if their layout sets marquee ellipsizing.
        titleText.setSelected(true);
        albumText.setSelected(true);
    }

    /**
     * Opens NowActivity with the bar's current title, album and art URI; any exception while
     * starting it is printed and ignored.
     */
    private void openNowPlaying() {
        try {
            Intent intent = new Intent(getContext(), NowActivity.class);

            // When the title reads "Tunebox", the activity starts without song extras.
            if (titleText.getText().equals("Tunebox")) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getContext().startActivity(intent);
                return;
            }

            // Extras are taken from what the bar shows, so they match the last refresh rather than
            // the service's current song.
            intent.putExtra("EXTRA_SONG_NAME", titleText.getText());
            intent.putExtra("EXTRA_ARTIST", albumText.getText());
            intent.putExtra("EXTRA_IMAGE_URI", imageUri);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getContext().startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Brings the title and play state up to date each time the fragment resumes, covering
     * broadcasts sent while the receiver was not registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshNowPlaying();
        updatePlayPauseIcon();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view must contain every id looked up below; a missing one gives null and
        // fails at its first use.
        rootView = inflater.inflate(com.ssms.slc.oneui3.R.layout.main_fragment_bottom_bar, container, false);
        // The application object must be a Common, or this cast throws.
        app = (Common) getActivity().getApplicationContext();

        simpleOne = (RelativeLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.simple_one);
        setupTapGesture(simpleOne);

        visualizerWave = (MusicVisualizerWave) rootView.findViewById(com.ssms.slc.oneui3.R.id.wave_visua_wave);
        albumArtHolder = (RelativeLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.album_art_holder);

        simpleLayout = (RelativeLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.layout_normal);
        editModeLayout = (LinearLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.layout_editmode);

        bgThemeView = rootView.findViewById(com.ssms.slc.oneui3.R.id.bg_bottom_theme);
        renameButton = (RelativeLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.bot_rename);
        // Rename and remove start hidden; setEditMode shows them for the pages that use them.
        renameButton.setVisibility(View.GONE);
        playButton = (RelativeLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.bot_play);
        addButton = (RelativeLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.bot_add);
        shareButton = (RelativeLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.bot_share);
        deleteButton = (RelativeLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.bot_delete);
        removeButton = (RelativeLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.bot_remove);
        removeButton.setVisibility(View.GONE);
        editTagLayout = (RelativeLayout) rootView.findViewById(com.ssms.slc.oneui3.R.id.bot_edit_tag);


        // Each edit button gets a touch handler keyed by the string passed with it.
        PlayerButtons.bindEditTouch(playButton,getContext(),"bot_play");
        PlayerButtons.bindEditTouch(addButton,getContext(),"bot_add");
        PlayerButtons.bindEditTouch(shareButton,getContext(),"bot_share");
        PlayerButtons.bindEditTouch(deleteButton,getContext(),"bot_delete");
        PlayerButtons.bindEditTouch(renameButton,getContext(),"bot_rename");
        PlayerButtons.bindEditTouch(removeButton,getContext(),"bot_remove");
        PlayerButtons.bindEditTouch(editTagLayout,getContext(),"bot_edit_tag");


        nextButton = (ImageView) rootView.findViewById(com.ssms.slc.oneui3.R.id.main_next);
        playPauseButton = (ImageView) rootView.findViewById(com.ssms.slc.oneui3.R.id.main_playpause);
        previousButton = (ImageView) rootView.findViewById(com.ssms.slc.oneui3.R.id.main_previous);
        nowListButton = (ImageView) rootView.findViewById(com.ssms.slc.oneui3.R.id.now_list);

        nowListButton.setOnClickListener(this);

        // Theme mode 2 gives a white background with black icons; mode 1 uses the stored
        // SET_THEME_COLOR; any other value uses round_bg_main_ac. Modes other than 2 use white
        // icons.
        if (SettingsStore.getInt(getContext(), "THEME_COLOR_MODE") == 2) {
            ((GradientDrawable) bgThemeView.getBackground()).setColor(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));

            nextButton.setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.black));
            playPauseButton.setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.black));
            previousButton.setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.black));

            nowListButton.setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.round_bg_main_ac));


            ((ImageView) renameButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.black));
            ((ImageView) playButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.black));
            ((ImageView) addButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.black));
            ((ImageView) shareButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.black));
            ((ImageView) deleteButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.black));
            ((ImageView) removeButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.black));
            ((ImageView) editTagLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.black));


        } else {
            // The background must be a GradientDrawable for these casts; setColor changes the
            // drawable in place.
            if (SettingsStore.getInt(getContext(), "THEME_COLOR_MODE") == 1) {
                ((GradientDrawable) bgThemeView.getBackground()).setColor(SettingsStore.getInt(getContext(), "SET_THEME_COLOR"));
            } else {
                ((GradientDrawable) bgThemeView.getBackground()).setColor(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.round_bg_main_ac));
            }

            nextButton.setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));
            playPauseButton.setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));
            previousButton.setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));

            nowListButton.setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));


            ((ImageView) renameButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));
            ((ImageView) playButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));
            ((ImageView) addButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));
            ((ImageView) shareButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));
            ((ImageView) deleteButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));
            ((ImageView) removeButton.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));
            ((ImageView) editTagLayout.getChildAt(0)).setColorFilter(getContext().getResources().getColor(com.ssms.slc.oneui3.R.color.white));
        }


        // Previous, next and play-pause are driven by PlayerButtons' control touch handlers, not
        // by this fragment's onClick.
        PlayerButtons.bindControlTouch(nextButton, getContext(), "next");
        PlayerButtons.bindControlTouch(previousButton, getContext(), "previous");
        PlayerButtons.bindControlTouch(playPauseButton, getContext(), "playpause");

        titleText = (TextView) rootView.findViewById(com.ssms.slc.oneui3.R.id.title_text);
        albumText = (TextView) rootView.findViewById(com.ssms.slc.oneui3.R.id.album_text);
        albumArt = (ImageView) rootView.findViewById(com.ssms.slc.oneui3.R.id.album_art);

        disableClickView = rootView.findViewById(com.ssms.slc.oneui3.R.id.disable_click_view);


        gradientView = rootView.findViewById(com.ssms.slc.oneui3.R.id.bot_gradien);
        // Kept so updatePlayPauseIcon can pass it to the visualizer without looking it up again.
        gradientDrawable = (GradientDrawable) gradientView.getBackground();

        return rootView;
    }


    /**
     * Dimming shows disableClickView and fades the edit-mode row to 0.3 alpha; undimming hides the
     * view and restores full alpha.
     */
    public void setDimmed(boolean dimmed) {
        if (dimmed) {
            disableClickView.setVisibility(View.VISIBLE);
            this.editModeLayout.setAlpha(0.3f);
        } else {
            disableClickView.setVisibility(View.INVISIBLE);
            this.editModeLayout.setAlpha(1f);
        }
    }

    /**
     * Builds the edit-button set for the page, then swaps the normal and edit layouts with
     * fadeOut. page is only read when entering edit mode.
     */
    public void setEditMode(boolean editMode, String page) {
        View target;
        View next;
        if (editMode) {

            // Defaults for every page: delete and add shown, remove, rename and edit tag hidden;
            // play and share keep whatever visibility they had.
            deleteButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
            renameButton.setVisibility(View.GONE);
            editTagLayout.setVisibility(View.GONE);

            // Pages are matched without regard to case against string resources; a page that
            // matches none keeps the defaults.
            if (page.equalsIgnoreCase(getContext().getResources().getString(com.ssms.slc.oneui3.R.string.title_alb)) || page.equalsIgnoreCase(getContext().getResources().getString(com.ssms.slc.oneui3.R.string.title_artist))) {
                // Album and artist pages keep the default buttons
            } else if (page.equalsIgnoreCase(getContext().getResources().getString(com.ssms.slc.oneui3.R.string.title_playlist))) {
                // Playlist page: delete hidden, rename and remove shown, so the row has add,
                // rename and remove.
                deleteButton.setVisibility(View.GONE);
                renameButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.VISIBLE);
            } else if (page.equalsIgnoreCase(getContext().getResources().getString(com.ssms.slc.oneui3.R.string.title_track))) {
                // Track page: the defaults plus the edit-tag button.
                editTagLayout.setVisibility(View.VISIBLE);
            } else if (page.equalsIgnoreCase(getContext().getResources().getString(com.ssms.slc.oneui3.R.string.title_genres)) || page.equalsIgnoreCase(getContext().getResources().getString(com.ssms.slc.oneui3.R.string.title_setting)) || page.equalsIgnoreCase(getContext().getResources().getString(com.ssms.slc.oneui3.R.string.title_folder))) {
                // Genre, setting and folder pages keep the default buttons
            } else if (page.equalsIgnoreCase(getString(com.ssms.slc.oneui3.R.string.favorite))) {
                // Favorite page: of the five buttons set here, remove is the only one shown.
                deleteButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);
            } else if (page.equalsIgnoreCase(getContext().getResources().getString(com.ssms.slc.oneui3.R.string.playlist_child))) {
                // Playlist child page: add and remove, no delete.
                deleteButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);
            }


            // Entering edit mode fades the normal bar out and the edit row in; leaving does the
            // reverse.
            target = simpleLayout;
            next = editModeLayout;
        } else {
            // Leaving edit mode hides the view setDimmed uses but leaves the edit row's alpha as
            // it was.
            disableClickView.setVisibility(View.INVISIBLE);
            target = editModeLayout;
            next = simpleLayout;
        }

        // Each call starts a new fade from the layouts' current alpha.
        fadeOut(target, next);
    }

    /**
     * Sets the play-pause icon from the service's playing state and starts or stops the wave
     * visualizer with it.
     */
    public void updatePlayPauseIcon() {
        if (app.isReady()) {
            if (app.getMusicService().isPlaying()) {
                playPauseButton.setImageResource(com.ssms.slc.oneui3.R.drawable.music_pause);

                // While playing, the visualizer gets the gradient background taken in
                // onCreateView.
                visualizerWave.startFadeInWithDrawable(gradientDrawable);
            } else {
                playPauseButton.setImageResource(com.ssms.slc.oneui3.R.drawable.music_play);

                visualizerWave.stopAnimating();

            }

        } else {
            // Before the service is ready the icon shows play and the visualizer is left as it is.
            playPauseButton.setImageResource(com.ssms.slc.oneui3.R.drawable.music_play);
        }
    }

    /**
     * The receiver is registered here and unregistered in onStop(), so broadcasts are only handled
     * between those two calls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Intents with the now-playing update action fall to the last two branches of the
        // receiver: icon only when they carry the play-pause extra, a delayed full refresh
        // otherwise.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        mIntentFilter.addAction("EDIT_MODE");
        mIntentFilter.addAction("ACTION_STOP_EDITMODE");
        mIntentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");

        getActivity().registerReceiver(editModeReceiver, mIntentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with registration in onStart.
        getActivity().unregisterReceiver(editModeReceiver);
    }

    @Override
    public void onClick(View v) {
        // The queue button blurs the current song's album art in the background and opens the
        // queue sheet with the result.
        if (v.getId() == com.ssms.slc.oneui3.R.id.now_list) {
            new AsyncTask<Void, Void, Bitmap>() {

                float scale = 0.04F;
                int radius = 3;


                @Override
                protected Bitmap doInBackground(Void... voids) {
                    try {
                        Uri albumArtUri = TimeFormatter.getAlbumArtUri(currentSong.albumId);
                        // currentSong is whatever refreshNowPlaying last set; if it is null or the
                        // art cannot be read, the exception is printed and the sheet gets a null
                        // bitmap.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), albumArtUri);
                        bitmap = BitmapBlur.blur(bitmap, scale, radius);
                        return bitmap;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // A new sheet is made for each click, and the field keeps the most recent one.
                    bottomSheet = new QueueBottomSheet(bitmap);
                    bottomSheet.show(getActivity().getSupportFragmentManager(), "BOTTOM_SHEET");

                }
            }.execute();
        }
    }

}

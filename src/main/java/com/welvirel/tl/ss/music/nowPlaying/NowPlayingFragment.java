/*
 * Builds one page of the now-playing pager: it shows the song at the "POSITION" argument taken
 * from the host NowPlayingActivity's songList, with a favorite toggle and an overflow menu.
 * onCreateView does all the setup. It picks a layout and a style from stored settings, loads a
 * TrackInfo and shows cover art from either a stored image blob or ImageLoader, then reads the
 * file's tags on a background task to fill in the title and artist. The touch and menu listeners
 * read position and the activity's songList again when they fire, so the host must be a
 * NowPlayingActivity whose list still holds that index.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.CustomRepeatDialog;
import com.welvirel.music.album.AlbumActivity;
import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.artist.ArtistAdapter;
import com.welvirel.tl.ss.music.edge.model.DampedOscillatorInterpolator;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.library.TrackInfo;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class NowPlayingFragment extends Fragment {

    /**
     * Set once in onCreateView before any image callback reads it: 1 means the plain fill layout
     * with square art, 2 means the pro layout with art cropped to a circle.
     */
    int style;
    private View rootView;
    /**
     * Index into the host activity's songList, read from the "POSITION" argument; the menu and
     * favorite handlers index with it again when they run.
     */
    private int position;
    /**
     * Filled by onCreateView; ImageLoader success callbacks also store the loaded bitmap in it
     * through setArtwork.
     */
    private TrackInfo track;
    private TextView titleView;
    private TextView artistView;
    private Context appContext;
    private ImageView coverArt;
    private Common app;
    private ImageButton overflowButton;
    /**
     * Created and inflated in onCreateView; overflowClickListener is attached only after that, so
     * show() never sees it unset.
     */
    private PopupMenu overflowMenu;
    private ImageView favoriteButton;
    private ImageView defaultCover;
    /**
     * Set from the stored "welvirel_prover" setting; it decides which layouts may be used and
     * whether a stored custom image can replace album art.
     */
    boolean isPro = false;

    // overflow
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            overflowMenu.show();
        }
    };

    // The album and artist of this page's song open in the app's album screen and artist screen,
    // as from NowActivity's menu; other items go to repeatMenuListener.
    private PopupMenu.OnMenuItemClickListener menuListener = item -> {

        Intent intent;
        // The cast needs the host to be a NowPlayingActivity, and get(position) throws if the list
        // has shrunk since this page was built.
        NowPlayingActivity activity = (NowPlayingActivity) getActivity();
        Song song = activity.songList.get(position);

        switch (item.getItemId()) {

            case R.id.go_to_this_album:
                intent = new Intent(activity, AlbumActivity.class);
                intent.putExtra("EXTRA_ALBUM_ID", song.albumId);
                intent.putExtra("EXTRA_ALBUM_NAME", song.album);
                intent.putExtra("EXTRA_ALBUM_ARTIST", song.artist);
                // The album screen gets the art URI that TimeFormatter derives from the album id,
                // as a string.
                intent.putExtra("EXTRA_IMAGE_URI", TimeFormatter.getAlbumArtUri(song.albumId).toString());
                break;
            case R.id.go_to_this_artist:
                intent = new Intent(activity, ActivityCommon.class);
                intent.putExtra("TITLE_FRAGMENT", song.artist);
                intent.putExtra("CALL_FROM_CLASS", ArtistAdapter.callFromClass);
                // The artist id goes out as a String under ADAPTER_VALUE, with
                // ArtistAdapter.callFromClass under CALL_FROM_CLASS.
                intent.putExtra("ADAPTER_VALUE", String.valueOf(song.artistId));
                break;
            default:
                // Every other item, including custom_repeat, is handed on, and that listener's
                // result becomes this one's.
                return this.repeatMenuListener.onMenuItemClick(item);
        }
        activity.startActivity(intent);
        // Reports false even after starting the album or artist screen.
        return false;
    };

    /**
     * Acts only on custom_repeat and reports false for every item; any exception is printed and
     * swallowed.
     */
    private PopupMenu.OnMenuItemClickListener repeatMenuListener = new PopupMenu.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.custom_repeat:
                        try {
                            // The repeat dialog opens only when Common reports it is ready;
                            // otherwise a short toast asks the user to start playback first.
                            if (app.isReady()) {

                                // The dialog is shown on the activity's fragment manager under the
                                // tag "repeatCustomDialog".
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                CustomRepeatDialog repeatDialog = new CustomRepeatDialog();
                                repeatDialog.show(transaction, "repeatCustomDialog");

                            } else {
                                Toast.makeText(appContext, R.string.start_playback_to_activate_ab_repeat, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    // custom_repeat falls through to here, which only breaks.
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    };

    /**
     * Drives the favorite icon from raw touch events instead of a click listener. ACTION_DOWN
     * grows the view to 1.2x over 70 ms and ACTION_UP shrinks it back over 400 ms. Only ACTION_UP
     * toggles the favorite. Because onTouch returns true for every event, the view consumes the
     * whole gesture.
     */
    private void bindFavoriteTouch(View favoriteSong){

        // One damped-oscillator interpolator is shared by the press and release animations, which
        // gives both a springy feel.
        Interpolator interpolator = new  DampedOscillatorInterpolator();

        favoriteSong.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            long downTime;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        v.animate()
                                .scaleX(1.2f)
                                .scaleY(1.2f)
                                .setDuration(70)
                                .setInterpolator(interpolator);

                        break;
                    case MotionEvent.ACTION_UP:
                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(400)
                                .setInterpolator(interpolator);
                        // favorite_song is the id of the only view this method is given in
                        // onCreateView.
                        switch (v.getId()) {
                            case R.id.favorite_song:

                                try {
                                    boolean isLoved = false;

                                    // The favorite of this page's song is toggled first and
                                    // then read back. The icon and the service broadcast
                                    // therefore reflect what was actually stored.
                                    Song pageSong = ((NowPlayingActivity) getActivity()).songList.get(position);
                                    app.getMusicDatabase().toggleFavorite(pageSong);

                                    // A song that is a favorite gets the favorite_no drawable and
                                    // one that isn't gets favorite_yes; onCreateView uses the same
                                    // mapping for the first icon.
                                    if (app.getMusicDatabase().isFavorite(pageSong.id)) {
                                        isLoved = true;
                                        favoriteButton
                                                .setImageResource(R.drawable.favorite_no);
                                    } else {
                                        isLoved = false;
                                        favoriteButton
                                                .setImageResource(R.drawable.favorite_yes);
                                    }

                                    // call the service to update UI
                                    Intent favoriteIntent = new Intent(getContext(),
                                            MainService.class);
                                    favoriteIntent.setAction("UPDATE_FAVORITE_UI");
                                    favoriteIntent.putExtra("is_love", isLoved);
                                    // MainService receives action UPDATE_FAVORITE_UI with the
                                    // stored state in the boolean extra "is_love".
                                    getActivity().startService(favoriteIntent);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Suppresses the lint warning for the anonymous AsyncTask below, which holds references to
     * this fragment's views.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        app = (Common) getActivity().getApplicationContext();

        String pro = SettingsStore.getString(getContext(),
                "welvirel_prover");
        // The match ignores case, so "TRUE" also enables pro.
        if (pro.equalsIgnoreCase("true")) {
            isPro = true;
            // A pro user with STYLE_NOW set to 1 gets style 1; any other stored value gives style
            // 2.
            if(SettingsStore.getInt(getContext(),"STYLE_NOW")==1){
                style=1;
                rootView = inflater.inflate(
                        R.layout.fragment_playlist_pager_fill, container, false);
            }else {
                style=2;
                rootView = inflater.inflate(
                        R.layout.fragment_playlist_pager_fill_pro, container, false);
            }
        } else {
            // Non-pro pages always use style 2 and the pro layout.
            style=2;
            rootView = inflater.inflate(
                    R.layout.fragment_playlist_pager_fill_pro, container, false);

        }

        RelativeLayout songInfoLayout = (RelativeLayout) rootView.findViewById(R.id.songInfoLayout);

        // When there is a navigation bar, the song info block gets a bottom margin of that height
        // so it sits above the bar; the same call sets the left, top and right margins to 0.
        int naviHeight = DisplayUtils.getNavigationBarHeight(getActivity());
        if (naviHeight != 0) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) songInfoLayout.getLayoutParams();
            params.setMargins(0, 0, 0, naviHeight);
            songInfoLayout.setLayoutParams(params);
        }

        appContext = getActivity().getApplicationContext();

        // update position
        Bundle args = getArguments();
        // Bundle.getInt returns 0 when the key is absent, so a page created without "POSITION"
        // shows the first song.
        position = args.getInt("POSITION");

        titleView = (TextView) rootView.findViewById(R.id.songName);
        artistView = (TextView) rootView.findViewById(R.id.artistAlbumName);

        favoriteButton = (ImageView) rootView.findViewById(R.id.favorite_song);
        bindFavoriteTouch(favoriteButton);
        coverArt = (ImageView) rootView.findViewById(R.id.coverArt);
        defaultCover = (ImageView) rootView
                .findViewById(R.id.image_def);

        titleView.setTypeface(FontUtils.getTypeface(appContext,
                "Futura-Bold-Font"));
        artistView.setTypeface(FontUtils.getTypeface(appContext,
                "Futura-Book-Font"));

        // overflow icon
        overflowButton = (ImageButton) rootView
                .findViewById(R.id.now_playing_overflow_icon);
        // The popup is anchored to the overflow icon, so it opens next to it.
        overflowMenu = new PopupMenu(getActivity(),
                overflowButton);
        overflowMenu.getMenuInflater().inflate(
                R.menu.now_playing_overflow_menu, overflowMenu.getMenu());
        try {
            // menuListener handles the album and artist items and passes custom_repeat on to
            // repeatMenuListener.
            overflowMenu.setOnMenuItemClickListener(menuListener);
            track = new TrackInfo();
            // TrackInfo loads the song at position from the same list that the handlers read.
            track.load(getContext(),
                    ((NowPlayingActivity) getActivity()).songList, position);

            if (app.getMusicDatabase().isFavorite(track.getId())) {
                favoriteButton.setImageResource(R.drawable.favorite_no);
            } else {
                favoriteButton.setImageResource(R.drawable.favorite_yes);
            }

            if (isPro) {
                // A STYLE_NOW_IMAGE_DEFAULT of 2 swaps the album art for an image stored in
                // settings. Style 2 decodes the circle blob and crops it with toCircle, and style
                // 1 decodes the full blob. A null bitmap or a thrown exception leaves the default
                // cover visible.
                if (SettingsStore.getInt(getContext(),
                        "STYLE_NOW_IMAGE_DEFAULT") == 2) {

                    if(style==2){
                        try {
                            Bitmap circle = DisplayUtils.toCircle(DisplayUtils.decodeBitmap(SettingsStore.getBlob(getContext(), "NOW_IMMAGE_CIRCLE_BYTE")));
                            if (circle != null) {
                                defaultCover.setVisibility(View.GONE);
                                coverArt.setImageBitmap(circle);
                            } else {
                                defaultCover.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            defaultCover.setVisibility(View.VISIBLE);
                        }
                    }else{
                        try {
                            Bitmap full = DisplayUtils.decodeBitmap(SettingsStore.getBlob(getContext(), "NOW_IMMAGE_FULL_BYTE"));
                            if (full != null) {
                                defaultCover.setVisibility(View.GONE);
                                coverArt.setImageBitmap(full);
                            } else {
                                defaultCover.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            defaultCover.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Any other setting loads the track's album art asynchronously through
                    // ImageLoader, the same way the non-pro branch does.
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(track.getArtUri(),
                            coverArt,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                              FailReason failReason) {
                                    // On this pro path a failed load shows def2 for either style,
                                    // while the non-pro branch below uses def4 for style 1.
                                    if(style==2) {
                                        defaultCover.setImageResource(R.drawable.def2);
                                    }else{
                                        defaultCover.setImageResource(R.drawable.def2);
                                    }
                                    defaultCover.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                                    // The full-size bitmap goes into track before any scaling, so
                                    // track keeps the unscaled art.
                                    track.setArtwork(loadedImage);
                                    defaultCover.setVisibility(View.GONE);

                                    if(style==2){
                                        // The art is forced to 500x500 before the circular crop,
                                        // whatever its shape, so 1000x600 art is squeezed to
                                        // 500x500 and nothing is trimmed. Passing false turns off
                                        // bitmap filtering.
                                        loadedImage= Bitmap.createScaledBitmap(loadedImage, 500,  500,  false);
                                        Bitmap circleBitmap= DisplayUtils.toCircle(loadedImage);
                                        coverArt.setImageBitmap(circleBitmap);
                                    }else {
                                        coverArt.setImageBitmap(loadedImage);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                }
            } else {

                // Non-pro pages always have style 2 (set above), so here the circular branch is
                // the one taken.
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(track.getArtUri(),
                        coverArt,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                          FailReason failReason) {
                                if(style==2) {
                                    defaultCover.setImageResource(R.drawable.def2);
                                }else{
                                    defaultCover.setImageResource(R.drawable.def4);
                                }
                                defaultCover.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                                track.setArtwork(loadedImage);
                                defaultCover.setVisibility(View.GONE);

                                if(style==2){
                                    loadedImage= Bitmap.createScaledBitmap(loadedImage, 500,  500,  false);
                                    Bitmap circleBitmap= DisplayUtils.toCircle(loadedImage);
                                    coverArt.setImageBitmap(circleBitmap);
                                }else {
                                    coverArt.setImageBitmap(loadedImage);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
            }
            // Reads the file's embedded tags on a worker thread. title and artist start as "" and
            // stay empty if reading fails, which makes onPostExecute fall back to TrackInfo's
            // values.
            new AsyncTask<Void, Void, Void>() {

                String title = "", artist = "";
                @Override
                protected Void doInBackground(Void... params) {

                    File file = new File(track.getPath());
                    try {
                        AudioFile f = AudioFileIO.read(file);
                        // Returns the file's tag, creating a default tag when the file has none.
                        Tag tag = f.getTagOrCreateAndSetDefault();

                        title = tag.getFirst(FieldKey.TITLE);
                        artist = tag.getFirst(FieldKey.ARTIST);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    try {
                        // An empty tag title means TrackInfo's title and "artist - album" are
                        // shown, for example "Artist - Album". Otherwise only the tag's title and
                        // artist are shown, without the album, even if the tag's artist is empty.
                        if(title.equalsIgnoreCase("")){
                            try {
                                titleView.setText(track.getTitle());
                            } catch (Exception e) {
                                e.printStackTrace();
                                titleView.setText("UnknownSong");
                            }
                            artistView.setText(track.getArtist() + " - "
                                    + track.getAlbum());
                        }else{
                            titleView.setText(title);
                            artistView.setText(artist);
                        }
                        // If the layout sets marquee ellipsizing on these views, long text scrolls
                        // only while the view is selected.
                        titleView.setSelected(true);
                        artistView.setSelected(true);

                    } catch (Exception e) {
                        // If setting the text fails, TrackInfo's title and "artist - album" are
                        // tried once more.
                        titleView.setText(track.getTitle());
                        artistView.setText(track.getArtist() + " - "
                                + track.getAlbum());
                        e.printStackTrace();
                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Repeated outside the try, so the views are selected even if loading the track threw
        // before the AsyncTask ran.
        titleView.setSelected(true);
        artistView.setSelected(true);
        // Attached last, after overflowMenu has been built and given its listener.
        overflowButton.setOnClickListener(overflowClickListener);

        return rootView;
    }
}

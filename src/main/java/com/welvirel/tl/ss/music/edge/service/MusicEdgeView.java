/*
 * A floating music-control panel that mirrors the player's state: it inflates its layout, reads
 * the saved song, favourite flag and edge side from SettingsStore, and reads shuffle and repeat
 * modes from Preferences. Callers push later changes through the update and setter methods.
 * setBgEdge drives a two-layer background crossfade: bgEdge is the lower image, bgEdgeSub fades in
 * or out above it, and the two runnables alternate on a handler. The Common passed as context
 * supplies readiness and the music service for the play/pause icon and for resetting repeat.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.model.EdgeTheme;
import com.welvirel.tl.ss.music.edge.model.PlayerButtons;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.ssms.slc.oneui3.R;

public class MusicEdgeView extends RelativeLayout implements View.OnClickListener {

    public ImageView songImage, nextButton, playPauseButton, backButton, repeatButton, shuffleButton,
            favoriteButton;
    public TextView songTextView;
    View rootView;

    View bgLeft, bgRight;
    ImageView bgEdge, bgEdgeSub, edgeLineRight, edgeLineLeft;
    View left1,left2,right1,right2;

    Context context;
    Common common;

    private Bitmap bgBitmap;
    /**
     * Created with the view, so it posts to the looper of the thread that constructs this view,
     * which is where the fade runnables touch the views.
     */
    private Handler handler = new Handler();
    /**
     * Picks the next fade: true means the next toggle fades bgEdgeSub in, false means it fades it
     * out. It starts true, so the first setBgEdge always fades in.
     */
    private boolean useSubBg = true;
    /**
     * Lets the very first bitmap appear on bgEdgeSub at once, with no fade-in animation.
     */
    private boolean firstFrame = true;

    /**
     * Places the new background on the upper layer and fades it in over whatever bgEdge shows.
     * With no bitmap it shows a solid main colour instead and clears firstFrame, so a later bitmap
     * still animates.
     */
    Runnable fadeInBgRunnable = new Runnable() {
        @Override
        public void run() {

            if (bgBitmap == null) {
                firstFrame = false;
                bgEdgeSub.setBackgroundColor(getContext().getResources().getColor(R.color.main_color_ss));
                bgEdgeSub.setImageResource(0);
            } else {
                // The first bitmap shows at once and returns before the animation starts.
                if (firstFrame) {
                    firstFrame = false;

                    bgEdgeSub.setImageBitmap(bgBitmap);

                    bgEdgeSub.setVisibility(VISIBLE);
                    return;

                }

                // Clears any colour filter so the bitmap shows in its own colours.
                bgEdgeSub.clearColorFilter();
                bgEdgeSub.setImageBitmap(bgBitmap);

            }
            bgEdgeSub.setVisibility(VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_bg_main);
            bgEdgeSub.startAnimation(animation);
        }
    };

    /**
     * Puts the new background on the lower bgEdge and fades the upper bgEdgeSub out to reveal it.
     * For example: setBgEdge(A) fades A in on the upper layer; setBgEdge(B) loads B below and
     * fades A out; setBgEdge(C) fades C in above B.
     */
    Runnable fadeOutBgRunnable = new Runnable() {
        @Override
        public void run() {

            Animation animation;
            Animation.AnimationListener listener;
            if (bgBitmap == null) {
                firstFrame = false;
                bgEdge.setBackgroundColor(getContext().getResources().getColor(R.color.main_color_ss));
                bgEdge.setImageResource(0);
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    // Hides the upper layer once it has faded, so it stays hidden after the
                    // animation ends.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgEdgeSub.setVisibility(INVISIBLE);
                    }
                };
            } else {
                bgEdge.clearColorFilter();

                bgEdge.setImageBitmap(bgBitmap);
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgEdgeSub.setVisibility(INVISIBLE);
                    }
                };
            }

            animation.setAnimationListener(listener);
            // The animation runs on bgEdgeSub, not bgEdge, because the lower layer must stay fully
            // visible underneath.
            bgEdgeSub.startAnimation(animation);
        }
    };

    /**
     * Each constructor keeps the context and runs init, which casts it to Common, so the view can
     * only be built from a context that is a Common.
     */
    public MusicEdgeView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public MusicEdgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public MusicEdgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();

    }

    /**
     * Marks the view selected on ACTION_UP and unselected on ACTION_DOWN. It returns false, so the
     * event still reaches the view's own touch handling.
     */
    private static boolean handleTouchSelection(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                v.setSelected(true);
                break;

            case MotionEvent.ACTION_DOWN:
                v.setSelected(false);
                break;
        }

        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {

        // Inflates straight into this layout. Every findViewById below depends on ids in that
        // layout.
        rootView = inflate(getContext(), R.layout.service_music_edge, this);
        common = ((Common) context);

        bgEdge = rootView.findViewById(R.id.bg_edge);
        bgEdgeSub = rootView.findViewById(R.id.bg_edge_sub);

        edgeLineRight = rootView.findViewById(R.id.edge_line_right);
        edgeLineLeft = rootView.findViewById(R.id.edge_line_left);
        left1 = rootView.findViewById(R.id.left1);
        left2 = rootView.findViewById(R.id.left2);
        right1 = rootView.findViewById(R.id.right1);
        right2 = rootView.findViewById(R.id.right2);
        // The side backgrounds that applyTheme colours and setBgAlpha fades.
        bgLeft = left1;
        bgRight = right1;
        // Only one side's edge line and backgrounds are shown, chosen by the saved direction. Any
        // value other than "right", in any case, gives the left layout.
        if (SettingsStore.getString(context,"SET_EDGE_DIRECTION").equalsIgnoreCase("right")){
            edgeLineRight.setVisibility(VISIBLE);
            edgeLineLeft.setVisibility(GONE);
            left1.setVisibility(GONE);
            left2.setVisibility(GONE);
        }else {
            edgeLineRight.setVisibility(GONE);
            right1.setVisibility(GONE);
            right2.setVisibility(GONE);
            edgeLineLeft.setVisibility(VISIBLE);
        }

        favoriteButton = rootView.findViewById(R.id.image_favorite);

        songImage = rootView.findViewById(R.id.image_song);
        songTextView = rootView.findViewById(R.id.text_song_edg);
        loadSongInfo();
        nextButton = rootView.findViewById(R.id.image_next);
        playPauseButton = rootView.findViewById(R.id.image_playpause);
        backButton =  rootView.findViewById(R.id.image_back);
        repeatButton =  rootView.findViewById(R.id.image_repeat);
        shuffleButton =  rootView.findViewById(R.id.image_nextRandom);

        // On regular screens the text box is made square, with each side equal to the real screen
        // height minus 390dp. For example, a 2220px height at density 3 gives 2220 - 1170 =
        // 1050px.
        if (Common.isRegularScreen()) {
            ConstraintLayout.LayoutParams textViewParams = (ConstraintLayout.LayoutParams) songTextView.getLayoutParams();
            textViewParams.width = MainService.getRealScreenSize(getContext()).y - DisplayUtils.dpToPx(getContext(), 390.0F);
            textViewParams.height = MainService.getRealScreenSize(getContext()).y - DisplayUtils.dpToPx(getContext(), 390.0F);
            songTextView.setLayoutParams(textViewParams);
        }

        updatePlayPauseIcon();
        updateShuffleIcon();
        updateRepeatIcon();

        // Starts the title selected, the state handleTouchSelection toggles on touch.
        songTextView.setSelected(true);
        songTextView.setOnTouchListener((View v, MotionEvent event) -> handleTouchSelection(v, event));

        // Each control sends its own action string through PlayerButtons. The image, in
        // particular, is bound to "openactivity".
        PlayerButtons.bindControlTouch(favoriteButton,context,"addfavorite");
        PlayerButtons.bindControlTouch(repeatButton,context,"repeat");
        PlayerButtons.bindControlTouch(shuffleButton,context,"shuff");
        PlayerButtons.bindControlTouch(nextButton,context,"next");
        PlayerButtons.bindControlTouch(backButton,context,"previous");
        PlayerButtons.bindControlTouch(playPauseButton,context,"playpause");
        PlayerButtons.bindControlTouch(songImage,context,"openactivity");

    }

    /**
     * Restores the last saved song art, title and favourite icon. Any exception is only printed,
     * and the steps after the failing one are skipped.
     */
    private void loadSongInfo() {
        try {
            loadSongImage(TimeFormatter.getAlbumArtUri(SettingsStore.getLong(context,"SERVICE_IMAGE_PATH")).toString());
            songTextView.setText(SettingsStore.getString(context,"SERVICE_SONG_NAME"));
            if (SettingsStore.getString(getContext(),"SERVICE_ISFAVORITE").equalsIgnoreCase("true")) {
                favoriteButton.setImageResource(R.drawable.no_love_edge);
            } else {
                favoriteButton.setImageResource(R.drawable.love_edge);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shuffle mode 0 shows the off icon; any other value counts as on.
     */
    private void updateShuffleIcon() {
        if(Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0){
            shuffleButton.setImageResource(R.drawable.shuff_off);
        }else{
            shuffleButton.setImageResource(R.drawable.shuff_on);
        }
    }

    private void updatePlayPauseIcon() {
        // isReady is checked first, so getMusicService is only called once the service is ready;
        // otherwise the play icon shows.
        if (common.isReady() && common.getMusicService().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
        }
    }

    /**
     * Maps repeat modes to icons: 0 is off, 1 is repeat, and 2 and 3 are both repeat-once. Any
     * other value leaves the current icon.
     */
    public void updateRepeatIcon() {
        if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 0){
            repeatButton.setImageResource(R.drawable.repeat_off);
        }else if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 2){
            repeatButton.setImageResource(R.drawable.repeat_once);
        }else if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 1){
            repeatButton.setImageResource(R.drawable.repeat);
        }else if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 3){
            repeatButton.setImageResource(R.drawable.repeat_once);
        }
    }

    /**
     * Takes a percentage and turns it into a View alpha, so 75 becomes 0.75. It changes only the
     * visible-side backgrounds chosen in init.
     */
    public void setBgAlpha(int alpha) {
        float alphaPercent = (float) alpha / 100;
        bgLeft.setAlpha(alphaPercent);
        bgRight.setAlpha(alphaPercent);
    }

    /**
     * Recolours the side backgrounds and the title from the named bar style. Both backgrounds must
     * be GradientDrawables for the casts to succeed.
     */
    public void applyTheme(String style) {

        EdgeTheme theme = new EdgeTheme(getContext(), DisplayUtils.getBarStyleRes(style));

        GradientDrawable leftDrawable = (GradientDrawable) bgLeft.getBackground();
        leftDrawable.setColor(theme.getBackgroundColor());

        GradientDrawable rightDrawable = (GradientDrawable) bgRight.getBackground();
        rightDrawable.setColor(theme.getBackgroundColor());

        songTextView.setTextColor(theme.getTextColor());

        // The four light-coloured styles get the light versions of the next and previous icons,
        // and every other style gets the default ones.
        if(theme.getStyleRes() == R.style.BarLight || theme.getStyleRes() == R.style.BarLime ||
                theme.getStyleRes() == R.style.BarYellow || theme.getStyleRes() == R.style.BarAmber){
            nextButton.setImageResource(R.drawable.music_next_theme_light);
            backButton.setImageResource(R.drawable.music_previous_theme_light);
        }else{
            nextButton.setImageResource(R.drawable.music_next);
            backButton.setImageResource(R.drawable.music_previous);
        }
    }

    /**
     * Shows one side and hides the other. When rootView is null, the left side is shown even if
     * isToRight is true.
     */
    public void setDirectionRight(boolean isToRight) {
        if (isToRight && rootView != null) {
            edgeLineRight.setVisibility(VISIBLE);
            right1.setVisibility(VISIBLE);
            right2.setVisibility(VISIBLE);
            edgeLineLeft.setVisibility(GONE);
            left1.setVisibility(GONE);
            left2.setVisibility(GONE);
        } else {
            edgeLineRight.setVisibility(GONE);
            right1.setVisibility(GONE);
            right2.setVisibility(GONE);
            edgeLineLeft.setVisibility(VISIBLE);
            left1.setVisibility(VISIBLE);
            left2.setVisibility(VISIBLE);
        }
    }

    /**
     * A null title keeps the current text, so callers can change only the play state.
     */
    public void updatePlayState(boolean isPlaying, String songTitle) {

        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
        }

        if (songTitle != null) {
            songTextView.setText(songTitle);
        }
    }

    /**
     * Same as updatePlayState, plus the favourite icon and a refresh of repeat and shuffle.
     * isFavorite is unboxed, so it has to be non-null.
     */
    public void updatePlayStateFavorite(boolean isPlaying, String songTitle, Boolean isFavorite) {

        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
        }

        if (songTitle != null) {
            songTextView.setText(songTitle);
        }

        if (isFavorite) {
            favoriteButton.setImageResource(R.drawable.no_love_edge);
        } else {
            favoriteButton.setImageResource(R.drawable.love_edge);
        }
        updateRepeatIcon();
        updateShuffleIcon();
    }

    public void refreshIcons() {
        updateRepeatIcon();
        updateShuffleIcon();
    }

    /**
     * Shows the art asynchronously. Success draws it as a circle with no padding; failure shows
     * the default image inset by 12dp (36px at density 3).
     */
    public void loadSongImage(String imageUri) {
        ImageLoader.getInstance().displayImage(imageUri, songImage, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                songImage.setImageBitmap(DisplayUtils.toCircle(bitmap));
                songImage.setPadding(0, 0, 0, 0);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                songImage.setImageResource(R.drawable.song_image_item);
                int padding = DisplayUtils.dpToPx(getContext(), 12.0F);
                songImage.setPadding(padding, padding, padding, padding);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * A true flag shows no_love_edge and a false one shows love_edge, the same mapping
     * loadSongInfo uses.
     */
    public void setFavoriteIcon(boolean isFavorite) {
        if (isFavorite) {
            favoriteButton.setImageResource(R.drawable.no_love_edge);
        } else {
            favoriteButton.setImageResource(R.drawable.love_edge);
        }
    }

    /**
     * Each call flips useSubBg and posts the matching fade. removeCallbacks first keeps at most
     * one pending copy of that runnable.
     */
    public void toggleBgEdge() {
        if(useSubBg) {
            useSubBg = false;
            handler.removeCallbacks(fadeInBgRunnable);
            handler.post(fadeInBgRunnable);
        }else{
            useSubBg = true;
            handler.removeCallbacks(fadeOutBgRunnable);
            handler.post(fadeOutBgRunnable);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the song image and the repeat button are handled here; other ids do nothing.
        switch (view.getId()){
            case R.id.image_song:
                Intent openActivity = new Intent(getContext(), MainService.class);
                openActivity.setAction("OPEN_ACTIVITY");
                getContext().startService(openActivity);
                break;
            // Cycles repeat 0 to 1 to 2 and back to 0. Mode 3 first resets repeat on the music
            // service, then goes to 0, and any other value is left unchanged.
            case R.id.image_repeat:
                if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 0){
                    Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 1);
                }else if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 1){
                    Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 2);
                }else if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 2){
                    Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
                }else if(Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE,0) == 3){
                    common.getMusicService().resetRepeat();
                    Preferences.getInstance().putInt(Preferences.PrefKey.REPEAT_MODE, 0);
                }
                updateRepeatIcon();
                break;
        }
    }

    /**
     * The bitmap is stored before toggling because the posted runnable reads bgBitmap when it
     * runs. A null bitmap gives the solid-colour background.
     */
    public void setBgEdge(Bitmap bitmap) {
        bgBitmap = bitmap;
        toggleBgEdge();
        // Both edge lines get the same bitmap, whichever side is visible.
        edgeLineRight.setImageBitmap(bitmap);
        edgeLineLeft.setImageBitmap(bitmap);
    }
}

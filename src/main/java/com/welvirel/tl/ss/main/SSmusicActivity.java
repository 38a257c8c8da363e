/*
 * Builds the main music-library screen: a header with search and an overflow menu, a horizontal
 * tab strip, a paging area of library pages and a bottom player fragment found by tag. Tab titles
 * are built once in onCreate, reordered from preferences when a saved order is valid, and the same
 * array feeds the tab adapter, the pager adapter and MediaLibrary. The fields userScrolling and
 * currentPage let the touch listener, tab callbacks, scroller item events and the pager's page
 * listener keep the strip and the pager on the same page, whichever side the user moves. Edit mode
 * is switched by broadcasts received only between onStart and onStop. The stored theme mode picks
 * the activity style before super.onCreate, and applyTheme then recolors the header and each page
 * fragment.
 */
package com.welvirel.tl.ss.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvirel.tl.ss.discretescrollview.DiscreteScrollView;
import com.welvirel.tl.ss.discretescrollview.transform.ScaleTransformer;
import com.welvirel.tl.ss.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.main.folder.FolderFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.FeedbackView;
import com.welvirel.tl.ss.music.DialogWelvirel.RateDialog;
import com.welvirel.music.album.AlbumFragment;
import com.welvirel.tl.ss.music.artist.ArtistFragment;
import com.welvirel.tl.ss.music.edge.ads.manager.AdManager;
import com.welvirel.tl.ss.music.edge.billing.ProVersionManager;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.setting.EdgeSettingFragment;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.music.genre.GenreFragment;
import com.welvirel.tl.ss.music.launcherActivity.LauncherPagerAdapter;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.listeners.HostCallback;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.NotScrollViewPager;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.search.SearchActivity;
import com.welvirel.tl.ss.music.songs.SongFragment;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Implements HostCallback so fragments can report song changes, handles clicks for the header
 * buttons and the menu entries, and listens to the tab strip's scroll and item-change events to
 * move the pager.
 */
public class SSmusicActivity extends AppCompatActivity implements HostCallback, View.OnClickListener, DiscreteScrollView.ScrollStateChangeListener<MainTabAdapter.TabHolder>, DiscreteScrollView.OnItemChangedListener<MainTabAdapter.TabHolder> {

    /**
     * Passing true clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so status bar icons draw light, and
     * applyTheme passes true for its dark backgrounds; passing false sets the flag for dark icons
     * on the day background. Other visibility bits already on the decor view are kept because the
     * flag is masked into the current value.
     */
    public static void setLightStatusBar(@NonNull Activity activity, boolean statusBarLight) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (statusBarLight) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private RelativeLayout titleContainer;
    private RelativeLayout titleContainerEdit;
    private TextView titleEdit;
    /**
     * Count of selectable items last reported by a fragment through the SUM_ITEM extra; the
     * select-all toggle shows it when everything is checked.
     */
    private int selectedCount;
    RadioButton radioTitle;
    MainBottomFragment bottomFragment;
    /**
     * Mirrors the state last applied by setEditMode; onBackPressed reads it to leave edit mode
     * instead of closing the screen.
     */
    private boolean editMode;
    LinearLayout menuEdit, menuEq, menuSetting, menuFeedback, menuRate, menuPolicy, menuRemoveAds;
    private ImageView searchButton, menuButton;
    private DiscreteScrollView tabScroller;
    MainTabAdapter tabAdapter;
    private View themeBackground;
    private TextView title1, title2;
    private NotScrollViewPager viewPager;
    private LauncherPagerAdapter pagerAdapter;
    /**
     * Page the pager last selected; onCurrentItemChanged scrolls the tab strip back to it when the
     * strip moved without a user touch.
     */
    private int currentPage;

    public ArrayList<Song> songs;
    private View disableTabView;

    String[] tabTitles;

    private Handler handler;
    private Common app;

    /**
     * Rebuilt on each showMenuDialog call, and the menu branches of onClick dismiss it, so those
     * branches assume the menu was opened first.
     */
    Dialog menuDialog;
    /**
     * Set on a touch-down or a tab press and consumed by the next onCurrentItemChanged, which
     * tells a user-driven tab change apart from one caused by the pager.
     */
    private boolean userScrolling = false;
    private boolean resumedOnce = false;

    /**
     * Used as the negative-button action of the feedback dialog; it only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Handles the edit-mode broadcasts registered in onStart. ACTION_STOP_EDITMODE leaves edit
     * mode; ACTION_CLICK_ON_EDIT_MODE may set the mode, store the total item count and refresh the
     * header count, each only when its extra is present. Intents with any other registered action
     * reach the last branch.
     */
    BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) { //stop edit mode
                setEditMode(false);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                // The mode is only changed when the sender includes this extra, so a broadcast
                // that only updates counts leaves the mode as it is.
                if (intent.hasExtra("NEED_UPDATE_TITLE")) {
                    setEditMode(intent.getBooleanExtra("NEED_UPDATE_TITLE", false));
                }
                if (intent.hasExtra("SUM_ITEM")) {
                    selectedCount = intent.getIntExtra("SUM_ITEM", 0);
                }
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                    updateEditTitle(intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0));
                }
            } else {
                intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE");
            }
        }
    };

    /**
     * Builds the mail from the feedback layout: the recipient resource may hold several addresses
     * separated by semicolons, and the subject is the resource text with a fixed suffix. Any
     * exception while reading the views or starting the chooser is printed, and the dialog is
     * dismissed either way.
     */
    private void sendFeedback(View dialogLayout, DialogInterface dialog, int which) {
        try {
            CheckBox checkBoxAttachLog = dialogLayout.findViewById(R.id.attach_log);
            EditText feedbackContent = dialogLayout.findViewById(R.id.feedback_content);
            String recipient = getString(R.string.feedback_mail);
            String[] mailTo = recipient.split(";");
            String subject = getString(R.string.feedback_subject) + " OneUI PRO ";
            String emailContent = feedbackContent.getText().toString();
            String dialogTitle = getString(R.string.feedback_title);
            sendEmail(mailTo, subject, dialogTitle, emailContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.dismiss();
    }

    /**
     * A count of zero shows the select-tracks prompt and dims the bottom bar actions; any other
     * count is shown as a number with the actions enabled. For example, a count of 3 shows "3" and
     * clears the dim.
     */
    private void updateEditTitle(int count) {
        if (count == 0) {
            titleEdit.setText(R.string.select_tracks);
            bottomFragment.setDimmed(true);

        } else {
            bottomFragment.setDimmed(false);
            titleEdit.setText(String.valueOf(count));
        }
    }

    /**
     * The edit header works as a select-all toggle: a click flips the radio, updates the title to
     * 0 or to the last reported selectedCount, and broadcasts ACTION_CHECK_ALL with true when
     * checking and false when unchecking so the page fragment can select or clear its items.
     */
    private void setupSelectAll() {
        titleContainerEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checkAll = true;
                if (radioTitle.isChecked()) {
                    radioTitle.setChecked(false);
                    updateEditTitle(0);
                    checkAll = false;
                } else {
                    radioTitle.setChecked(true);
                    updateEditTitle(selectedCount);
                }

                Intent intent = new Intent();
                intent.setAction("ACTION_CHECK_ALL");
                intent.putExtra("ACTION_CHECK_ALL", checkAll);
                sendBroadcast(intent);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        tabScroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    userScrolling = true;
                }

                return false;
            }
        });
    }

    /**
     * The default order is 0 favourites through 7 settings, so the default page 2 is tracks; an
     * order saved by ArrangeTabsDialogFragment replaces it. MediaLibrary receives the array.
     */
    private String[] loadTabTitles() {

        tabTitles = new String[]{
                getResources().getString(R.string.favorite),
                getResources().getString(R.string.title_playlist),
                getResources().getString(R.string.title_track),
                getResources().getString(R.string.title_alb),
                getResources().getString(R.string.title_artist),
                getResources().getString(R.string.title_genres),
                getResources().getString(R.string.title_folder),
                getResources().getString(R.string.title_setting),
        };
        // The order the user arranged (ArrangeTabsDialogFragment) replaces the default one.
        String[] arranged = new Gson().fromJson(Preferences.getInstance().getString(Preferences.PrefKey.TITLES, null), String[].class);
        // The saved order is used only when it holds every current default title. If the stored
        // titles were saved under a different language, for example, containsAll fails and the
        // default order is kept.
        if (arranged != null && Arrays.asList(arranged).containsAll(Arrays.asList(tabTitles))) {
            tabTitles = arranged;
        }
        // MediaLibrary gets the same array the adapters get, so all of them agree on which title
        // sits at which index.
        MediaLibrary.saveTitles(tabTitles);
        return tabTitles;
    }

    /**
     * Builds a fresh undecorated menu dialog with a transparent window background and routes every
     * entry to onClick. Entries that do not apply to the current page are hidden, and the window
     * is anchored to the top corner on the side chosen by the is_right_to_left resource. Any
     * failure is printed and no menu appears.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);
            Objects.requireNonNull(menuDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);

            menuEdit = menuDialog.findViewById(R.id.menu_edit);
            menuEdit.setOnClickListener(this);


            menuEq = menuDialog.findViewById(R.id.menu_eq);
            menuEq.setOnClickListener(this);

            menuSetting = menuDialog.findViewById(R.id.menu_setting);
            menuSetting.setOnClickListener(this);

            menuFeedback = menuDialog.findViewById(R.id.menu_feedback);
            menuFeedback.setOnClickListener(this);

            menuRate = menuDialog.findViewById(R.id.menu_rate);
            menuRate.setVisibility(View.VISIBLE);
            menuRate.setOnClickListener(this);

            menuPolicy = menuDialog.findViewById(R.id.menu_policy);
            menuPolicy.setVisibility(View.VISIBLE);
            menuPolicy.setOnClickListener(this);

            menuRemoveAds = menuDialog.findViewById(R.id.menu_remove_ads);
            menuRemoveAds.setVisibility(View.VISIBLE);
            menuRemoveAds.setOnClickListener(this);

            // The favourites page hides Edit, and the settings page hides both Edit and Settings;
            // every other page shows all entries.
            Fragment current = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (current instanceof FavoriteFragment) {
                menuEdit.setVisibility(View.GONE);
            } else if (current instanceof EdgeSettingFragment) {
                menuEdit.setVisibility(View.GONE);
                menuSetting.setVisibility(View.GONE);
            }

            WindowManager.LayoutParams layoutParams = menuDialog.getWindow().getAttributes();
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                layoutParams.gravity = Gravity.TOP | Gravity.START;
            } else {
                layoutParams.gravity = Gravity.TOP | Gravity.END;
            }


            menuDialog.getWindow().setAttributes(layoutParams);
            menuDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * System UI visibility applied to the decor view in onCreate; keep it in sync with
     * FLAG_LAYOUT_NO_LIMITS, which lets content draw behind the system bars.
     */
    final int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    /**
     * Always passes the mode to the tab adapter, then colors the header for modes 1 to 3: mode 1
     * uses the stored custom color with white text, mode 2 the day background with black text, and
     * mode 3 black with white text. Any other mode leaves the header as laid out but still runs
     * the fragment loop.
     */
    private void applyTheme() {
        int mode = SettingsStore.getInt(this, "THEME_COLOR_MODE");
        tabAdapter.setMode(mode);
        switch (mode) {
            case 1:
                int themeColor = SettingsStore.getInt(this, "SET_THEME_COLOR");
                // When the stored color equals -1993 the method returns here, so neither the
                // header nor the fragment loop below is updated.
                if (themeColor == -1993) return;

                themeBackground.setBackgroundColor(themeColor);
                int white = getResources().getColor(R.color.white);
                title1.setTextColor(white);
                title2.setTextColor(white);
                searchButton.setColorFilter(white);
                menuButton.setColorFilter(white);
                // The light-status-bar flag needs API 23 (M); older versions get a fixed gray
                // status bar so the icons stay readable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setLightStatusBar(this, true);
                } else {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.gray));
                }
                break;
            case 2:
                themeBackground.setBackgroundColor(getResources().getColor(R.color.day_mode_bg_main));
                int black = getResources().getColor(R.color.black);
                title1.setTextColor(black);
                title2.setTextColor(black);
                searchButton.setColorFilter(black);
                menuButton.setColorFilter(black);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setLightStatusBar(this, false);
                } else {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.gray));
                }
                break;
            case 3:
                themeBackground.setBackgroundColor(getResources().getColor(R.color.black));
                int white2 = getResources().getColor(R.color.white);
                title1.setTextColor(white2);
                title2.setTextColor(white2);
                searchButton.setColorFilter(white2);
                menuButton.setColorFilter(white2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setLightStatusBar(this, true);
                } else {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.gray));
                }
                break;
        }

        // Walks every pager index and calls each fragment type's own theme method. Each index is
        // in its own try, so a fragment that is not yet created or throws does not stop the others
        // from being recolored.
        for (int i = 0; i < tabTitles.length; i++) {
            try {
                Fragment fragment = pagerAdapter.getFragment(i);
                if (fragment instanceof PlaylistFragment) {
                    ((PlaylistFragment) fragment).applyTheme();
                } else if (fragment instanceof SongFragment) {
                    ((SongFragment) fragment).applyThemeColors();
                } else if (fragment instanceof AlbumFragment) {
                    ((AlbumFragment) fragment).applyThemeColors();
                } else if (fragment instanceof ArtistFragment) {
                    ((ArtistFragment) fragment).applyThemeColors();
                } else if (fragment instanceof GenreFragment) {
                    ((GenreFragment) fragment).updateTheme();
                } else if (fragment instanceof FolderFragment) {
                    ((FolderFragment) fragment).updateTheme();
                } else if (fragment instanceof FavoriteFragment) {
                    ((FavoriteFragment) fragment).applyThemeColors();
                } else if (fragment instanceof EdgeSettingFragment) {
                    ((EdgeSettingFragment) fragment).applyTheme();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onScroll(float scrollPosition, int currentPosition, int newPosition, @Nullable MainTabAdapter.TabHolder currentHolder, @Nullable MainTabAdapter.TabHolder newCurrentHolder) {

    }

    @Override
    public void onScrollStart(@Nullable MainTabAdapter.TabHolder viewHolder, int adapterPosition) {

    }

    /**
     * Entering edit mode locks paging, unchecks the select-all radio, swaps in the edit header,
     * fades the tab strip to 30% and shows an overlay over it so tabs cannot be changed; leaving
     * restores all of these. The bottom fragment is then told the new mode along with the current
     * page title.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            viewPager.setPagingEnabled(false);
            radioTitle.setChecked(false);
            titleContainerEdit.setVisibility(View.VISIBLE);
            titleContainer.setVisibility(View.INVISIBLE);
            tabScroller.setAlpha(0.3f);
            disableTabView.setVisibility(View.VISIBLE);
        } else {
            viewPager.setPagingEnabled(true);
            titleContainerEdit.setVisibility(View.INVISIBLE);
            titleContainer.setVisibility(View.VISIBLE);
            tabScroller.setAlpha(1f);
            disableTabView.setVisibility(View.INVISIBLE);
        }


        String title = String.valueOf(viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem()));
        bottomFragment.setEditMode(editMode, title);
    }

    /**
     * Sends a plain mail intent through a chooser titled dialogTitle, so the user picks the mail
     * app; an array of recipients fills the To field.
     */
    public void sendEmail(String[] mailTo, String subject, String dialogTitle, String emailContent) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/email");
        intent.putExtra(Intent.EXTRA_EMAIL, mailTo);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, emailContent);
        startActivity(Intent.createChooser(intent, dialogTitle));
    }

    @Override
    public void onScrollEnd(@Nullable MainTabAdapter.TabHolder viewHolder, int adapterPosition) {

    }

    /**
     * Created with the activity but initialised in each onResume; launchIntent starts activities
     * through it.
     */
    public AdManager adManager = new AdManager();

    public void launchIntent(Intent intent) {
        adManager.openActivity(intent);
    }

    /**
     * Tab presses mark the change as user-driven so onCurrentItemChanged moves the pager;
     * onTabSelected moves the pager directly with animation.
     */
    class TabCallback implements MainTabAdapter.TabListener {
        @Override
        public void onTabPressed() {
            userScrolling = true;
        }

        @Override
        public void onTabSelected(int position) {
            viewPager.setCurrentItem(position, true);
        }
    }

    /**
     * After a touch or tab press the pager follows the strip, for example a fling that lands on
     * index 4 opens page 4. Without one, the strip is sent back to currentPage, which keeps it on
     * the pager's page when the strip settles from a programmatic scroll.
     */
    @Override
    public void onCurrentItemChanged(@Nullable MainTabAdapter.TabHolder viewHolder, int adapterPosition) {
        if (userScrolling) {
            userScrolling = false;
            viewPager.setCurrentItem(adapterPosition, true);
        } else {
            tabScroller.smoothScrollToPosition(currentPage);
        }
    }

    /**
     * Keeps currentPage and the tab strip in step with the pager, whether the page changed through
     * a tab, the menu or a swipe.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            tabScroller.smoothScrollToPosition(position);
        }
    }


    /**
     * Shows the feedback form with Cancel and OK; OK hands the form view to sendFeedback. Any
     * exception while building or showing the dialog is printed and logged instead of propagating.
     */
    public void showFeedbackDialog() {
        try {
            View dialoglayout = new FeedbackView(this);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_feedback);
            builder.setTitle(R.string.feedback_subject);
            builder.setView(dialoglayout);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> sendFeedback(dialoglayout, dialog, which));
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SONGLACHO_EXCEPTION", "" + e.getMessage());
        }
    }


    /**
     * Opens the rating dialog with a threshold of 4 and lets the user dismiss it; this variant is
     * used from the menu.
     */
    public void showRateDialog() {
        try {
            RateDialog.Builder builder = new RateDialog.Builder(this)
                    .setThreshold(4f)
                    .setListener(new RateListener())
                    .setCancelable(true);

            RateDialog rd = builder.build();

            rd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog but not cancelable, used by onBackPressed so the prompt stays until the user
     * picks an option.
     */
    public void showRateDialogNonCancelable() {
        try {
            RateDialog.Builder builder = new RateDialog.Builder(this)
                    .setThreshold(4f)
                    .setListener(new RateListener())
                    .setCancelable(false);

            RateDialog rd = builder.build();

            rd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showRemoveAdsDialog() {
        DisplayUtils.showDonateDialog(new ProVersionManager(this), this);
    }

    /**
     * Called by fragments through HostCallback when a song is picked, so the bottom bar's
     * play/pause icon reflects the new state.
     */
    @Override
    public void onSongSelected() {
        bottomFragment.updatePlayPauseIcon();
    }

    /**
     * Back first leaves edit mode and broadcasts ACTION_STOP_EDITMODE so fragments clear their
     * selection. Otherwise, unless SHOW_NEVER is "true", a stored counter is clamped to at least 0
     * and increased: an even result shows the non-cancelable rate dialog and keeps the screen
     * open, an odd one closes it. For example, stored 3 becomes 4 and shows the dialog, while
     * stored -1 becomes 1 and exits.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            setEditMode(false);
            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            sendBroadcast(intent);
            return;
        }
        String neverRate = SettingsStore.getString(this, "SHOW_NEVER");
        if (neverRate.equalsIgnoreCase("true")) {
            super.onBackPressed();
            return;
        }
        int launchCount = SettingsStore.getInt(this, "lunch_count");
        if (launchCount < 0) {
            launchCount = 0;
        }
        launchCount++;
        SettingsStore.putInt(this, "lunch_count", launchCount);
        if (launchCount % 2 == 0) {
            showRateDialogNonCancelable();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Search and equalizer only build an intent, which is started once after the switch; every
     * other entry acts directly. Menu entries dismiss menuDialog first. All exceptions are printed
     * and logged, so a failing entry leaves the screen as it was.
     */
    @Override
    public void onClick(View view) {
        try {
            Intent intent = null;
            switch (view.getId()) {
                case R.id.search_btn:
                    intent = new Intent(this, SearchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case R.id.menu_main:
                    showMenuDialog();
                    break;
                case R.id.menu_edit:
                    menuDialog.dismiss();
                    // Sends the edit request to whichever page is showing; favourites and settings
                    // have no branch because showMenuDialog hides Edit for them.
                    Fragment current = pagerAdapter.getFragment(viewPager.getCurrentItem());
                    if (current instanceof PlaylistFragment) {
                        ((PlaylistFragment) current).enterEditMode();
                    } else if (current instanceof SongFragment) {
                        ((SongFragment) current).enterEditMode();
                    } else if (current instanceof AlbumFragment) {
                        ((AlbumFragment) current).enterEditMode();
                    } else if (current instanceof ArtistFragment) {
                        ((ArtistFragment) current).enterEditMode();
                    } else if (current instanceof GenreFragment) {
                        ((GenreFragment) current).enterEditMode();
                    } else if (current instanceof FolderFragment) {
                        ((FolderFragment) current).startEditMode();
                    }
                    break;
                case R.id.menu_setting:
                    // The pager is searched for a page titled exactly "SETTING"; if none matches,
                    // index 7 is used, which is the settings slot in the default tab order.
                    int position = 7;
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        if (pagerAdapter.getPageTitle(i).equals("SETTING")) {
                            position = i;
                            break;
                        }
                    }

                    viewPager.setCurrentItem(position);
                    menuDialog.dismiss();
                    break;
                case R.id.menu_eq:
                    menuDialog.dismiss();
                    intent = new Intent(this, EqualizerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case R.id.menu_feedback:
                    menuDialog.dismiss();
                    showFeedbackDialog();
                    break;
                case R.id.menu_rate:
                    menuDialog.dismiss();
                    showRateDialog();
                    break;
                case R.id.menu_policy:
                    menuDialog.dismiss();
                    // An exception while opening the policy page is caught here, so the outer
                    // handler does not log it as well.
                    try {
                        Intent policyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy"));
                        policyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(policyIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.menu_remove_ads:
                    menuDialog.dismiss();
                    showRemoveAdsDialog();
                    break;
            }
            if (intent != null)
                startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SONGLACHO_EXCEPTION", "" + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style must be set before super.onCreate and setContentView to apply; modes 1 and 3
        // share the dark style, mode 2 uses the day style, and any other value keeps the manifest
        // theme.
        switch (SettingsStore.getInt(this, "THEME_COLOR_MODE")) {
            case 1:
            case 3:
                this.setTheme(R.style.AppTheme2);
                break;
            case 2:
                setTheme(R.style.AppThemeDay);
                break;
        }
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        setContentView(R.layout.main_ssms_ac);
        themeBackground = findViewById(R.id.view_bg_theme_main);
        title1 = findViewById(R.id.title1);
        title2 = findViewById(R.id.title2);

        searchButton = findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);
        menuButton = findViewById(R.id.menu_main);
        menuButton.setOnClickListener(this);
        titleContainer = findViewById(R.id.title_container);
        titleContainerEdit = findViewById(R.id.title_container_edit);
        titleEdit = findViewById(R.id.title_edit);
        radioTitle = findViewById(R.id.radio_title);
        setupSelectAll();

        disableTabView = findViewById(R.id.disable_tab_view);
        app = (Common) getApplicationContext();
        handler = new Handler();

        // The queue comes from the running music service when the application reports ready,
        // otherwise from the stored database queue.
        songs = app.isReady() ? app.getMusicService().getQueue() : app.getMusicDatabase().getQueue();

        String[] tabStrings = loadTabTitles();
        tabScroller = findViewById(R.id.main_tab_trip);

        tabAdapter = new MainTabAdapter(tabStrings, this, new TabCallback());
        tabScroller.setAdapter(tabAdapter);
        // The strip starts on the last saved page, defaulting to 2 (tracks in the default order),
        // matching the pager set further down.
        tabScroller.scrollToPosition(Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 2));
        tabScroller.setSlideOnFling(true);
        tabScroller.setSlideOnFlingThreshold(900);
        tabScroller.setItemTransitionTimeMillis(100);
        tabScroller.setFadingEdgeLength(70);
        tabScroller.setHorizontalFadingEdgeEnabled(true);
        tabScroller.setOverScrollEnabled(false);
        tabScroller.addScrollStateChangeListener(this);
        tabScroller.addOnItemChangedListener(this);
        // Eight offscreen items lets all tabs of the default set be laid out at once, and the
        // transformer scales the centered tab up to 1.25 and side tabs down to 0.65.
        tabScroller.setOffscreenItems(8);
        tabScroller.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1.25f)
                .setMinScale(0.65f)
                .build());
        setupTouchListener();

        // Handle overlapping nav bar
        View bottomBar = findViewById(R.id.bottom_bar);
        View floatBg = findViewById(R.id.main_float_bg);

        // FLAG_LAYOUT_NO_LIMITS lets the layout run under the navigation bar, so the bottom bar is
        // lifted by the bar's height to stay visible.
        int navBarHeight = DisplayUtils.getNavigationBarHeight(this);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        params.setMargins(0, 0, 0, navBarHeight);
        bottomBar.setLayoutParams(params);

        viewPager = findViewById(R.id.main_all_viewpager);
        pagerAdapter = new LauncherPagerAdapter(getSupportFragmentManager(), tabStrings, this);
        viewPager.setAdapter(pagerAdapter);

        // Keeps up to six pages on each side of the current one alive, which keeps those fragments
        // in place for applyTheme and the menu's page lookups.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setCurrentItem(Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 2));
        // The listener below misses this first selection, so currentPage is set from it here.
        currentPage = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new PageChangeListener());

        // The bottom fragment is looked up by tag, so the layout must hold a fragment tagged
        // "bottom_fragment"; setEditMode, onSongSelected and onResume call it without a null
        // check.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");
        // Shows the remove-ads dialog only on the first run: the flag defaults to true and is
        // cleared before the dialog opens, so it never shows again.
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.SORRY_USER, true)) {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.SORRY_USER, false);
            showRemoveAdsDialog();
        }


        // Runs last because it needs the views, the tab adapter and the pager adapter set above.
        applyTheme();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the visible page so onResume and the next onCreate reopen the same tab.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, viewPager.getCurrentItem());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Initialises the ad manager on each resume, then reopens the saved page and refreshes the
        // play/pause icon, which may have changed while the screen was hidden.
        adManager.init(this);
        viewPager.setCurrentItem(Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 2));
        bottomFragment.updatePlayPauseIcon();

        if (!resumedOnce) {
            resumedOnce = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so edit-mode and now-playing broadcasts are
        // handled only while the activity is visible; the register and unregister calls must stay
        // paired.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        filter.addAction("ACTION_STOP_EDITMODE");

        this.registerReceiver(editModeReceiver, filter);
    }


    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(editModeReceiver);
    }


    class RateListener implements RateDialog.Builder.RateDialogListener {
    }
}

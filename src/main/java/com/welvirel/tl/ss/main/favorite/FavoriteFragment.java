/*
 * Shows the user's favorite items in a grid and lets an edit mode act on them through broadcasts.
 * onCreateView builds the grid, registers an inner receiver for edit-mode actions and applies the
 * theme colors. onResume reloads the list from the app's music database each time the fragment
 * comes back to the foreground. The receiver turns each action into one call on the adapter. After
 * a removal it reloads the grid and broadcasts the stop action, which this same receiver then
 * handles by leaving edit mode.
 */
package com.welvirel.tl.ss.main.favorite;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.slc.RoundedCornerBlackLinearLayout;
import com.welvirel.tl.ss.slc.RoundedCornerLinearLayout;
import com.ssms.slc.oneui3.R;

@SuppressLint("ValidFragment")
public class FavoriteFragment extends Fragment {
    public static final String TAG;

    static {
        TAG = "c";
    }

    /**
     * Created in onCreateView; onResume, enterEditMode and the receiver all call it, so each of
     * them needs the view to have been built first.
     */
    LibraryGridAdapter adapter;
    Common app;
    Context context;
    RoundedCornerLinearLayout roundedCornerLayout;
    RoundedCornerBlackLinearLayout roundedCornerBlackLayout;
    View rootView;
    private View backgroundView;
    private RecyclerView recyclerView;

    private FavoriteEditReceiver editReceiver;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so this relies on onCreateView having run.
        getContext().unregisterReceiver(editReceiver);
    }

    public FavoriteFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries favorites on every resume, so items added elsewhere show up when the user
        // returns; the receiver also calls this directly after a removal.
        adapter.setItems(app.getMusicDatabase().getFavoriteItems());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything below relies on getContext() already being attached, since the application, context
        // and grid size are all read from it.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        app = (Common) getContext().getApplicationContext();
        context = getContext();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fav_recycle);
        adapter = new LibraryGridAdapter(this);
        // The column count is read once here, so a change to Common.getGridColumns() takes effect
        // only when the view is rebuilt.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), Common.getGridColumns());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_REMOVE");
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // Registered for the life of the view, unregistered in onDestroyView.
        editReceiver = new FavoriteEditReceiver();
        // Only senders holding Common.APP_BROADCAST_PERMISSION reach this receiver, and the null
        // handler makes onReceive run on the main thread.
        getContext().registerReceiver(editReceiver, filter, Common.APP_BROADCAST_PERMISSION, null);
        backgroundView = rootView.findViewById(R.id.bg_round_main);
        roundedCornerLayout = (RoundedCornerLinearLayout) rootView.findViewById(R.id.r_corner);
        roundedCornerBlackLayout = (RoundedCornerBlackLinearLayout) rootView.findViewById(R.id.r_corner_black);

        // Must come after the three findViewById calls and after the context field is set, since
        // applyThemeColors uses all of them.
        applyThemeColors();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void enterEditMode() {
        adapter.enterEditMode();
    }

    public void applyThemeColors() {
        // Mode 1 uses a stored custom color, mode 2 uses white with day_mode_bg_main corners, and
        // mode 3 uses round_fragment_bg with black corners; any other value leaves the views as
        // inflated.
        switch (SettingsStore.getInt(getContext(), "THEME_COLOR_MODE")) {
            case 1:
                final int color = SettingsStore.getInt(getContext(), "SET_THEME_COLOR");
                int alphaPos = SettingsStore.getInt(context, "SET_THEME_COLOR_A_POS");
                backgroundView.setBackgroundColor(color);
                roundedCornerBlackLayout.setVisibility(View.VISIBLE);
                roundedCornerBlackLayout.setRoundedCorners(3);
                roundedCornerLayout.setRoundedCorners(3);
                roundedCornerLayout.setCornerColor(3, color);
                // Alpha is 255 minus the stored position, so a stored position of 55 gives 255 -
                // 55 = 200.
                roundedCornerLayout.setAlpha(255 - alphaPos);
                break;
            case 2:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.white));
                roundedCornerBlackLayout.setVisibility(View.GONE);
                roundedCornerLayout.setRoundedCorners(3);
                roundedCornerLayout.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                break;
            // Unlike mode 2, this does not change roundedCornerBlackLayout, so its visibility
            // stays as the layout or an earlier call left it.
            case 3:
                backgroundView.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                roundedCornerLayout.setRoundedCorners(3);
                roundedCornerLayout.setCornerColor(3, getResources().getColor(R.color.black));
                break;
        }
    }

    /**
     * Maps each edit-mode action to one adapter call; matching ignores case.
     */
    class FavoriteEditReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                if (adapter != null) {
                    adapter.exitEditMode();
                }
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                // A missing extra is read as false.
                boolean checkAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                adapter.selectAll(checkAll);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                adapter.playSelected();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                adapter.shareSelected();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
                adapter.removeSelected();
                // Reloads favorites so removed items leave the grid. The stop broadcast below then
                // makes this same receiver call exitEditMode, and it also reaches any other
                // receiver registered for that action.
                onResume();
                Intent stopIntent = new Intent();
                stopIntent.setAction("ACTION_STOP_EDITMODE");
                FavoriteFragment.this.context.sendBroadcast(stopIntent);
            }
        }
    }
}

/*
 * Builds the playlist screen from two lists: four fixed built-in entries, and user playlists shown
 * through a PlaylistPickerAdapter that starts empty. Each onResume runs a new PlaylistLoader, and
 * setPlaylists is the way in for a new list. Between onStart and onStop a receiver takes the
 * edit-mode actions as broadcasts and passes them to the adapter, dimming or restoring the rest of
 * the screen to match. applyTheme styles the background layers from a stored theme mode. The add
 * button opens the create dialog only once storage write permission is held.
 */
package com.welvirel.tl.ss.music.playList;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.ss.main.bottom.PlaylistPickerAdapter;
import com.welvirel.tl.ss.main.playlist.PlaylistAdapter;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.listeners.HostCallback;
import com.welvirel.tl.ss.music.dialogs.CreatePlaylistDialog;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.RecyclerScrollListener;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.model.IdNamePair;
import com.welvirel.tl.ss.slc.RoundedCornerBlackLinearLayout;
import com.welvirel.tl.ss.slc.RoundedCornerLinearLayout;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

    private View rootView;
    private ArrayList<IdNamePair> playlists;
    private PlaylistPickerAdapter editModeAdapter;
    private RecyclerView playlistRecycler;
    private RecyclerView defaultPlaylistView;

    private Common app;
    private HostCallback callback;
    private FastScroller fastScroller;
    private Context context;
    TextView addButton;
    RoundedCornerLinearLayout roundedCorner;
    RoundedCornerBlackLinearLayout roundedCornerBlack;
    private View mainBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If any step throws, the remaining steps are skipped and the fields they would set stay
        // null. The inflated view is still returned, or null if inflation itself failed.
        try {
            rootView = inflater.inflate(R.layout.fragment_playlist_layout, container, false);
            // context must be set first: app, applyTheme and defaultPlaylists all read it.
            context = getContext();
            setHasOptionsMenu(true);
            app = (Common) context.getApplicationContext();
            // These three views must be found before applyTheme, which writes to all of them.
            this.mainBackground = this.rootView.findViewById(R.id.bg_round_main);
            this.roundedCorner = this.rootView.findViewById(R.id.r_corner);
            this.roundedCornerBlack = this.rootView.findViewById(R.id.r_corner_black);
            this.applyTheme();
            this.addButton = this.rootView.findViewById(R.id.add_playlist);
            this.setupAddButton();
            defaultPlaylistView = rootView.findViewById(R.id.default_playlist);
            // The built-in list is fixed at creation; only playlistRecycler is refreshed by the
            // loader.
            defaultPlaylistView.setAdapter(new PlaylistAdapter(this, defaultPlaylists()));
            playlistRecycler = rootView.findViewById(R.id.recyclerView);
            playlistRecycler.setLayoutManager(new LinearLayoutManager(context));

            fastScroller = rootView.findViewById(R.id.fast_scroller);
            fastScroller.setRecyclerView(playlistRecycler);

            // The adapter starts with no playlists and is filled later through setPlaylists.
            editModeAdapter = new PlaylistPickerAdapter(this);
            playlistRecycler.setAdapter(editModeAdapter);
            playlistRecycler.addOnScrollListener(new RecyclerScrollListener() {});

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    private void setupAddButton() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Without permission, the request is sent and a toast is shown, but no dialog
                // opens. The user has to tap again once permission is granted.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
                    Toast.makeText(getContext(), "Not have WRITE_STORAGE permission. Please try again!", Toast.LENGTH_LONG).show();

                } else {
                    //has permission
                    CreatePlaylistDialog createPlaylistDialog = new CreatePlaylistDialog();
                    createPlaylistDialog.show(getActivity().getSupportFragmentManager(), "FRAGMENT_TAG");
                }
            }
        });
    }

    // Text colour is currently left as it is.
    private void applyTextColor(int textColor) {
    }

    /**
     * The list order is the display order and differs from the id order: -1, -3, -4, -2.
     */
    private ArrayList<IdNamePair> defaultPlaylists() {
        ArrayList<IdNamePair> playlists = new ArrayList<>();
        playlists.add(0, new IdNamePair(-1L, context.getString(R.string.recentyl_added)));
        playlists.add(1, new IdNamePair(-3L, context.getString(R.string.top_played)));
        playlists.add(2, new IdNamePair(-4L, context.getString(R.string.recently_played)));
        playlists.add(3, new IdNamePair(-2L, context.getString(R.string.favorites)));
        return playlists;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loader is made on each call, because the receiver also calls onResume directly to
        // reload after changes.
        PlaylistLoader playlistLoader = new PlaylistLoader(this);
        playlistLoader.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // callback is set only when hosted by SSmusicActivity and stays null otherwise.
        if (context instanceof SSmusicActivity) {
            callback = (HostCallback) context;
        }
    }

    public void setPlaylists(ArrayList<IdNamePair> playlists) {
        try {
            this.playlists = playlists;
            // The adapter gets the list before the size check. A null list therefore throws at the
            // check, the exception is caught, and the recycler's visibility is left as it was.
            editModeAdapter.setPlaylists(playlists);
            editModeAdapter.notifyDataSetChanged();
            if (this.playlists.size() == 0) {
                // INVISIBLE hides the list but keeps its space in the layout.
                playlistRecycler.setVisibility(View.INVISIBLE);
            } else {
                playlistRecycler.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyTheme() {
        int txColor;
        int color;
        int alpha;
        // Any mode other than 1, 2 or 3 returns without touching the views or the text colour.
        switch (SettingsStore.getInt(getContext(), "THEME_COLOR_MODE")) {
            case 1:
                color = SettingsStore.getInt(getContext(), "SET_THEME_COLOR");
                alpha = SettingsStore.getInt(context, "SET_THEME_COLOR_A_POS");
                this.mainBackground.setBackgroundColor(color);//set color here
                this.roundedCornerBlack.setVisibility(View.VISIBLE);
                this.roundedCornerBlack.setRoundedCorners(3);
                this.roundedCorner.setRoundedCorners(3);
                this.roundedCorner.setCornerColor(3, color);
                // The stored value is subtracted from full opacity; for example, a stored 55 gives
                // an alpha of 200.
                this.roundedCorner.setAlpha(255 - alpha);
                txColor = getContext().getResources().getColor(R.color.white);
                break;
            case 2:
                this.mainBackground.setBackgroundColor(getResources().getColor(R.color.white));//set color here
                // Mode 2 hides the black corner layer. Mode 3 does not set its visibility, so the
                // layer keeps whatever state it already had.
                this.roundedCornerBlack.setVisibility(View.GONE);
                this.roundedCorner.setRoundedCorners(3);
                this.roundedCorner.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                txColor = getContext().getResources().getColor(R.color.day_mode_text_color);
                break;
            case 3:
                this.mainBackground.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));//set color here
                this.roundedCorner.setRoundedCorners(3);
                this.roundedCorner.setCornerColor(3, getResources().getColor(R.color.black));
                txColor = getContext().getResources().getColor(R.color.white);
                break;
            default:
                return;
        }
        this.applyTextColor(txColor);
    }

    /**
     * This only switches the adapter. Dimming the other views happens when
     * ACTION_CLICK_ON_EDIT_MODE arrives at the receiver.
     */
    public void enterEditMode() {
        editModeAdapter.enterEditMode();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter iFilter = new IntentFilter();
        // Actions with no branch of their own in the receiver, such as UPDATE_PLAYLIST and the
        // now-playing update, fall to its last branch and reload the playlists.
        iFilter.addAction("UPDATE_PLAYLIST");
        iFilter.addAction("ACTION_STOP_EDITMODE");
        iFilter.addAction("ACTION_CHECK_ALL");
        iFilter.addAction("EDIT_MODE_PLAY");
        iFilter.addAction("EDIT_MODE_SHARE");
        iFilter.addAction("EDIT_MODE_ADD");
        iFilter.addAction("EDIT_MODE_REMOVE");
        iFilter.addAction("EDIT_MODE_RENAME");
        iFilter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        iFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");

        // Registration here is matched by the unregister in onStop(); the two must stay paired, or
        // unregisterReceiver throws or the receiver leaks.
        getContext().registerReceiver(editModeReceiver, iFilter, Common.APP_BROADCAST_PERMISSION, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(editModeReceiver);
    }

    private void setEditMode(boolean enable) {
        // float_view is looked up again on each call rather than kept in a field.
        final View restoreButton = rootView.findViewById(R.id.float_view);
        if (enable) {
            // While edit mode is on, the built-in list and the add button are faded to 30%
            // opacity.
            defaultPlaylistView.setAlpha(0.3F);
            addButton.setAlpha(0.3F);
            restoreButton.setVisibility(View.VISIBLE);
        } else {
            defaultPlaylistView.setAlpha(1F);
            addButton.setAlpha(1F);
            restoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Actions are compared ignoring case. Only the stop branch checks editModeAdapter for null;
     * the other branches call it directly.
     */
    BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                if (editModeAdapter != null)
                    editModeAdapter.exitEditMode();
                setEditMode(false);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                setEditMode(true);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                // If the extra is missing it defaults to false, so the adapter is told to deselect
                // all.
                boolean select = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                editModeAdapter.selectAll(select);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                editModeAdapter.playSelected();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                editModeAdapter.openAddOptions();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                editModeAdapter.shareSelected();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
                editModeAdapter.deleteSelected();
                // After deleting, the list is reloaded, then ACTION_STOP_EDITMODE is sent. This
                // receiver is registered for that action, so if it is still registered it also
                // runs the stop branch.
                onResume();
                Intent updt = new Intent();
                updt.setAction("ACTION_STOP_EDITMODE");
                PlaylistFragment.this.context.sendBroadcast(updt);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_RENAME")) {
                // Renaming ends edit mode the same way but does not reload here.
                editModeAdapter.renameSelected();
                Intent updt = new Intent();
                updt.setAction("ACTION_STOP_EDITMODE");
                PlaylistFragment.this.context.sendBroadcast(updt);
            } else {
                // Every other registered action triggers a full reload.
                onResume();
            }
        }
    };
}

/*
 * Shows one artist's songs and albums as two swipeable pages under a tab strip. onCreateView
 * builds a ViewPager whose inner adapter creates each page on demand: position 0 goes through
 * setupListPage (song list filled by SongLoadTask), any other through setupGridPage (album grid
 * filled from MediaLibrary), both filtered by artistId. applyTheme recolors the background and
 * rounded-corner layouts from the saved color mode. A broadcast receiver, registered in onStart
 * and removed in onStop, redraws the song list when a now-playing update arrives.
 */
package com.welvirel.tl.ss.main.artist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.main.loader.SongLoadTask;
import com.welvirel.tl.ss.main.songlist.SongListAdapter;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.slc.RoundedCornerBlackLinearLayout;
import com.welvirel.tl.ss.slc.RoundedCornerLinearLayout;
import com.ssms.slc.oneui3.R;

public class ArtistFragment extends Fragment {

    RelativeLayout listPage, gridPage;
    ViewPager viewPager;
    SongListAdapter listAdapter;
    RecyclerView listRecycler;
    AlbumGridAdapter gridAdapter;
    RecyclerView gridRecycler;
    /**
     * Filter key passed with "ARTIST" to both page loaders; only the one-argument constructor sets
     * it.
     */
    private String artistId;
    private View themeBackground;
    RoundedCornerLinearLayout cornerLayout;
    RoundedCornerBlackLinearLayout blackCornerLayout;
    View rootView;

    /**
     * Needed for recreation by the framework; artistId stays null on this path.
     */
    public ArtistFragment() {
    }

    /**
     * The id lives in a field, not in the fragment's arguments, so the lint check against
     * non-default fragment constructors is suppressed.
     */
    @SuppressLint("ValidFragment")
    public ArtistFragment(String artistId) {
        this.artistId = artistId;
    }

    private void setupListPage(RelativeLayout container) {
        // With a non-null root, View.inflate attaches the layout to container and returns
        // container itself, so listPage is the pager page that gets added to the ViewPager.
        listPage = (RelativeLayout) View.inflate(getContext(), R.layout.artist_page1, container);
        // Both pages use the same RecyclerView id; the lookup is scoped to this page, so the grid
        // page's copy is never found here.
        listRecycler = (RecyclerView) listPage.findViewById(R.id.recyclerViewArtist);
        listRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        // here goes List Adapter
        listAdapter = new SongListAdapter(getContext());
        // Each call creates a new adapter and load task, replacing the listAdapter field that the
        // broadcast receiver refreshes.
        listRecycler.setAdapter(listAdapter);
        (new SongLoadTask(listAdapter, "ARTIST", artistId)).execute();
    }

    private void setupGridPage(RelativeLayout container) {
        gridPage = (RelativeLayout) View.inflate(getContext(), R.layout.artist_page2, container);
        gridRecycler = (RecyclerView) gridPage.findViewById(R.id.recyclerViewArtist);
        // Column count comes from Common.getGridColumns.
        gridRecycler.setLayoutManager(new GridLayoutManager(getContext(), Common.getGridColumns()));

        // here goes Grid Adapter
        gridAdapter = new AlbumGridAdapter(this);
        gridRecycler.setAdapter(gridAdapter);
        // Albums are fetched on the calling thread, during page creation.
        gridAdapter.setAlbums(MediaLibrary.getAlbumsFor("ARTIST", artistId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the fragment framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_artist_ss, container, false);
        ArtistPagerAdapter pageAdapter = new ArtistPagerAdapter(getContext().getApplicationContext());
        viewPager = (ViewPager) rootView.findViewById(R.id.artist_vp);
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(0);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        // Tab labels come from the adapter's getPageTitle, one tab for each of its two pages.
        tabLayout.setupWithViewPager(viewPager);
        themeBackground = rootView.findViewById(R.id.bg_round_main);
        cornerLayout = (RoundedCornerLinearLayout) rootView.findViewById(R.id.r_corner);
        blackCornerLayout = (RoundedCornerBlackLinearLayout) rootView.findViewById(R.id.r_corner_black);
        // Must follow the three lookups above, because applyTheme dereferences these fields.
        applyTheme();
        return rootView;
    }

    /**
     * Mode 1 applies the saved color to the background and corners, shows the black layer and sets
     * corner alpha to 255 minus the saved position (55 gives 200). Mode 2 uses white with day-mode
     * corners and hides the black layer. Mode 3 uses black corners and leaves the black layer's
     * visibility as it was. Any other value changes nothing.
     */
    public void applyTheme() {
        switch (SettingsStore.getInt(getContext(), "THEME_COLOR_MODE")) {
            case 1:
                int themeColor = SettingsStore.getInt(getContext(), "SET_THEME_COLOR");
                int alphaPos = SettingsStore.getInt(getContext(), "SET_THEME_COLOR_A_POS");
                themeBackground.setBackgroundColor(themeColor);
                this.blackCornerLayout.setVisibility(View.VISIBLE);
                this.blackCornerLayout.setRoundedCorners(3);
                this.cornerLayout.setRoundedCorners(3);
                this.cornerLayout.setCornerColor(3, themeColor);
                this.cornerLayout.setAlpha(255 - alphaPos);
                break;
            case 2:
                themeBackground.setBackgroundColor(getResources().getColor(R.color.white));
                this.blackCornerLayout.setVisibility(View.GONE);
                this.cornerLayout.setRoundedCorners(3);
                this.cornerLayout.setCornerColor(3, getResources().getColor(R.color.day_mode_bg_main));
                break;
            case 3:
                themeBackground.setBackgroundColor(getResources().getColor(R.color.round_fragment_bg));
                this.cornerLayout.setRoundedCorners(3);
                this.cornerLayout.setCornerColor(3, getResources().getColor(R.color.black));
                break;
        }
    }

    class ArtistPagerAdapter extends PagerAdapter {
        private Context context;

        ArtistPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated unattached, then used as the root into which the setup method inflates the
            // page content.
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.service_pager, container, false);

            if (position == 0) {
                // listPage is this same layout, now holding the page content, and it is added to
                // the pager here.
                setupListPage(layout);
                ((ViewPager) container).addView(listPage);
                return listPage;
            }

            setupGridPage(layout);
            ((ViewPager) container).addView(gridPage);
            return gridPage;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            // obj is the page view returned by instantiateItem, so it is removed directly.
            container.removeView((RelativeLayout) obj);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view serves as its own key object.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return context.getString(R.string.title_track);
            } else {
                return context.getString(R.string.title_alb);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        intentFilter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        intentFilter.addAction("ACTION_STOP_EDITMODE");
        // The receiver is unregistered in onStop, so it is active only while the fragment is
        // started.
        getContext().registerReceiver(this.updateReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(this.updateReceiver);
    }

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only an action other than the two edit-mode ones, here the now-playing update,
            // reaches notifyDataSetChanged, which redraws the song rows. The two edit-mode actions
            // leave the views as they are. Matching ignores case.
            if (!action.equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                if (action.equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                    intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE");
                    intent.hasExtra("NEED_UPDATE_TITLE");
                    intent.hasExtra("SUM_ITEM");
                } else {
                    intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE");
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}

/*
 * Maps each tab title to a new page fragment by comparing it with the app's localized title
 * strings, and records the fragment the pager actually attaches at each position. getItem only
 * creates fragments; instantiateItem stores what the base class returns so getFragment can reach
 * the live page, which may be one the FragmentManager restored rather than one getItem made.
 */
package com.welvirel.tl.ss.music.launcherActivity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.ssms.slc.oneui3.R;
import com.welvirel.music.album.AlbumFragment;
import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.main.folder.FolderFragment;
import com.welvirel.tl.ss.music.artist.ArtistFragment;
import com.welvirel.tl.ss.music.edge.setting.EdgeSettingFragment;
import com.welvirel.tl.ss.music.genre.GenreFragment;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.songs.SongFragment;

/**
 * The main screen's pages, one per tab title: each title names the list its page shows.
 */
public class LauncherPagerAdapter extends FragmentPagerAdapter {
    private final String[] titles;
    private final Context context;
    /**
     * Same length as titles; an entry stays null until that page is instantiated.
     */
    private final Fragment[] fragments;

    public LauncherPagerAdapter(FragmentManager fm, String[] titles, Context context) {
        super(fm);
        this.titles = titles;
        this.context = context;
        this.fragments = new Fragment[titles.length];
    }

    @Override
    public Fragment getItem(int position) {
        // Titles are matched as text, so the order of the titles array alone decides which page
        // sits at which position.
        String title = titles[position];
        if (title.equals(context.getString(R.string.favorite))) {
            return new FavoriteFragment();
        } else if (title.equals(context.getString(R.string.title_playlist))) {
            return new PlaylistFragment();
        } else if (title.equals(context.getString(R.string.title_alb))) {
            return new AlbumFragment();
        } else if (title.equals(context.getString(R.string.title_artist))) {
            return new ArtistFragment();
        } else if (title.equals(context.getString(R.string.title_genres))) {
            return new GenreFragment();
        } else if (title.equals(context.getString(R.string.title_folder))) {
            return new FolderFragment();
        } else if (title.equals(context.getString(R.string.title_setting))) {
            return new EdgeSettingFragment();
        }
        // Any title matching none of the strings above, the songs title among them, gets the songs
        // list.
        return new SongFragment();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment the FragmentManager already holds without calling
        // getItem, so the cache takes this return value.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    /** The page's fragment once the pager has made it, else null. */
    public Fragment getFragment(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}

/*
 * Holds its own copy of the queue, refilled whole by updateData, and binds each row's title and
 * artist straight from that copy by position.
 */
package com.welvirel.tl.ss.music.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;

/**
 * The song strip of the now-playing bottom bar: one full-width row (title, artist) per queued
 * song, in queue order, so a row's position is the song's queue index.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongHolder> {

    private final Context context;
    private final ArrayList<Song> songs = new ArrayList<>();

    public SongListAdapter(Fragment fragment, Context context) {
        this.context = context;
    }

    /**
     * Copies the items rather than keeping the caller's list, so later changes to that list are
     * not seen until the next call; notifyDataSetChanged rebinds every row.
     */
    public void updateData(ArrayList<Song> data) {
        songs.clear();
        songs.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent to get its layout parameters but not attached, since
        // RecyclerView attaches holders itself.
        return new SongHolder(LayoutInflater.from(context).inflate(R.layout.item_bottom_bar_song, parent, false));
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        holder.title.setText(songs.get(position).title);
        holder.artist.setText(songs.get(position).artist);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView artist;

        SongHolder(View view) {
            super(view);
            title = view.findViewById(R.id.bottom_song_title);
            artist = view.findViewById(R.id.bottom_song_artist);
            // Only the title gets the custom typeface; the artist keeps the font set in the
            // layout.
            title.setTypeface(FontUtils.getTypeface(view.getContext(), "Futura-Bold-Font"));
        }
    }
}

/*
 * Shows playlist names in a RecyclerView and starts playback of a playlist when its row is tapped.
 * Each tap loads that playlist's songs from MediaLibrary and passes them to the playback handler,
 * starting at the first song. It then broadcasts an action that asks the player UI to refresh. As
 * a LabelProvider it supplies the first letter of each name for a fast-scroll label.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.LabelProvider;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.model.IdNamePair;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter implements LabelProvider {

    Context context;

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Safe before setPlaylists is called or after it is given null.
        return playlists == null ? 0 : playlists.size();
    }

    class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;

        public PlaylistHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.gridViewTitleText);
            // The typeface is fetched again for every holder created.
            this.titleView.setTypeface(FontUtils.getTypeface(itemView.getContext().getApplicationContext(), "Futura-Book-Font"));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A holder without an adapter position (-1), e.g. while the list is replaced, ignores
            // the tap.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // The songs are fetched synchronously on the main thread by passing the playlist id as
            // a string in "PLAYLISTS" mode.
            ArrayList<Song> playlistSongs = MediaLibrary.getSongs("PLAYLISTS",String.valueOf(playlists.get(getAdapterPosition()).id));
            // An empty playlist starts nothing and sends no broadcast.
            if (playlistSongs.size() > 0) {
                ((Common) context.getApplicationContext()).getPlaybackHandler().playFrom(playlistSongs, 0);

                // The CHANGE_LIST_SONG extra marks that the playing queue was replaced, not only
                // the current song.
                Intent swapQueue = new Intent("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
                swapQueue.putExtra("CHANGE_LIST_SONG", true);
                context.sendBroadcast(swapQueue);
            }
        }
    }

    private ArrayList<IdNamePair> playlists;

    /**
     * Called from onBindViewHolder; the position indexes playlists directly.
     */
    public void bindHolder(PlaylistHolder holder, int position) {
        holder.titleView.setText(playlists.get(position).name);
    }

    /**
     * Called from onCreateViewHolder; each row inflates list_layout_sv without attaching it to the
     * parent.
     */
    public PlaylistHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_sv, parent, false);
        return new PlaylistHolder(view);
    }

    /**
     * Stores the given list itself and redraws every row; null is allowed and shows nothing.
     */
    public void setPlaylists(ArrayList<IdNamePair> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((PlaylistHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public String getLabel(int position) {

        try {
            // The label is a name's first character, e.g. "Rock" gives "R"; an empty list gives
            // "-", and any exception, such as an empty name, also gives "-".
            return playlists.size() > 0 ? String.valueOf(playlists.get(position).name.charAt(0)) : "-";
        } catch (Exception e) {
            e.printStackTrace();
           return "-";
        }
    }
}

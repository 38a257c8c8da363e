/*
 * Shows SongItem entries as rows of title, artist and formatted duration, and gives the fast
 * scroller a section title for each position. A tap passes the adapter position to
 * RingdroidSelectActivity.onSongSelected, and a long press passes it to onSongLongPressed.
 * setSongs swaps the list and redraws every row.
 */
package com.welvirel.tl.ss.music.songCutter.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvirel.tl.ss.music.songCutter.Ringdroid.MediaUtils;
import com.welvirel.tl.ss.music.songCutter.Views.SectionTitleProvider;
import com.welvirel.tl.ss.music.songCutter.activities.RingdroidSelectActivity;
import com.welvirel.tl.ss.music.songCutter.models.SongItem;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class SongsAdapter extends RecyclerView.Adapter implements SectionTitleProvider{

    private ArrayList<SongItem> songs;
    private RingdroidSelectActivity activity;

    public SongsAdapter(RingdroidSelectActivity activity, ArrayList<SongItem> songs){
        this.activity = activity;
        this.songs = songs;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return songs == null? 0 : songs.size();
    }

    public SongViewHolder createSongHolder(ViewGroup parent, int viewType){
        return new SongViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_songs, parent, false));
    }

    public void bindSong(SongViewHolder holder, int position)
    {
        // duration is a string of milliseconds: "215000" parses to 215000, and dividing by 1000
        // gives 215 seconds for MediaUtils.formatDuration. Any failure, such as a null or
        // non-numeric value, shows "0:00" instead.
        try {
            holder.durationView.setText(MediaUtils.formatDuration(activity.getApplicationContext(),
                    Integer.parseInt(songs.get(position).duration)/1000));
        } catch (Exception e) {
            holder.durationView.setText("0:00");
        }
        holder.titleView.setText(songs.get(position).title);
        holder.artistView.setText(songs.get(position).artist);
    }


    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private TextView artistView;
        private TextView durationView;

        public SongViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.song_name);
            artistView = (TextView) itemView.findViewById(R.id.artist_name);
            durationView = (TextView) itemView.findViewById(R.id.song_duration);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(v -> {
                activity.onSongLongPressed(getAdapterPosition());
                // Returning true consumes the long press, so the tap handler does not also fire.
                return true;
            });
        }

        @Override
        public void onClick(View v) {
           activity.onSongSelected(getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((SongViewHolder) holder, position);
    }

    public void setSongs(ArrayList<SongItem> songs){
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongHolder(parent, viewType);
    }

    @Override
    public String getSectionTitle(int position) {
        try {
            return String.valueOf(songs.get(position).title.charAt(0));
        }catch (Exception e){
            e.printStackTrace();
            return "-";
        }
    }
}

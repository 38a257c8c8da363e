/*
 * Lists songs under a single header row: adapter position 0 is the header with play-all and
 * shuffle-all buttons, and each position n of 1 or more shows songs[n-1]. setSongs replaces the
 * list and refreshes it. bindSongViewHolder fills each song row with its title and duration, and
 * colors the currently playing song differently. Taps start playback through the application's
 * playback handler and record selectedPosition.
 */
package com.welvirel.tl.ss.main.songlist;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;
import java.util.Random;

public class SongListAdapter extends RecyclerView.Adapter {

    /**
     * Song index of the last tapped row, or 0 after play-all; it stays -1 until the first tap.
     */
    private int selectedPosition = -1;

    private ArrayList<Song> songs = new ArrayList<>();
    private Context context;
    private Common app;

    public SongListAdapter(Context context) {
        this.context = context;
        this.app = (Common) this.context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so 10 songs give 11 rows and a null list still shows the
        // header.
        return songs != null ? songs.size() + 1 : 1;//一首头和所有歌
    }

    @Override
    public int getItemViewType(int i) {

        if (i == 0) return 0;//header
        else return 1;//songs

    }

    public SongBaseViewHolder createSongViewHolder(ViewGroup viewGroup, int viewType) {

        View v1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_child_album, viewGroup, false);

        // The song layout is inflated first and replaced by the header layout for type 0; any
        // other type falls back to a song row.
        if (viewType == 1) {
            return new SongViewHolder(v1);
        } else if (viewType == 0) {
            v1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.song_header, viewGroup, false);
            return new HeaderViewHolder(v1);
        }
        return new SongViewHolder(v1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createSongViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindSongViewHolder((SongBaseViewHolder) viewHolder, i);
    }

    public void bindSongViewHolder(SongBaseViewHolder viewHolder, int i) {
        // Subtracts the header offset: adapter row 1 binds songs[0].
        int pos = i - 1;
        switch (getItemViewType(i)) {
            case 0:
                break;
            case 1:
                String playingTitle="";
                SongViewHolder songHolder = (SongViewHolder) viewHolder;
                // playingTitle stays empty unless the service is ready and playing, so then no row
                // is highlighted except one with an empty title.
                if ( app.isReady() && app.getMusicService().isPlaying() )
                      playingTitle = app.getMusicService().getCurrentSong().title;
                // Values range from -3000999 to -1000, all above -16777216, so the alpha byte is
                // always 0xFF and the color is opaque. A new random shade is picked on every bind.
                int songsColor = -1000 - new Random().nextInt(3000000);
                songHolder.nameView.setText(songs.get(pos).title);
                // The duration in milliseconds is formatted as seconds, e.g. 125000 becomes 125.
                songHolder.durationView.setText(TimeFormatter.formatDuration(context, songs.get(pos).duration / 1000L));

                if ( songs.get(pos).title.equalsIgnoreCase(playingTitle) ){//当前这首歌是正在播放的啊
                    songHolder.nameView.setTextColor(songsColor);
                    songHolder.durationView.setTextColor(songsColor);
                } else if (SettingsStore.getInt(context, "THEME_COLOR_MODE") == 2) {
                    songHolder.nameView.setTextColor(context.getResources().getColor(R.color.black));
                    songHolder.durationView.setTextColor(context.getResources().getColor(R.color.black));
                } else {
                    songHolder.nameView.setTextColor(context.getResources().getColor(R.color.white));
                    songHolder.durationView.setTextColor(context.getResources().getColor(R.color.white));
                }
                break;
        }
    }

    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    class SongBaseViewHolder extends RecyclerView.ViewHolder {

        public SongBaseViewHolder(View holder) {
            super(holder);
        }
    }

    class HeaderViewHolder extends SongBaseViewHolder implements View.OnClickListener {

        TextView playAllView;
        TextView shuffleAllView;
        ImageView sortButton;
        View floatView;
        RelativeLayout header;

        public HeaderViewHolder(View viewHolder) {
            super(viewHolder);
            header = viewHolder.findViewById(R.id.header);
            sortButton = viewHolder.findViewById(R.id.sort_song);
            sortButton.setVisibility(View.GONE);
            playAllView = viewHolder.findViewById(R.id.song_playall);
            shuffleAllView = viewHolder.findViewById(R.id.song_shuffall);
            floatView = viewHolder.findViewById(R.id.float_view);
            shuffleAllView.setOnClickListener(this);
            playAllView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while the holder has no adapter position, as happens during a
            // removal.
            if (!(getAdapterPosition() == RecyclerView.NO_POSITION)) {
                switch (v.getId()) {
                    case R.id.song_playall:
                        try {
                            // The shuffle preference is written before playback starts, 0 for
                            // play-all and 1 for shuffle-all, so the player sees the matching
                            // mode.
                            Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                            app.getPlaybackHandler().playFrom(songs, 0);
                            selectedPosition = 0;
                        } catch (Exception le) {
                            le.printStackTrace();
                        }
                        break;
                    case R.id.song_shuffall:
                        try {
                            Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                            app.getPlaybackHandler().playShuffled(songs);
                        } catch (Exception le) {
                            le.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    class SongViewHolder extends SongBaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView nameView;
        private TextView durationView;

        public SongViewHolder(View viewHolder) {

            super(viewHolder);

            nameView = viewHolder.findViewById(R.id.name_item);
            durationView = viewHolder.findViewById(R.id.duration_item);
            viewHolder.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // Converts the adapter position to a song index by removing the header offset; the
                // same value is passed to playFrom.
                selectedPosition = getAdapterPosition() - 1;
                app.getPlaybackHandler().playFrom(songs, getAdapterPosition() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }
}

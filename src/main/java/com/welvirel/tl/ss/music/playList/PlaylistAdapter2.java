/*
 * Shows a list of songs with a toggle on each row and keeps the chosen Song objects in
 * selectedSongs. setSongs replaces the list and redraws it. bindItem sets each row's toggle by
 * checking whether any selected song has the same title, ignoring case. A row click adds or
 * removes that song and redraws every row. getSectionTitle gives the fast scroller the first
 * character of a row's title.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songCutter.Views.SectionTitleProvider;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

/**
 * Lists the songs offered for a playlist (AddSongToPlayList) with a check mark for each selected
 * song; selection is kept in selectedSongs.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
implements SectionTitleProvider {
    long playlistId;
    /**
     * Rows are matched to this list by title, ignoring case, not by object identity, so two songs
     * titled "Intro" and "intro" are both shown checked if either one is selected.
     */
    public ArrayList<Song> selectedSongs;
    private ArrayList<Song> songs;
    private MusicDatabase database;


    public PlaylistAdapter2(long playlistId, Context context) {
        this.playlistId= playlistId;
        this.songs = new ArrayList<>();
        this.selectedSongs = new ArrayList<>();
        this.database = MusicDatabase.getInstance(context);
    }

    @Override
    public int getItemCount() {
        // setSongs may store null; the count is then 0, so no row is bound.
        return songs == null ? 0 : songs.size();
    }

    public SongViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        return new SongViewHolder(inflater.inflate(R.layout.item_songs_playlist, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        bindItem((SongViewHolder) viewHolder, position);
    }

    public void bindItem(final SongViewHolder holder, final int position) {
        holder.titleView.setText(this.songs.get(position).title);
        holder.artistView.setText(this.songs.get(position).artist);

        // The loop stops at the first matching title and leaves the row checked.
        for (int i = 0;  i < selectedSongs.size(); i++) {
            if (selectedSongs.get(i).title.equalsIgnoreCase(songs.get(position).title)) {
                holder.checkBox.setChecked(true);
                return;
            }
        }
        // Holders are recycled, so the toggle has to be reset here. Otherwise a holder last bound
        // to a checked row would keep its check.
        holder.checkBox.setChecked(false);

    }

    /**
     * Stores the caller's list itself. The selection is not cleared, so selected songs whose
     * titles appear in the new list show as checked.
     */
    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private TextView artistView;
        private RadioButton checkBox;

        public SongViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.song_name);
            artistView =  itemView.findViewById(R.id.artist_name);
            checkBox = itemView.findViewById(R.id.song_check);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is -1 when the holder has no adapter position, for example during removal;
            // clicks then do nothing.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {

                // The toggle's current state decides whether the click adds or removes this row's
                // song.
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    // Only the first entry with a matching title is removed. The break stops the
                    // loop there, because removing an entry shifts the later indices down by one.
                    for (int i = 0; i < selectedSongs .size(); i++) {
                        if (selectedSongs.get(i).title.equalsIgnoreCase(songs.get(getAdapterPosition()).title)) {
                            selectedSongs.remove(i);
                            break;
                        }
                    }
                } else { // checkbox not checked
                    checkBox.setChecked(true);
                    selectedSongs.add(songs.get(getAdapterPosition()));
                }

                // Every row is redrawn so that other rows sharing this title, ignoring case, also
                // show the change.
                PlaylistAdapter2.this.notifyDataSetChanged();
            }
        }
    }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
       return createHolder(viewGroup, viewType);
   }

    @Override
    public String getSectionTitle(int position) {
        try {
            // For a title "Hello" this returns "H". An empty or null title, or a position out of
            // range, throws; the exception is caught and "-" is returned.
            return String.valueOf(songs.get(position).title.charAt(0));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "-";
    }

}

/*
 * Shows artists as grid cells with no header, each with its name and plural-formatted track and
 * album counts. Tapping a cell plays all of that artist's songs from the first one and broadcasts
 * a now-playing update with CHANGE_LIST_SONG set. setArtists replaces the list, and a null list
 * yields zero cells.
 */
package com.welvirel.tl.ss.music.artist;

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
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class ArtistGridAdapter extends RecyclerView.Adapter implements LabelProvider {
    private ArrayList<Artist> artists;
    private Context context;
    private Common app;

    public ArtistGridAdapter(Context context) {
        this.context = context;
        // The Common instance comes from Common.getAppContext, not from the context passed in.
        app = (Common) Common.getAppContext().getApplicationContext();
    }

    @Override
    public int getItemCount() {
        return artists == null ? 0 : artists.size();
    }

    public GridHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_view_item_sv, parent, false);
        return new GridHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((GridHolder) holder, position);
    }

    public void bindViewHolder(GridHolder holder, int position) {
        holder.titleText.setText(artists.get(position).name);
        // formatPlural picks the plural form from the count, so 1 and 12 tracks get different
        // wording; here tracks come before albums.
        String artistNumtracks = TimeFormatter.formatPlural(context, R.plurals.Ntracks, artists.get(position).trackCount);
        String artistNumalbums = TimeFormatter.formatPlural(context.getApplicationContext(), R.plurals.Nalbums, artists.get(position).albumCount);
        holder.subText.setText(artistNumtracks + " | " + artistNumalbums);
    }

    public void setArtists(ArrayList<Artist> artists) {
        this.artists = artists;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public String getLabel(int position) {
        try {
            return String.valueOf(artists.get(position).name.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    class GridHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText;
        private TextView subText;

        public GridHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.gridViewTitleText);
            subText = (TextView) itemView.findViewById(R.id.gridViewSubText);
            // Both texts get the same named typeface from FontUtils.
            titleText.setTypeface(FontUtils.getTypeface(itemView.getContext().getApplicationContext(), "Futura-Book-Font"));
            subText.setTypeface(FontUtils.getTypeface(itemView.getContext().getApplicationContext(), "Futura-Book-Font"));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Songs are looked up by the artist id as a string, and nothing is played or broadcast
            // when none are found.
            final ArrayList<Song> artistSongs = MediaLibrary.getSongs("ARTIST", String.valueOf(artists.get(getAdapterPosition()).id));

            if (artistSongs.size() > 0) {
                app.getPlaybackHandler().playFrom(artistSongs, 0);
                Intent intent = new Intent("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
                intent.putExtra("CHANGE_LIST_SONG", true);
                context.sendBroadcast(intent);
            }
        }
    }
}

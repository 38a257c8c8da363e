/*
 * Shows a plain song list with title, artist and duration and no header, so adapter position
 * equals song index. setSongs copies the given songs into the adapter's own list and refreshes. A
 * tap plays the list from that song and broadcasts a now-playing update with CHANGE_LIST_SONG set.
 * getLabel gives the first title letter for a position.
 */
package com.welvirel.tl.ss.music.songs;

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
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class SimpleSongAdapter extends RecyclerView.Adapter implements LabelProvider {

    private Context context;

    private ArrayList<Song> songs;
    private Common app;
    boolean compact;

    public SimpleSongAdapter(Context context, boolean compact) {
        this.compact = compact;

        this.context = context;
        // The application object must be a Common, or this cast throws ClassCastException.
        this.app = (Common) this.context.getApplicationContext();
        songs = new ArrayList<>();

    }

    @Override
    public int getItemCount() {
        // There is no header row, so the count is just the song count, and 0 for a null list.
        return (songs == null) ? 0 : songs.size();
    }

    public SimpleSongAdapter.SimpleBaseViewHolder createHolder(ViewGroup parent, int viewType) {
        // Single view type, so viewType is ignored and every row uses this layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_song_page_sv, parent, false);

        return new SimpleSongViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SimpleBaseViewHolder) holder, position);
    }

    public void bindViewHolder(final SimpleSongAdapter.SimpleBaseViewHolder holder, int position) {
        SimpleSongViewHolder mHolder = (SimpleSongViewHolder) holder;

        mHolder.titleText.setText(songs.get(position).title);
        mHolder.subText.setText(songs.get(position).artist);
        // The right-hand text shows the duration in seconds, so 90000 ms passes 90 to
        // formatDuration.
        mHolder.durationText.setText(TimeFormatter.formatDuration(context, songs.get(position).duration/1000));

    }

    public void setSongs(ArrayList<Song> songs) {
        // Copies into the adapter's own list, so later changes to the caller's list do not show
        // here. A null argument makes addAll throw NullPointerException after the old songs are
        // already cleared.
        this.songs.clear();
        this.songs.addAll(songs);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class SimpleSongViewHolder extends SimpleBaseViewHolder implements View.OnClickListener {

        private TextView titleText;
        private TextView subText;
        private TextView durationText;

        public SimpleSongViewHolder(View view) {
            super(view);

            titleText = (TextView) view.findViewById(R.id.listViewTitleText);
            subText = (TextView) view.findViewById(R.id.listViewSubText);
            durationText = (TextView) view.findViewById(R.id.listViewRightSubText);

            // The same named font is applied to all three texts once per holder, not on each bind.
            titleText.setTypeface(FontUtils.getTypeface(view.getContext().getApplicationContext(), "Futura-Book-Font"));
            subText.setTypeface(FontUtils.getTypeface(view.getContext().getApplicationContext(), "Futura-Book-Font"));
            durationText.setTypeface(FontUtils.getTypeface(view.getContext().getApplicationContext(), "Futura-Book-Font"));

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is used directly as the song index because there is no header. An unbound holder
            // gives -1 here, and its tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // Plays the whole list starting at the tapped song.
            app.getPlaybackHandler().playFrom(songs, getAdapterPosition());
            // Sent only after playback has started, with CHANGE_LIST_SONG true to mark that a new
            // list was chosen.
            Intent intent = new Intent("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
            intent.putExtra("CHANGE_LIST_SONG", true);
            context.sendBroadcast(intent);
        }
    }

    class SimpleBaseViewHolder extends RecyclerView.ViewHolder {


        public SimpleBaseViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public String getLabel(int position) {
        String label = "";
        try {
            // The position is used directly as the song index. An empty title or an out-of-range
            // position throws, and the label becomes "-".
            label = String.valueOf(((songs.get(position)).title.charAt(0)));
        } catch (Exception e) {
            e.printStackTrace();
            label = "-";
        }
        return label;
    }
}

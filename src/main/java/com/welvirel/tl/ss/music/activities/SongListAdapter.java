/*
 * Shows a list of songs in a RecyclerView, each row with title, album, track number and duration,
 * and starts playback when a row is tapped. The adapter keeps the list it was given and hands that
 * same list, with the tapped position, to the app's playback handler. A tap on the row's overflow
 * icon goes to the supplied listener instead. Inside NowPlayingActivity a tap closes any album,
 * playlist or artist fragment and pops the back stack shortly after; from anywhere else it opens
 * NowPlayingActivity.
 */
package com.welvirel.tl.ss.music.activities;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.listeners.SongOverflowListener;
import com.welvirel.tl.ss.music.artist.ArtistFragment;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.LabelProvider;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingActivity;
import com.welvirel.tl.ss.music.playList.PlaylistFragment2;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class SongListAdapter extends RecyclerView.Adapter implements LabelProvider {

    private ArrayList<Song> songs;
    private FragmentActivity activity;
    private SongOverflowListener overflowListener;
    private Common app;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the adapter;
     * the delayed back-stack pops in onClick run on that thread.
     */
    private Handler handler;

    public SongListAdapter(FragmentActivity activity, ArrayList<Song> songs, SongOverflowListener overflowListener) {
        this.activity = activity;
        // The application context is cast to Common, so the cast throws if the app's application
        // class is not Common.
        this.app = (Common) activity.getApplicationContext();
        this.songs = songs;
        this.overflowListener = overflowListener;
        this.handler = new Handler();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before songs are loaded and
        // filled later through setSongs.
        return songs == null ? 0 : songs.size();
    }

    public SongViewHolder createSongHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_sub_browser_item, parent, false);
        return new SongViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((SongViewHolder) holder, position);
    }

    public void bindSong(SongViewHolder holder, int pos) {
        holder.titleText.setText(songs.get(pos).title);
        holder.subtitleText.setText(songs.get(pos).album);
        // A track number of zero or below leaves the field blank; 7 becomes the text "7".
        holder.trackNumberText.setText(songs.get(pos).trackNumber > 0 ? songs.get(pos).trackNumber + "" : "");
        // The duration is given in milliseconds and formatted in seconds.
        holder.durationText.setText(TimeFormatter.formatDuration(activity, songs.get(pos).duration / 1000));
    }

    public void setSongs(ArrayList<Song> songs) {
        // Keeps the given list reference itself, and notifyDataSetChanged redraws every row
        // because no finer change is known.
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongHolder(parent, viewType);
    }

    @Override
    public String getLabel(int position) {
        try {
            // The label is the title's first character, so "Yesterday" gives "Y". An empty or null
            // title, or a position outside the list, throws and is caught, giving "-".
            return String.valueOf(songs.get(position).title.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    /**
     * An inner, non-static class, so each holder reaches the adapter's activity, list, listener,
     * app and handler.
     */
    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView overflowButton;
        private TextView titleText, subtitleText, durationText, trackNumberText;

        public SongViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.listViewTitleText);
            subtitleText = (TextView) v.findViewById(R.id.listViewSubText);
            durationText = (TextView) v.findViewById(R.id.listViewRightSubText);
            trackNumberText = (TextView) v.findViewById(R.id.listViewTrackNumber);
            titleText.setTypeface(FontUtils.getTypeface(activity, "Futura-Book-Font"));
            subtitleText.setTypeface(FontUtils.getTypeface(activity, "Futura-Book-Font"));
            durationText.setTypeface(FontUtils.getTypeface(activity, "Futura-Book-Font"));
            overflowButton = (ImageView) v.findViewById(R.id.listViewOverflow);
            // The overflow icon is made visible, and both it and the whole row use this holder as
            // their click handler; onClick tells them apart by view id.
            overflowButton.setVisibility(View.VISIBLE);
            overflowButton.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Overflow taps go only to the listener; if no listener was given, the tap falls
            // through and plays the song like a row tap.
            if (view.getId() == R.id.listViewOverflow && overflowListener != null) {
                overflowListener.onOverflowClick(view, getAdapterPosition());
                return;
            }
            // Playback starts at the tapped position of the adapter's current list, so the later
            // songs in that list play on from there.
            app.getPlaybackHandler().playFrom(songs, getAdapterPosition());
            if (activity instanceof NowPlayingActivity) {
                // Every fragment of the three types found is closed, and each one schedules its
                // own popBackStack 510 ms later, so two matching fragments give two pops.
                for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof AlbumFragment) {
                        ((AlbumFragment) fragment).close();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.getSupportFragmentManager().popBackStack();
                            }
                        }, 510);

                    }
                    if (fragment instanceof PlaylistFragment2) {
                        ((PlaylistFragment2) fragment).close();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.getSupportFragmentManager().popBackStack();
                            }
                        }, 510);

                    }
                    if (fragment instanceof ArtistFragment) {
                        ((ArtistFragment) fragment).close();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.getSupportFragmentManager().popBackStack();
                            }
                        }, 510);
                    }
                }
            } else {
                // Outside NowPlayingActivity the playing screen is opened on top of the current
                // one.
                Intent intent = new Intent(activity, NowPlayingActivity.class);
                activity.startActivity(intent);
            }
        }
    }
}

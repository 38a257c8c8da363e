/*
 * Shows a song list in a RecyclerView behind a fixed header row, and runs a multi-select edit mode
 * over it. Position 0 is the header, and position p holds songs[p-1]. The selections array holds
 * one 0/1 flag per song, parallel to songs. setSongs and exitEditMode rebuild it, so setSongs must
 * run before any selection method. Taps and long presses in the holders flip those flags, keep
 * selectedCount in step and report to the SongActionListener; outside edit mode a tap starts
 * playback from that song. The bulk actions (play, delete, remove, tag edit, add to playlist) each
 * walk selections in list order to pick their songs.
 */
package com.welvirel.tl.ss.music.songs;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.listeners.HostCallback;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.bar.MusicVisualizer;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.LabelProvider;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.model.SongList;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.tagEditor.Id3TagEditorActivity;
import com.squareup.picasso.Picasso;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;
import java.util.Random;

public class EditableSongAdapter extends RecyclerView.Adapter implements LabelProvider {
    private Context context;
    private ArrayList<Song> songs;
    private Common app;
    /**
     * One flag per song index, 1 for selected and 0 otherwise; it is null until setSongs first
     * runs, and after setSongs or exitEditMode its length equals songs.size().
     */
    private int[] selections;
    private SongActionListener listener;
    private boolean editMode = false;
    /**
     * Becomes true only when a long press arrives while edit mode is already on, stays true until
     * exitEditMode, and is passed on to onItemLongPress.
     */
    private boolean longPressed = false;
    /**
     * Count of 1 flags in selections, moved by one on each toggle rather than recounted from the
     * array.
     */
    private int selectedCount = 0;
    /**
     * Scratch list reused by every collecting method; each one clears and refills it, so a list
     * returned by getSelectedSongs changes on the next such call.
     */
    private ArrayList<Song> selectedSongs;
    SongFragment host;
    private HostCallback playbackController;

    public EditableSongAdapter(SongFragment host, HostCallback playbackController, SongActionListener listener) {
        this.context = host.getContext();
        this.host = host;
        // The application object must be a Common, or this cast throws ClassCastException.
        this.app = (Common) context.getApplicationContext();
        this.listener = listener;
        songs = new ArrayList<>();
        selectedSongs = new ArrayList<>();
        this.playbackController = playbackController;
    }

    private boolean isHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty or null song list still shows the header
        // alone.
        return (songs != null) ? songs.size() + 1 : 1;
    }

    /**
     * View type 0 gets the header layout; 1 and any other type get a song row. The song layout is
     * inflated before the switch, even when the header is built.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_song_page_pro, parent, false);
        switch (viewType) {
            case 1:
                return new SongViewHolder(v);
            case 0:
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_header, parent, false);
                return new HeaderViewHolder(header);
        }

        return new SongViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        // The song index lags the adapter position by one because of the header; for the header
        // itself it is -1 and goes unused.
        int itemPosition = position - 1;
        switch (getItemViewType(position)) {
            case 0:
                HeaderViewHolder header = (HeaderViewHolder) holder;
                if (editMode) {
                    header.floatView.setVisibility(View.VISIBLE);
                    // While edit mode shows the float view, the header is dimmed to 30% opacity;
                    // leaving edit mode restores full opacity.
                    header.header.setAlpha(0.3f);
                } else {
                    header.floatView.setVisibility(View.GONE);
                    header.header.setAlpha(1.0f);
                }
                // THEME_COLOR_MODE 2 gives a black tint and any other value white; song rows use
                // the same test for icon and text colors.
                if (SettingsStore.getInt(context, "THEME_COLOR_MODE") == 2) {
                    header.sortButton.setColorFilter(context.getResources().getColor(R.color.black));
                } else {
                    header.sortButton.setColorFilter(context.getResources().getColor(R.color.white));
                }
                break;
            case 1:
                SongViewHolder mHolder = (SongViewHolder) holder;
                if (editMode) {
                    if (SettingsStore.getInt(context, "THEME_COLOR_MODE") == 2) {
                        mHolder.chosenIcon.setColorFilter(context.getResources().getColor(R.color.black));
                        mHolder.notChosenIcon.setColorFilter(context.getResources().getColor(R.color.black));
                    } else {
                        mHolder.chosenIcon.setColorFilter(context.getResources().getColor(R.color.white));
                        mHolder.notChosenIcon.setColorFilter(context.getResources().getColor(R.color.white));
                    }
                    mHolder.selectLayout.setVisibility(View.VISIBLE);
                    mHolder.overflowButton.setVisibility(View.GONE);
                    // Reads this song's flag, so selections needs at least itemPosition + 1
                    // entries, which setSongs ensures for the current list.
                    if (selections[itemPosition] == 1) {
                        mHolder.chosenIcon.setVisibility(View.VISIBLE);
                        mHolder.notChosenIcon.setVisibility(View.GONE);

                    } else {
                        mHolder.notChosenIcon.setVisibility(View.VISIBLE);
                        mHolder.chosenIcon.setVisibility(View.GONE);
                    }
                } else {
                    mHolder.selectLayout.setVisibility(View.GONE);
                    mHolder.overflowButton.setVisibility(View.VISIBLE);
                }
                mHolder.titleText.setText(songs.get(itemPosition).title);
                mHolder.subText.setText(songs.get(itemPosition).artist);


                String title = "";
                if (app.isReady())
                    if (app.getMusicService().isPlaying())
                        title = app.getMusicService().getCurrentSong().title;
                // The playing song is highlighted with a random color.
                Random random = new Random();
                // nextInt(3000000) yields 0 to 2999999, so the color lies between -3000999 and
                // -1000. Every such int has 0xFF in its top byte, so the ARGB color is fully
                // opaque. A new value is drawn on each bind, so the color changes whenever the row
                // rebinds.
                int highlightColor = -1000 - random.nextInt(3000000);
                // Matching is by title, ignoring case, so every row sharing the playing song's
                // title is highlighted; in edit mode no row is highlighted.
                if (!editMode && songs.get(itemPosition).title.equalsIgnoreCase(title)) {
                    mHolder.titleText.setTextColor(highlightColor);
                    mHolder.subText.setTextColor(highlightColor);
                    mHolder.visualizer.setColor(highlightColor);
                    if (app.isReady() && app.getMusicService().isPlaying()) {
                        mHolder.visualizer.setVisibility(View.VISIBLE);
                    } else {
                        mHolder.visualizer.setVisibility(View.GONE);
                    }
                } else {
                    if (SettingsStore.getInt(context, "THEME_COLOR_MODE") == 2) {
                        mHolder.titleText.setTextColor(context.getResources().getColor(R.color.black));
                        mHolder.subText.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        mHolder.titleText.setTextColor(context.getResources().getColor(R.color.white));
                        mHolder.subText.setTextColor(context.getResources().getColor(R.color.white));
                    }
                    // Only the non-highlighted branch sets the subtitle to 70% opacity.
                    mHolder.subText.setAlpha(0.7f);

                    mHolder.visualizer.setVisibility(View.GONE);
                }

                try {
                    // The album art URI is built from albumId. If building or starting the load
                    // throws, the icon is cleared with resource 0 instead.
                    Picasso.get().load(TimeFormatter.getAlbumArtUri(songs.get(itemPosition).albumId).toString()).into(mHolder.leftIcon);
                    mHolder.leftIcon.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHolder.leftIcon.setImageResource(0);
                }

                break;
        }
    }

    // Removes the selected songs from the list. "-2", "-3" and "-4" select built-in lists; any
    // other value is a playlist id.
    void removeSelected(String playlistId) {
        // Walks selections by song index and removes each selected song from the store that
        // playlistId names; the adapter's own songs and selections are left as they are.
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] == 1) {
                if (playlistId.equalsIgnoreCase("-2")) {
                    MusicDatabase.getInstance(context).removeFavorite(songs.get(i).id);

                } else if (playlistId.equalsIgnoreCase("-3") || playlistId.equalsIgnoreCase("-4")) {
                    MusicDatabase.getInstance(context).removeFromPlayed(String.valueOf(songs.get(i).id));
                } else {
                    // Any other id must parse as a long, or parseLong throws NumberFormatException
                    // out of the loop after earlier songs were already removed. The member row
                    // whose AUDIO_ID equals the song id is deleted from that MediaStore playlist.
                    context.getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlistId)),
                            MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(songs.get(i).id)});
                }
            }
        }
    }

    public void setSongs(ArrayList<Song> songs) {
        try {
            // Keeps the caller's list object itself, not a copy. Each call replaces selections
            // with a fresh all-zero array sized to the new list. A null list is stored, then
            // size() throws and the catch skips the refresh.
            this.songs = songs;
            selections = new int[songs.size()];
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void selectAll(boolean isSelect) {
        if (isSelect) {
            for (int i = 0; i < selections.length; i++) {
                selections[i] = 1;
            }
            // Selecting all sets the count to the song count; for example, 12 songs give
            // selectedCount 12.
            selectedCount = selections.length;
        } else {
            for (int i = 0; i < selections.length; i++) {
                selections[i] = 0;
            }
            selectedCount = 0;
        }
        // A full refresh, so every visible row redraws its chosen or not-chosen icon.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position))
            return 0;
        else
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Common base type, so bindViewHolder can take both header and song holders.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View view) {
            super(view);
        }
    }

    class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener {
        TextView shuffleAllText;
        TextView playAllText;
        ImageView sortButton;
        View floatView;
        RelativeLayout header;

        public HeaderViewHolder(View header) {
            super(header);
            this.header = (RelativeLayout) header.findViewById(R.id.header);
            sortButton = (ImageView) header.findViewById(R.id.sort_song);
            playAllText = (TextView) header.findViewById(R.id.song_playall);
            shuffleAllText = (TextView) header.findViewById(R.id.song_shuffall);
            floatView = header.findViewById(R.id.float_view);

            sortButton.setOnClickListener(this);
            playAllText.setOnClickListener(this);
            shuffleAllText.setOnClickListener(this);

            try{
                // Hides sort for playlist lists other than the "-2" list. If host's listType or
                // playlistId is null, the NullPointerException is caught and sort stays visible.
                if (EditableSongAdapter.this.host.listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName()) && !EditableSongAdapter.this.host.playlistId.equalsIgnoreCase("-2"))
                    sortButton.setVisibility(View.GONE);
            } catch (NullPointerException e){
                e.printStackTrace();
            }

        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored when the holder has no position, which getAdapterPosition() reports as -1, or when
            // no listener is set.
            if (null != listener && getAdapterPosition() != RecyclerView.NO_POSITION)
                switch (v.getId()) {
                    // Exactly one argument is non-null, which tells the listener which header
                    // control was pressed.
                    case R.id.song_playall:
                        listener.onHeaderClick(null, playAllText, null);
                        break;
                    case R.id.song_shuffall:
                        listener.onHeaderClick(null, null, shuffleAllText);
                        break;
                    case R.id.sort_song:
                        listener.onHeaderClick(sortButton, null, null);
                        break;
                }
        }
    }

    /**
     * Song row that shows title, artist, art and visualizer, and drives selection through taps and
     * long presses.
     */
    class SongViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private View itemView;
        private TextView titleText;
        private TextView subText;
        private ImageView leftIcon;
        private ImageView defaultImage;
        private RelativeLayout selectLayout;
        private ImageView chosenIcon;
        private ImageView notChosenIcon;
        private MusicVisualizer visualizer;
        private ImageView overflowButton;

        public SongViewHolder(View view) {
            super(view);
            itemView = view;
            titleText = (TextView) view.findViewById(R.id.listViewTitleText);
            subText = (TextView) view.findViewById(R.id.listViewSubText);
            leftIcon = (ImageView) view.findViewById(R.id.listViewLeftIcon);
            defaultImage = (ImageView) view.findViewById(R.id.image_song_default);
            defaultImage.setVisibility(View.VISIBLE);
            selectLayout = (RelativeLayout) view.findViewById(R.id.select_song);
            visualizer = (MusicVisualizer) view.findViewById(R.id.visualizer);
            chosenIcon = (ImageView) view.findViewById(R.id.has_choose);
            notChosenIcon = (ImageView) view.findViewById(R.id.has_not_choose);
            overflowButton = (ImageView) view.findViewById(R.id.listViewOverflow);
            // The overflow icon opens the song's own actions (play next, share, delete...); a holder
            // without an adapter position ignores it.
            overflowButton.setOnClickListener(v -> {
                if (getAdapterPosition() > 0)
                    host.onOverflowClick(v, getAdapterPosition() - 1);
            });

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() gives the adapter position; minus one turns it into a song index. A -1 from getAdapterPosition()
            // becomes -2, which makes the array access throw, and the outer catch swallows that.
            int position = getAdapterPosition();
            try {
                position -= 1;
                if (editMode) {
                    // Toggles this song's flag and moves selectedCount by one in the same
                    // direction; for example, with 2 selected, tapping an unselected row gives 3.
                    if (selections[position] == 1) {
                        selectedCount -= 1;
                        selections[position] = 0;
                    } else {
                        selectedCount += 1;
                        selections[position] = 1;
                    }
                    if (listener != null)
                        listener.onItemClick(true, selectedCount, position, titleText, subText, songs.get(position));
                    // Full rebind, so the header and every row reflect the new selection.
                    notifyDataSetChanged();
                } else {
                    try {
                        // Plays the whole list from the tapped song. A failure here is caught on
                        // its own, so the listener below still hears of the tap.
                        app.getPlaybackHandler().playFrom(songs, position);
                        playbackController.onSongSelected();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if (listener != null && position != -1)
                        listener.onItemClick(false, 0, position, titleText, subText, songs.get(position));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A holder without an adapter position (NO_POSITION, -1) yields -2 here and the header
            // -1, so only song indexes from 0 up reach the array access below.
            int position = getAdapterPosition();
            position -= 1;

            if (listener != null && position >= 0) {

                if (editMode) {
                    // The first long press only turns edit mode on and leaves longPressed false;
                    // only a later long press made while edit mode is on sets it.
                    longPressed = true;
                }
                editMode = true;
                // Same toggle as a tap: the flag flips and selectedCount moves by one.
                if (selections[position] == 1) {
                    selectedCount -= 1;
                    selections[position] = 0;
                } else {
                    selectedCount += 1;
                    selections[position] = 1;
                }
                listener.onItemLongPress(longPressed, position, selectedCount);

                notifyDataSetChanged();
            }
            // Returning true consumes the event, so the tap handler does not also run after a long
            // press.
            return true;
        }
    }

    /**
     * Implemented by the host. The editMode flag of onItemClick says whether the tap toggled a
     * selection or started playback.
     */
    public interface SongActionListener {
        void onItemClick(boolean editMode, int count, int position, TextView titleText, TextView subText, Song song);

        void onItemLongPress(boolean longPressed, int position, int selectedCount);

        void onHeaderClick(ImageView sortButton, TextView playAllText, TextView shuffleAllText);
    }

    /**
     * Clears edit mode and both selection state fields, and sizes the new zeroed selections to the
     * current song count.
     */
    void exitEditMode() {
        editMode = false;
        longPressed = false;
        selections = new int[songs.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Plays only the selected songs, in list order, starting at the first. The stop broadcast goes
     * out even when nothing is selected. A NullPointerException, as when selections is still null,
     * is caught, and then nothing is broadcast.
     */
    void playSelected() {
        try {
            selectedSongs.clear();
            for (int i = 0; i < selections.length; i++) {
                if (selections[i] == 1) {
                    selectedSongs.add(songs.get(i));
                }
            }
            if (selectedSongs != null && selectedSongs.size() > 0) {
                app.getPlaybackHandler().playFrom(selectedSongs, 0);


            }
            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            context.sendBroadcast(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the tag editor for the first selected song only, because the loop stops there. Request
     * code 3565 comes back with the result to host's onActivityResult.
     */
    void editTags() {
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] == 1) {
                Intent editor = new Intent(context, Id3TagEditorActivity.class);
                editor.putExtra("SONG_PATH", songs.get(i).path);
                editor.putExtra("ALBUM_ID", songs.get(i).albumId);
                host.startActivityForResult(editor, 3565);
                break;
            }
        }
    }

    @Override
    public String getLabel(int position) {
        String label = "";
        try {

            // position - 1 skips the header. The header gives index -1, and an empty title makes
            // charAt(0) throw; both cases end up as "-".
            label = String.valueOf(((songs.get(position - 1)).title.charAt(0)));
        } catch (Exception e) {
            e.printStackTrace();
            label = "-";
        }
        return label;
    }

    /**
     * Collects the selected songs, deletes them through TimeFormatter.deleteSongs, then broadcasts
     * the stop-edit action; with nothing selected, only the broadcast happens.
     */
    void deleteSelected() {
        selectedSongs.clear();
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] == 1) {
                selectedSongs.add(songs.get(i));
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {
            TimeFormatter.deleteSongs(context, selectedSongs);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    void addSelectedToPlaylist() {
        selectedSongs.clear();
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] == 1) {
                selectedSongs.add(songs.get(i));
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {
            Intent intent = new Intent(context, AddOptionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The selection is wrapped in a SongList so it can travel as an intent extra.
            intent.putExtra("BOTTOM_ADD_DATA", new SongList(selectedSongs));
            // Launches through SSmusicActivity, then ActivityCommon, whichever the context turns
            // out to be. A plain startActivity is the last resort, and FLAG_ACTIVITY_NEW_TASK
            // allows it from a non-activity context. Nothing is launched when the selection is
            // empty.
            try {
                SSmusicActivity hostActivity = (SSmusicActivity) context;
                hostActivity.launchIntent(intent);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    ActivityCommon hostActivity = (ActivityCommon) context;
                    hostActivity.launchIntent(intent);

                } catch (Exception ee) {
                    context.startActivity(intent);
                    ee.printStackTrace();
                }

            }
        }
    }

    /**
     * Returns the shared selectedSongs list itself, refilled in list order.
     */
    ArrayList<Song> getSelectedSongs() {
        selectedSongs.clear();
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] == 1) {
                selectedSongs.add(songs.get(i));
            }
        }
        return selectedSongs;
    }

    /**
     * Turns edit mode on without changing selections, and reports a long press at position 0 with
     * count 0. The listener must be set, since it is called without a null check.
     */
    void enterEditMode() {
        editMode = true;
        listener.onItemLongPress(longPressed, 0, 0);
        notifyDataSetChanged();
    }

}

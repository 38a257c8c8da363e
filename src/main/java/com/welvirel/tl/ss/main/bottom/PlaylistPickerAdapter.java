/*
 * Binds playlist rows for a RecyclerView in one of two modes chosen by the constructor. With an
 * activity and songs it is a picker: the first three rows are create-playlist, current queue and
 * favourites, followed by the playlists shifted by three. With a PlaylistFragment it lists the
 * playlists themselves and supports a multi-select edit mode, where a long click or enterEditMode
 * turns on editMode, clicks toggle entries of checkedStates, and each change is broadcast as
 * ACTION_CLICK_ON_EDIT_MODE with the current count. The bulk actions gather songs from checked
 * playlists through collectSelectedSongs, and play, share and add-options then broadcast
 * ACTION_STOP_EDITMODE. In fragment mode checkedStates stays null until setPlaylists runs, so
 * edit-mode handling depends on that call coming first.
 */
package com.welvirel.tl.ss.main.bottom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.dialogs.CreatePlaylistDialog;
import com.welvirel.tl.ss.music.dialogs.RenamePlaylistDialog;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.IdNamePair;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.model.SongList;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class PlaylistPickerAdapter extends RecyclerView.Adapter {

    private ArrayList<IdNamePair> playlists;
    /**
     * Null selects picker mode; the holder's click handlers, bindItem and getItemCount all branch
     * on it.
     */
    private PlaylistFragment fragment = null;
    /**
     * Once true, clicks toggle checks instead of opening a playlist; only exitEditMode sets it
     * back to false.
     */
    boolean editMode = false;
    /**
     * Makes only the first long click of an edit session add NEED_UPDATE_TITLE; exitEditMode
     * clears it again.
     */
    boolean titleUpdated = false;
    /**
     * Number of entries in checkedStates equal to 1, kept in step by every toggle, selectAll and
     * reset.
     */
    int checkedCount = 0;
    /**
     * One slot per playlist position, 1 for checked and 0 otherwise; allocated only in fragment
     * mode, by setPlaylists and exitEditMode.
     */
    private int[] checkedStates;
    Context context;
    /**
     * In picker mode this holds the caller's songs to be added; in fragment mode it is a buffer
     * that collectSelectedSongs clears and refills.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();
    /**
     * Set only by the picker constructor; used to show the create dialog and to finish once songs
     * are added.
     */
    AppCompatActivity activity;
    Common app;

    /**
     * Caches the row's views and handles both click kinds itself, reading and changing the
     * adapter's edit state directly.
     */
    class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener ,View.OnLongClickListener {
        private TextView titleText;
        private ImageView leftIcon, defaultIcon;
        private ImageView hasChooseIcon, hasNotChooseIcon;
        private RelativeLayout selectBox;

        PlaylistHolder(View itemView) {

            super(itemView);
            leftIcon = (ImageView) itemView.findViewById(R.id.listViewLeftIcon);
            titleText = (TextView) itemView.findViewById(R.id.listViewTitleText);
            defaultIcon = (ImageView) itemView.findViewById(R.id.image_song_default);
            selectBox = (RelativeLayout) itemView.findViewById(R.id.select_song);
            hasChooseIcon = (ImageView) itemView.findViewById(R.id.has_choose);
            hasNotChooseIcon = (ImageView) itemView.findViewById(R.id.has_not_choose);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (fragment != null) {
                if (editMode) {
                    // Toggles this row's check and keeps checkedCount in step, e.g. a count of 2
                    // with this row unchecked becomes 3.
                    if (checkedStates[getAdapterPosition()] == 1) {
                        checkedCount--;
                        checkedStates[getAdapterPosition()] = 0;
                    } else {
                        checkedCount++;
                        checkedStates[getAdapterPosition()] = 1;
                    }
                    Intent intent = new Intent();
                    intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                    intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", checkedCount);
                    // The broadcast carries only the new count; notifyDataSetChanged then rebinds
                    // every row so the check icons match checkedStates.
                    context.sendBroadcast(intent);
                    notifyDataSetChanged();
                }
                // Click on playlists when not in edit mode
                else  {
                    // Opens the playlist through the hosting activity, with its name as the title
                    // and its id as a string; the cast needs context to be an SSmusicActivity,
                    // which in this mode comes from the fragment.
                    Intent intent = new Intent(context, ActivityCommon.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.putExtra("TITLE_FRAGMENT", playlists.get(getAdapterPosition()).name);
                    intent.putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName());
                    intent.putExtra("ADAPTER_VALUE", String.valueOf(playlists.get(getAdapterPosition()).id));

                    ((SSmusicActivity) context).launchIntent(intent);
                }
            }
            else {
                // Picker mode: positions 0 to 2 are fixed actions and later positions map to
                // playlists.get(position - 3), e.g. position 5 in a list of 7 rows is the third
                // playlist.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    if (getAdapterPosition() == 0) {
                        // Creating a playlist shows a dialog and leaves the activity open, unlike
                        // the other choices below.
                        if (selectedSongs != null)
                            new CreatePlaylistDialog(context, selectedSongs).show(activity.getSupportFragmentManager(), "FRAGMENT_TAG");
                    }
                    else {
                        if (getAdapterPosition() == 1)
                            app.getPlaybackHandler().addToQueue(selectedSongs);
                        else if (getAdapterPosition() == 2)
                            MusicDatabase.getInstance(context).addFavorites(selectedSongs);
                        else
                            TimeFormatter.addSongsToPlaylist(context, playlists.get(getAdapterPosition() - 3).id, selectedSongs);
                        // Reached after a queue, favourites or playlist add, closing the picker.
                        activity.finish();
                    }
                }
            }
        }
        @Override
        public boolean onLongClick(View view) {
            if (fragment != null) {
                // A long click both enters edit mode and toggles the pressed row, so the first
                // long-pressed playlist ends up checked.
                editMode = true;
                if (checkedStates[getAdapterPosition()] == 1) {
                    checkedCount--;
                    checkedStates[getAdapterPosition()] = 0;
                } else {
                    checkedCount++;
                    checkedStates[getAdapterPosition()] = 1;
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", checkedCount);
                // The title flag goes out only on the first long click until exitEditMode clears
                // titleUpdated; SUM_ITEM carries the playlist total alongside the checked count.
                if (!titleUpdated) {
                    titleUpdated = true;
                    intent.putExtra("NEED_UPDATE_TITLE", true);
                }
                intent.putExtra("SUM_ITEM", playlists.size());
                context.sendBroadcast(intent);
                notifyDataSetChanged();
            }
            // Returning true consumes the event in both modes, so a long press does not also fire
            // onClick.
            return true;
        }
    }

    /**
     * Picker constructor: songs are kept by reference as selectedSongs and context is the
     * application context; setPlaylists does not allocate checkedStates in this mode.
     */
    PlaylistPickerAdapter(AppCompatActivity activity, ArrayList<Song> songs) {
        this.activity = activity;
        context = activity.getApplicationContext();
        playlists = new ArrayList<>();
        selectedSongs = songs;
        app = ((Common) activity.getApplicationContext());
    }

    /**
     * List constructor: context and the Common application both come from the fragment, so it must
     * have a context when this runs.
     */
    public PlaylistPickerAdapter(PlaylistFragment playlistFragment) {
        this.playlists = new ArrayList<>();
        this.fragment = playlistFragment;
        context = this.fragment.getContext();
        app = ((Common) this.fragment.getContext().getApplicationContext());
    }

    /**
     * Rebuilds selectedSongs from scratch by appending, in position order, every song of each
     * checked playlist, so a song in two checked playlists appears twice. Returns the same list
     * object the field holds.
     */
    ArrayList<Song> collectSelectedSongs(){
        selectedSongs.clear();
        for (int i = 0; i < checkedStates.length; i++) {
            if (checkedStates[i] == 1) {
                selectedSongs.addAll(MediaLibrary.getSongs("PLAYLISTS", String.valueOf(playlists.get(i).id)));
            }
        }
        return selectedSongs;
    }

    public PlaylistHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_add_botom, parent, false);
        return new PlaylistHolder (view);
    }

    @Override
    public int getItemCount() {
        // Picker mode adds the three fixed rows even when the playlist list is null or empty; list
        // mode shows exactly the playlists.
        if (fragment == null) {
            if (this.playlists != null)
                return this.playlists.size() + 3;
            else
                return 3;
        }
        else {
            if (this.playlists == null) {
                return 0;
            }
        }
        return this.playlists.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PlaylistHolder) holder, position);
    }

    /**
     * Any exception while binding, such as from the artwork lookup, is caught and printed, leaving
     * the row only as far as it was bound.
     */
    public void bindItem(final PlaylistHolder holder, int i) {
        try {
            Callback listener;
            if (fragment != null) {
                if (editMode) {
                    // A THEME_COLOR_MODE of 2 tints both check icons black; any other value tints
                    // them white.
                    if (SettingsStore.getInt(context, "THEME_COLOR_MODE") == 2) {
                        holder.hasChooseIcon.setColorFilter(context.getResources().getColor(R.color.black));
                        holder.hasNotChooseIcon.setColorFilter(context.getResources().getColor(R.color.black));
                    } else {
                        holder.hasChooseIcon.setColorFilter(context.getResources().getColor(R.color.white));
                        holder.hasNotChooseIcon.setColorFilter(context.getResources().getColor(R.color.white));

                    }
                    holder.selectBox.setVisibility(View.VISIBLE);

                    // Exactly one of the two check icons is visible, matching checkedStates[i].
                    if (checkedStates[i] == 1) {
                        holder.hasChooseIcon.setVisibility(View.VISIBLE);
                        holder.hasNotChooseIcon.setVisibility(View.GONE);
                    } else {
                        holder.hasNotChooseIcon.setVisibility(View.VISIBLE);
                        holder.hasChooseIcon.setVisibility(View.GONE);
                    }
                } else
                    holder.selectBox.setVisibility(View.GONE);
                // Set the Title
                holder.leftIcon.setVisibility(View.VISIBLE);
                holder.titleText.setText(playlists.get(i).name);
                // Album artwork of the first song in the playlist
                String artworkUri = TimeFormatter.getAlbumArtUri(MediaLibrary.getFirstPlaylistSong(String.valueOf(playlists.get(i).id)).albumId).toString();

                // Artwork comes from the album of the playlist's first song; the icon was made
                // visible before loading and is hidden only if Picasso reports an error.
                listener = new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        holder.leftIcon.setVisibility(View.GONE);
                    }
                };
                // Pass notice to Picasso to load the artwork
                Picasso.get().load(artworkUri).into(holder.leftIcon, listener);
            }
                else {
                    // Picker rows start with the artwork icon hidden. The three fixed rows return
                    // early with a built-in icon and label, and playlist rows show the icon only
                    // after Picasso loads it.
                    holder.leftIcon.setVisibility(View.GONE);
                if(i == 0) {
                    holder.defaultIcon.setImageResource(R.drawable.add_icon);
                    holder.titleText.setText(R.string.create_playlist);
                    return;
                }
                else if(i == 1) {
                    holder.defaultIcon.setImageResource(R.drawable.def_art);
                    holder.titleText.setText(R.string.current_queue);
                    return;
                }
                else if(i == 2) {
                    holder.defaultIcon.setImageResource(R.drawable.favorite_no);
                    holder.titleText.setText(R.string.favorites);
                    return;
                }
                else {
                    holder.titleText.setText(playlists.get(i - 3).name);
                }
                // Same first-song artwork lookup as list mode, with the index shifted back by
                // three.
                String artworkUri = TimeFormatter.getAlbumArtUri(MediaLibrary.getFirstPlaylistSong(String.valueOf(playlists.get(i-3).id)).albumId).toString();
                    listener = new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.leftIcon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.leftIcon.setVisibility(View.GONE);
                        }
                    };
                // Pass notice to Picasso to load the artwork
                Picasso.get().load(artworkUri).into(holder.leftIcon, listener);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is stored by reference, not copied.
     */
    public void setPlaylists(ArrayList<IdNamePair> playlists) {
        this.playlists = playlists;
        // Checked states and their count are reset to 0 whenever the list is replaced, so old
        // checks never carry over to new positions.
        if (fragment != null)
            this.checkedStates = new int[this.playlists.size()];
        this.checkedCount = 0;
        notifyDataSetChanged();
    }
    /**
     * Checks or clears every position and sets checkedCount to match, e.g. 5 playlists give a
     * count of 5; no broadcast is sent.
     */
    public void selectAll(boolean checkAll) {
        if (checkAll) {
            for (int i = 0; i < checkedStates.length; i++) {
                checkedStates[i] = 1;
            }
            checkedCount = checkedStates.length;
        } else {

            for (int i = 0; i < checkedStates.length; i++) {
                checkedStates[i] = 0;
            }
            checkedCount = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Starts an edit session reporting 0 checked plus the playlist total and always asking for a
     * title update; it leaves titleUpdated and any existing checks untouched.
     */
    public void enterEditMode() {
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", playlists.size());
        context.sendBroadcast(intent);
        notifyDataSetChanged();
    }
    /**
     * Ends the session by dropping all checks with a fresh array sized to the current list, and
     * rearms the first-long-click title flag.
     */
    public void exitEditMode() {
        editMode = false;
        titleUpdated = false;
        this.checkedStates = new int[playlists.size()];
        this.checkedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Plays all songs of the checked playlists from the first one, skips playback if none were
     * found, and always asks the host to leave edit mode.
     */
    public void playSelected() {
        collectSelectedSongs();
        if (selectedSongs != null && selectedSongs.size() > 0)
            app.getPlaybackHandler().playFrom(selectedSongs, 0);

        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Same flow as playSelected, but hands the songs to the share helper.
     */
    public void shareSelected() {
        collectSelectedSongs();
        if (selectedSongs != null && selectedSongs.size() > 0)
            TimeFormatter.shareSongs(context, selectedSongs);
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Opens a rename dialog for the first checked playlist only; later checks are ignored, and
     * nothing happens if none is checked.
     */
    public void renameSelected () {
        for (int i = 0 ; i < checkedStates.length ; i ++) {
            if (checkedStates[i] == 1) {
                RenamePlaylistDialog renamePlaylistDialog = new RenamePlaylistDialog(fragment);
                Bundle bundle = new Bundle();
                bundle.putLong("PLAYLIST_ID", playlists.get(i).id);
                renamePlaylistDialog.setArguments(bundle);
                renamePlaylistDialog.show(fragment.getFragmentManager(), "RENAME_PLAYLIST");
                break;
            }
        }
    }

    /**
     * Deletes each checked playlist by id; unlike play and share, it neither clears checks nor
     * broadcasts ACTION_STOP_EDITMODE.
     */
    public void deleteSelected() {
        for (int i = 0 ; i < checkedStates.length ; i ++) {
            if (checkedStates[i] == 1) {
                TimeFormatter.deletePlaylist(context, String.valueOf(playlists.get(i).id));
            }
        }
    }

    /**
     * Songs are collected before the stop broadcast, and the add screen opens only when at least
     * one song was found, with the list wrapped in a SongList extra.
     */
    public void openAddOptions() {
        ArrayList<Song> listSongs = collectSelectedSongs();

        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);

        if (listSongs != null && listSongs.size() > 0) {
            // Open the add options screen for the collected songs
            Intent popupIntent = new Intent(context, AddOptionActivity.class);
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            popupIntent.putExtra("BOTTOM_ADD_DATA", new SongList(listSongs));
            context.startActivity(popupIntent);
        }
    }
}

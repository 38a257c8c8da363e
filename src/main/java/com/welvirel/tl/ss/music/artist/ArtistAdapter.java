/*
 * Shows artists in a RecyclerView as a header row with a sort button at position 0, followed by
 * one row per artist, and lets the user pick artists in an edit mode to play, share or add their
 * songs. The selected array holds one 0/1 flag per artist, indexed by adapter position minus one,
 * and selectedCount tracks how many flags are 1. setArtists must run before any artist row is
 * bound or toggled, because it sizes that array. A long press or enterEditMode turns edit mode on,
 * later clicks toggle flags and broadcast the new count, and exitEditMode clears the selection.
 * The play, share and add-options actions gather each selected artist's songs from MediaLibrary
 * into the shared selectedSongs list and broadcast ACTION_STOP_EDITMODE.
 */
package com.welvirel.tl.ss.music.artist;

import android.content.Context;
import android.content.Intent;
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
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.LabelProvider;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.model.SongList;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class ArtistAdapter extends RecyclerView.Adapter implements LabelProvider {
    /**
     * Sent as the CALL_FROM_CLASS extra when an artist row opens ActivityCommon.
     */
    public static String callFromClass = "FROM_ARTIST";
    private ArrayList<Artist> artists;
    private Context context;
    private Common app;
    private ArtistFragment fragment;
    /**
     * The switch in bindViewHolder uses the literal values 0 and 1, so these two numbers must stay
     * in step with it.
     */
    private int headerType = 0;
    private int itemType = 1;

    /**
     * While true, rows show their selection icons and the header is dimmed behind floatView.
     */
    boolean editMode = false;
    /**
     * Makes NEED_UPDATE_TITLE go out only on the first long press after exitEditMode resets this
     * flag.
     */
    boolean titleUpdateSent = false;
    /**
     * One entry per artist, where 1 means chosen; both setArtists and exitEditMode replace it with
     * a new all-zero array.
     */
    private int[] selected;
    int selectedCount = 0;
    /**
     * Reused buffer that is cleared and refilled by the play, share and getSelectedSongs methods.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();

    public ArtistAdapter(ArtistFragment fragment) {
        this.fragment = fragment;
        context = fragment.getContext();
        // Kept for its playback handler, which playSelected uses.
        app = (Common) fragment.getContext().getApplicationContext();
    }

    // One extra row for the header
    @Override
    public int getItemCount() {
        // With 5 artists this gives 6 rows, and before any data arrives the header still shows as
        // the only row.
        return artists == null ? 1 : artists.size() + 1;
    }

    /**
     * The item layout is inflated first and then discarded for the header type; any unknown view
     * type also gets an ItemHolder.
     */
    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_item_song_page_pro, parent, false);

        if (viewType == itemType) {
            return new ItemHolder(v);
        }
        if (viewType == headerType) {
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.song_header, parent, false);
            return new HeaderHolder(v1);
        }

        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseHolder) holder, position);
    }

    public void bindViewHolder(BaseHolder holder, int position) {
        // Row 0 is the header, so artist indices are shifted by one
        position -= 1;
        // Adding the one back undoes the shift, so adapter position 3 becomes artist index 2 with
        // the item type.
        switch (getItemViewType(position + 1)) {
            case 1:
                ItemHolder vh = (ItemHolder) holder;
                if (editMode) {
                    // Theme mode 2 tints the selection icons black and any other value tints them
                    // white.
                    if(SettingsStore.getInt(context, "THEME_COLOR_MODE") == 2) {
                        vh.hasChooseIcon.setColorFilter(context.getResources().getColor(R.color.black));
                        vh.hasNotChooseIcon.setColorFilter(context.getResources().getColor(R.color.black));
                    } else {
                        vh.hasChooseIcon.setColorFilter(context.getResources().getColor(R.color.white));
                        vh.hasNotChooseIcon.setColorFilter(context.getResources().getColor(R.color.white));
                    }
                    vh.selectArea.setVisibility(View.VISIBLE);
                    // The flag for this artist decides which of the two icons is visible.
                    if (selected[position] == 1) {
                        vh.hasChooseIcon.setVisibility(View.VISIBLE);
                        vh.hasNotChooseIcon.setVisibility(View.GONE);
                    } else {
                        vh.hasNotChooseIcon.setVisibility(View.VISIBLE);
                        vh.hasChooseIcon.setVisibility(View.GONE);
                    }
                } else {
                    vh.selectArea.setVisibility(View.GONE);
                }
                vh.titleText.setText(artists.get(position).name);
                if (fragment != null) {
                    // Picasso loads the artist image asynchronously, and the icon is shown only on
                    // success and hidden on error.
                    Picasso.get().load(artists.get(position).imageUri).into(vh.leftIcon, new Callback() {
                        @Override
                        public void onSuccess() {
                            vh.leftIcon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            vh.leftIcon.setVisibility(View.GONE);
                        }
                    });
                } else {
                    vh.leftIcon.setVisibility(View.GONE);
                }
                // With albumCount 2 and trackCount 15 the subtitle reads "2 <alb_count> | 15
                // <track_count>", albums first.
                String numTracks = (artists.get(position).trackCount) + " " + context.getResources().getString(R.string.track_count);
                String numAlbums = (artists.get(position).albumCount) + " " + context.getResources().getString(R.string.alb_count);
                vh.subText.setText(numAlbums + " | " + numTracks);
                break;
            case 0:
                HeaderHolder headerHolder = (HeaderHolder) holder;
                // In edit mode the header fades to alpha 0.3 and floatView covers it.
                if (editMode) {
                    headerHolder.floatView.setVisibility(View.VISIBLE);
                    headerHolder.header.setAlpha(0.3f);
                } else {
                    headerHolder.floatView.setVisibility(View.GONE);
                    headerHolder.header.setAlpha(1f);
                }

                // The sort button is tinted with the same theme rule as the row icons.
                if(SettingsStore.getInt(context, "THEME_COLOR_MODE") == 2) {
                    headerHolder.sortButton.setColorFilter(context.getResources().getColor(R.color.black));
                } else {
                    headerHolder.sortButton.setColorFilter(context.getResources().getColor(R.color.white));
                }

                break;
        }
    }

    /**
     * A null list throws at size(), which is caught and printed; by then artists is already null
     * and notifyDataSetChanged has not run.
     */
    public void setArtists(ArrayList<Artist> artists) {
        try {
            this.artists = artists;
            this.selected = new int[this.artists.size()];
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets every flag to the same value and sets selectedCount to match, either the array length
     * or 0.
     */
    void setAllSelected(boolean isSelected) {
        if (isSelected) {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = 1;
            }
            selectedCount = selected.length;
        } else {
            for (int i = 0; i < selected.length; i++) {
                selected[i] = 0;
            }
            selectedCount = 0;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header, and every other row is an artist.
        boolean isPositionHeader = position == 0;
        if (isPositionHeader) {
            return headerType;
        }
        return itemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Needs artists to be set, because the new all-zero array is sized from it.
     */
    void exitEditMode() {
        editMode = false;
        titleUpdateSent = false;

        selected = new int[artists.size()];
        selectedCount = 0;

        notifyDataSetChanged();
    }

    /**
     * Songs are appended artist by artist in list order, and playback starts at the first of them.
     */
    void playSelected() {
        selectedSongs.clear();
        for (int j = 0; j < selected.length; j++) {
            if (selected[j] == 1) {
                selectedSongs.addAll(MediaLibrary.getSongs("ARTIST", String.valueOf(artists.get(j).id)));
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {

            app.getPlaybackHandler().playFrom(selectedSongs, 0);
        }

        // The stop broadcast is sent even when nothing was selected or found.
        Intent updateEditMode = new Intent();
        updateEditMode.setAction("ACTION_STOP_EDITMODE");
        fragment.getContext().sendBroadcast(updateEditMode);
    }

    /**
     * Works like playSelected, but offers the songs to other apps; the edit mode stop broadcast is
     * always sent.
     */
    void shareSelected() {
        selectedSongs.clear();
        for (int j = 0; j < selected.length; j++) {
            if (selected[j] == 1) {
                selectedSongs.addAll(MediaLibrary.getSongs("ARTIST", String.valueOf(artists.get(j).id)));
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {
            // Hands the gathered songs to the share helper only when at least one song was found.
            TimeFormatter.shareSongs(fragment.getContext(), selectedSongs);
        }

        Intent updateEditMode = new Intent();
        updateEditMode.setAction("ACTION_STOP_EDITMODE");
        fragment.getContext().sendBroadcast(updateEditMode);
    }

    @Override
    public String getLabel(int position) {
        try {
            // The fast-scroll label is the first character of the artist name (position 0 is the
            // header); an empty or missing name falls back to "-".
            return String.valueOf(artists.get(position - 1).name.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    public void openAddOptions() {
        // The selection is read before the stop broadcast is sent, and the local variable is the
        // same shared list the field holds.
        ArrayList<Song> selectedSongs = getSelectedSongs();
        Intent updateEditMode = new Intent();
        updateEditMode.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(updateEditMode);
        if (selectedSongs != null && selectedSongs.size() > 0) {
            // The songs travel to AddOptionActivity wrapped in a SongList under BOTTOM_ADD_DATA;
            // context must be an SSmusicActivity, or the cast throws.
            Intent addOptionIntent = new Intent(context, AddOptionActivity.class);
            addOptionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addOptionIntent.putExtra("BOTTOM_ADD_DATA", new SongList(selectedSongs));
            ((SSmusicActivity) context).launchIntent(addOptionIntent);
        }
    }

    /**
     * This reuses and refills the shared selectedSongs list, so the returned list changes on the
     * next call to this or the play and share methods.
     */
    ArrayList<Song> getSelectedSongs() {
        selectedSongs.clear();
        for (int j = 0; j < selected.length; j++) {
            if (selected[j] == 1) {
                selectedSongs.addAll(MediaLibrary.getSongs("ARTIST", String.valueOf(artists.get(j).id)));
            }
        }
        return selectedSongs;
    }

    /**
     * Sends a count of 0 with NEED_UPDATE_TITLE and the total artist count in SUM_ITEM, but leaves
     * titleUpdateSent unchanged.
     */
    void enterEditMode() {
        editMode = true;
        Intent updateTitle = new Intent();
        updateTitle.setAction("ACTION_CLICK_ON_EDIT_MODE");
        updateTitle.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        updateTitle.putExtra("NEED_UPDATE_TITLE", true);
        updateTitle.putExtra("SUM_ITEM", artists.size());
        fragment.getContext().sendBroadcast(updateTitle);
        notifyDataSetChanged();
    }

    /**
     * Row holder whose click either toggles its artist in edit mode or opens that artist's page,
     * and whose long press starts selecting.
     */
    class ItemHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView titleText;
        private TextView subText;
        private ImageView leftIcon;
        private RelativeLayout selectArea;
        private ImageView hasChooseIcon;
        private ImageView hasNotChooseIcon;

        public ItemHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.listViewTitleText);
            subText = (TextView) itemView.findViewById(R.id.listViewSubText);
            leftIcon = (ImageView) itemView.findViewById(R.id.listViewLeftIcon);
            hasChooseIcon = (ImageView) itemView.findViewById(R.id.has_choose);
            hasNotChooseIcon = (ImageView) itemView.findViewById(R.id.has_not_choose);

            selectArea = (RelativeLayout) itemView.findViewById(R.id.select_song);
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A holder without an adapter position (-1), e.g. during a layout change, ignores
            // touches.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (editMode) {
                // Subtracting one maps the row to its artist, so row 1 toggles selected[0].
                if (selected[getAdapterPosition() - 1] == 1) {
                    selectedCount--;
                    selected[getAdapterPosition() - 1] = 0;
                } else {
                    selectedCount++;
                    selected[getAdapterPosition() - 1] = 1;
                }
                // In edit mode the broadcast carries only the new count, not the total.
                Intent updateTitle = new Intent();
                updateTitle.setAction("ACTION_CLICK_ON_EDIT_MODE");
                updateTitle.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                fragment.getContext().sendBroadcast(updateTitle);
                notifyDataSetChanged();
            } else {
                try {
                    if (fragment != null) {
                        // Opens ActivityCommon with the artist's name, id as a string, image URI
                        // and the same subtitle the row shows; exceptions such as a failed cast
                        // are printed and ignored.
                        Intent intent = new Intent(fragment.getContext(), ActivityCommon.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("TITLE_FRAGMENT", artists.get(getAdapterPosition() - 1).name);
                        intent.putExtra("CALL_FROM_CLASS", callFromClass);
                        intent.putExtra("ADAPTER_VALUE", String.valueOf(artists.get(getAdapterPosition() - 1).id));
                        intent.putExtra("FAV_IMG_URI", artists.get(getAdapterPosition() - 1).imageUri);
                        String numTracks = (artists.get(getAdapterPosition() - 1).trackCount) + " " + context.getResources().getString(R.string.track_count);
                        String numAlbums = (artists.get(getAdapterPosition() - 1).albumCount) + " " + context.getResources().getString(R.string.alb_count);
                        intent.putExtra("FAV_NUM_TRACK", numAlbums + " | " + numTracks);
                        ((SSmusicActivity) fragment.getContext()).launchIntent(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press even when the row has no position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return true;
            }
            // Also toggles when edit mode is already on, so a second long press on a chosen row
            // unselects it.
            editMode = true;
            if (selected[getAdapterPosition() - 1] == 1) {
                selectedCount--;
                selected[getAdapterPosition() - 1] = 0;
            } else {
                selectedCount++;
                selected[getAdapterPosition() - 1] = 1;
            }
            Intent updateTitle = new Intent();
            updateTitle.setAction("ACTION_CLICK_ON_EDIT_MODE");
            updateTitle.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            if (titleUpdateSent == false) {
                titleUpdateSent = true;
                updateTitle.putExtra("NEED_UPDATE_TITLE", true);
            }
            // SUM_ITEM lets the receiver show the count against the total number of artists.
            updateTitle.putExtra("SUM_ITEM", artists.size());

            fragment.getContext().sendBroadcast(updateTitle);

            notifyDataSetChanged();
            return true;
        }
    }

    /**
     * The header hides its play-all and shuffle-all texts, and only the sort button listens for
     * clicks.
     */
    class HeaderHolder extends BaseHolder implements View.OnClickListener {
        TextView playAllText;
        TextView shuffleAllText;
        ImageView sortButton;
        RelativeLayout header;
        View floatView;

        public HeaderHolder(View itemView) {
            super(itemView);
            header = (RelativeLayout) itemView.findViewById(R.id.header);

            sortButton = (ImageView) itemView.findViewById(R.id.sort_song);
            playAllText = (TextView) itemView.findViewById(R.id.song_playall);
            playAllText.setVisibility(View.GONE);
            shuffleAllText = (TextView) itemView.findViewById(R.id.song_shuffall);
            shuffleAllText.setVisibility(View.GONE);
            floatView = itemView.findViewById(R.id.float_view);
            sortButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (v.getId() == R.id.sort_song) {
                // The fragment shows the sort menu anchored at the tapped button.
                fragment.showSortMenu(v);
            }
        }
    }

    /**
     * Common supertype, so createHolder can return either a header or an item holder.
     */
    class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

}

/*
 * A RecyclerView adapter that shows a header row followed by a grid of album tiles, with a
 * multi-select edit mode layered on top. setAlbums stores the list and sizes a parallel selection
 * array, and every adapter position is shifted by one because the header sits at position 0.
 * Binding draws each tile's check icon from that array, and clicks and long clicks toggle entries
 * and broadcast the running count to the host. The queue, share and add actions collect the songs
 * of every selected album through MediaLibrary and broadcast ACTION_STOP_EDITMODE. setAlbums must
 * run before any call that reads selections.
 */
package com.welvirel.music.album;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.LabelProvider;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.model.SongList;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter implements LabelProvider {
    private Context context;
    private AlbumFragment owner;

    /**
     * albums and selections are parallel: selections[i] belongs to albums.get(i), which is shown
     * at adapter position i + 1. Both setAlbums and resetEditMode build a fresh array sized to the
     * list, so the two lengths stay equal.
     */
    private ArrayList<Album> albums;
    // one entry per album, 1 marks a selected album
    private int[] selections;
    /**
     * Controls whether tiles show check icons and whether the header is dimmed. Long clicks and
     * enterEditMode set it, and resetEditMode clears it.
     */
    boolean inEditMode = false;
    /**
     * Ensures NEED_UPDATE_TITLE rides only on the first long-click broadcast of an edit session;
     * resetEditMode clears it again.
     */
    boolean titleUpdated = false;
    /**
     * Toggles, selectAll and resetEditMode keep this equal to the number of 1 entries in
     * selections, and it is the count sent in the edit-mode broadcasts.
     */
    int selectedCount = 0;

    /**
     * A reused buffer that getSelectedSongs, addSelectedToQueue and shareSelected each clear and
     * refill.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();
    private Common appCommon;

    @Override
    public int getItemCount() {
        // The header row is counted even with no list, so a null list still gives 1 row and 5
        // albums give 6.
        return albums != null ? albums.size() + 1 : 1; // add one header
    }


    /**
     * Both context and the app-wide Common come from the fragment's activity, so the fragment must
     * already be attached when the adapter is built.
     */
    public AlbumAdapter(AlbumFragment owner) {
        this.owner = owner;
        this.context = owner.getActivity();
        this.appCommon = (Common) this.owner.getActivity().getApplicationContext();
    }

    /**
     * View type 0 gets the header layout; type 1 and any other value get an album tile built from
     * the grid item view.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_pro, parent, false);
        if (viewType == 1) {
            return new AlbumViewHolder(v);
        } else if (viewType == 0) {
            View vHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_header, parent, false);
            return new HeaderViewHolder(vHeader);
        }
        return new AlbumViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    /**
     * Clears any running animation so a recycled tile does not carry it into its next binding.
     */
    public void releaseHolder(BaseViewHolder holder) {
        super.onViewRecycled(holder);
        holder.itemView.clearAnimation();
    }

    public void bindHolder(final BaseViewHolder holder, int position) {
        // The header occupies position 0, so position 3 maps to albums index 2. For the header
        // this value is -1, but that branch never reads it.
        int itemPosition = position - 1;
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1:
                final AlbumViewHolder holder1 = (AlbumViewHolder) holder;
                if (inEditMode) {
                    // The selection array is consulted only in edit mode; otherwise both check
                    // icons are hidden.
                    if (selections[itemPosition] != 1) {
                        // show Unchecked icon
                        holder1.uncheckedIcon.setVisibility(View.VISIBLE);
                        holder1.checkedIcon.setVisibility(View.GONE);
                    } else {
                        holder1.checkedIcon.setVisibility(View.VISIBLE);
                        holder1.uncheckedIcon.setVisibility(View.GONE);
                    }
                } else {
                    // hide check icon
                    holder1.checkedIcon.setVisibility(View.GONE);
                    holder1.uncheckedIcon.setVisibility(View.GONE);
                }
                holder1.titleText.setText(albums.get(itemPosition).name);
                holder1.subText.setText(albums.get(itemPosition).artist);
                // Picasso loads the art asynchronously, then shows the image on success and hides
                // it on error. An exception while building the request is logged and the tile
                // keeps its text.
                try {
                    Picasso.get().load(TimeFormatter.getAlbumArtUri(albums.get(itemPosition).id).toString()).into(holder1.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder1.image.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            holder1.image.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0:
                HeaderViewHolder holderHeader = (HeaderViewHolder) holder;
                // In edit mode the header is faded to 30% opacity and the float view is shown over
                // it.
                if (inEditMode) {
                    holderHeader.floatView.setVisibility(View.VISIBLE);
                    holderHeader.container.setAlpha(0.3f);
                } else {
                    holderHeader.floatView.setVisibility(View.GONE);
                    holderHeader.container.setAlpha(1.0f);
                }

                // A THEME_COLOR_MODE of 2 tints the sort icon black; every other value tints it
                // white.
                if (SettingsStore.getInt(context, "THEME_COLOR_MODE") == 2)
                    holderHeader.sortIcon.setColorFilter(context.getResources().getColor(R.color.black)); // color icon
                else
                    holderHeader.sortIcon.setColorFilter(context.getResources().getColor(R.color.white)); // color icon

                break;
        }
    }

    /**
     * Any previous selections are discarded. A null list makes size() throw after albums is
     * already null; the exception is logged, selections keeps its old array and getItemCount falls
     * back to 1.
     */
    public void setAlbums(ArrayList<Album> albums) {
        try {
            this.albums = albums;
            this.selections = new int[this.albums.size()];
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets every flag to 1 or 0 and the count to the array length or 0. Unlike a click, it
     * broadcasts no count.
     */
    void selectAll(boolean select) {
        if (select) {
            for (int i = 0; i < selections.length; i++) {
                selections[i] = 1;
            }
            selectedCount = selections.length;
        } else {
            for (int i = 0; i < selections.length; i++) {
                selections[i] = 0;
            }
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every later position is an album tile.
        if (position == 0)
            return 0;
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    /**
     * Holds the header row: the play-all and shuffle texts are hidden at creation, and the sort
     * icon is the only clickable view, which forwards to the fragment's sort menu.
     */
    class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener {
        View floatView;
        RelativeLayout container;
        ImageView sortIcon;
        TextView shuffleText;
        TextView playAllText;

        public HeaderViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.header);
            sortIcon = view.findViewById(R.id.sort_song);
            playAllText = view.findViewById(R.id.song_playall);
            playAllText.setVisibility(View.GONE);
            shuffleText = view.findViewById(R.id.song_shuffall);
            shuffleText.setVisibility(View.GONE);
            floatView = view.findViewById(R.id.float_view);
            sortIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A holder that has lost its adapter position ignores the tap.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            switch (view.getId()) {
                case R.id.sort_song:
                    owner.showSortMenu(view);
                    break;
            }
        }


    }

    /**
     * A grid tile whose card and stroke views are resized to the column width, whose click toggles
     * selection or opens the album, and whose long click starts selecting.
     */
    class AlbumViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView checkedIcon;
        private ImageView uncheckedIcon;
        private ImageView image;
        private TextView titleText;
        private TextView subText;
        private CardView cardView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            // Tiles are sized from the physical screen width split into Common.getGridColumns()
            // equal columns. For example, 1080 px across 3 columns gives 360 px per tile.
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int spacing = screenWidth / Common.getGridColumns();
            titleText = itemView.findViewById(R.id.gridViewTitleText);
            subText = itemView.findViewById(R.id.gridViewSubText);
            image = itemView.findViewById(R.id.gridViewImage);
            cardView = itemView.findViewById(R.id.gridViewImage1);
            checkedIcon = itemView.findViewById(R.id.has_choose);
            uncheckedIcon = itemView.findViewById(R.id.has_not_choose);

            // The card is 2 dp narrower and 21 dp shorter than the tile, with 0.5 dp margins on
            // the left, top and right. For a 360 px tile at a density where 2 dp is 6 px, the card
            // is 354 px wide.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            lp.width = spacing - DisplayUtils.dpToPx(owner.getActivity(), 2);
            lp.height = spacing - DisplayUtils.dpToPx(owner.getActivity(), 21);
            int margin = DisplayUtils.dpToPx(owner.getActivity(), 0.5f);
            lp.setMargins(margin, margin, margin, 0);
            cardView.setLayoutParams(lp);

            // The stroke view spans the full tile width and is 20 dp shorter, 1 dp taller than the
            // card.
            View v = itemView.findViewById(R.id.card_stroke);
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) v.getLayoutParams();
            lp1.width = spacing;
            lp1.height = spacing - DisplayUtils.dpToPx(owner.getActivity(), 20);
            v.setLayoutParams(lp1);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // A holder without an adapter position (-1), e.g. during a layout change, ignores
            // touches.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            if (inEditMode) {
                // Flips the album's flag, adjusts the count, broadcasts the new count for the
                // title, then redraws every row so the check icons match.
                if (selections[getAdapterPosition() - 1] == 1) {
                    selectedCount--;
                    selections[getAdapterPosition() - 1] = 0;
                } else {
                    selectedCount++;
                    selections[getAdapterPosition() - 1] = 1;
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                owner.getActivity().sendBroadcast(intent);

                notifyDataSetChanged();
            } else {
                // Outside edit mode, the album's songs and list index go to the fragment; a true
                // result from removeIfEmpty stops the click before any album screen opens. A
                // failure here is logged and the album still opens.
                try {
                    if (owner.removeIfEmpty(MediaLibrary.getSongs("ALBUMS", "" + albums.get(getAdapterPosition() - 1).id), getAdapterPosition() - 1))
                        return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Passes the album's id, name, artist, art URI and the card's transition name
                    // to AlbumActivity, which is launched through the hosting SSmusicActivity.
                    Intent intent = new Intent(owner.getActivity(), AlbumActivity.class);
                    intent.putExtra("EXTRA_ALBUM_ID", albums.get(getAdapterPosition() - 1).id);
                    intent.putExtra("EXTRA_ALBUM_NAME", albums.get(getAdapterPosition() - 1).name);
                    intent.putExtra("EXTRA_ALBUM_ARTIST", albums.get(getAdapterPosition() - 1).artist);
                    intent.putExtra("EXTRA_IMAGE_URI", TimeFormatter.getAlbumArtUri(albums.get(getAdapterPosition() - 1).id).toString());
                    intent.putExtra("EXTRA_IMAGE_TRANSITION_NAME", ViewCompat.getTransitionName(cardView));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((SSmusicActivity) owner.getActivity()).launchIntent(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Enters edit mode and toggles the touched album like a click, but its broadcast also
         * carries the total album count, plus NEED_UPDATE_TITLE on the first long click of a
         * session. It returns true in every case, so the touch is always consumed.
         */
        @Override
        public boolean onLongClick(View view) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return true;
            inEditMode = true;
            if (selections[getAdapterPosition() - 1] == 1) {
                selectedCount--;
                selections[getAdapterPosition() - 1] = 0;
            } else {
                selectedCount++;
                selections[getAdapterPosition() - 1] = 1;
            }
            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
            if (!titleUpdated) {
                titleUpdated = true;
                intent.putExtra("NEED_UPDATE_TITLE", true);
            }
            intent.putExtra("SUM_ITEM", albums.size());
            owner.getActivity().sendBroadcast(intent);
            notifyDataSetChanged();
            return true;
        }
    }

    /**
     * If albums is null, the new array throws after both flags are already false; the exception is
     * logged and the old selections and count remain.
     */
    void resetEditMode() {
        try {
            inEditMode = false;
            titleUpdated = false;
            selections = new int[albums.size()];
            selectedCount = 0;
            notifyDataSetChanged();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Songs are gathered album by album in list order and queued only when at least one was found.
     * The selection array is left as it is, and ACTION_STOP_EDITMODE is then broadcast. A
     * NullPointerException skips everything after it, including that broadcast.
     */
    void addSelectedToQueue() {
        try {
            selectedSongs.clear();
            for (int i = 0; i < selections.length; i++) {
                if (selections[i] == 1) {
                    selectedSongs.addAll(MediaLibrary.getSongs("ALBUMS", String.valueOf(albums.get(i).id)));
                }
            }
            if (selectedSongs != null && selectedSongs.size() > 0)
                appCommon.getPlaybackHandler().addToQueue(selectedSongs);

            // exit editMode

            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            owner.getActivity().sendBroadcast(intent);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Gathers songs the same way as queueing but has no exception handling; the share sheet opens
     * only when songs were found.
     */
    void shareSelected() {
        selectedSongs.clear();
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] == 1) {
                selectedSongs.addAll(MediaLibrary.getSongs("ALBUMS", String.valueOf(albums.get(i).id)));
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0)
            TimeFormatter.shareSongs(owner.getActivity(), selectedSongs);

        // exit editMode

        Intent intent = new Intent();
        // The stop request is broadcast whether or not anything was shared.
        intent.setAction("ACTION_STOP_EDITMODE");
        owner.getActivity().sendBroadcast(intent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        releaseHolder((BaseViewHolder) holder);
    }

    @Override
    public String getLabel(int position) {
        try {
            // The label is the first character of the album name (position 0 is the header). An
            // empty or null name, or an out-of-range position, falls back to "-".
            return String.valueOf(albums.get(position - 1).name.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    /**
     * The songs are collected before the stop broadcast goes out, and AddOptionActivity is
     * launched only when at least one song was gathered.
     */
    public void openAddOption() {
        ArrayList<Song> list = getSelectedSongs();

        // exit editMode
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);

        if (list != null && list.size() > 0) {
            Intent intent1 = new Intent(context, AddOptionActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.putExtra("BOTTOM_ADD_DATA", new SongList(list));
            ((SSmusicActivity) context).launchIntent(intent1);
        }
    }

    /**
     * Returns the shared selectedSongs buffer itself, so the next gathering call clears and
     * refills the list a caller is holding.
     */
    ArrayList<Song> getSelectedSongs() {
        selectedSongs.clear();
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] == 1) {
                selectedSongs.addAll(MediaLibrary.getSongs("ALBUMS", String.valueOf(albums.get(i).id)));
            }
        }
        return selectedSongs;
    }


    /**
     * Starts a session with a count of 0 and a title update. titleUpdated is left false, so the
     * first long click afterward requests a title update again.
     */
    void enterEditMode() {
        inEditMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", albums.size());
        owner.getActivity().sendBroadcast(intent);
        notifyDataSetChanged();
    }

    /**
     * The common holder type, which lets bind and recycle take either row kind through one cast.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }
}

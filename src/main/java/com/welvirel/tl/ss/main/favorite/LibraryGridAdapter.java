/*
 * Shows a grid whose first cell is a fixed favourites entry and whose remaining cells are
 * LibraryItem entries, so grid position p maps to items.get(p - 1). Normal clicks open the tapped
 * entry, either in AlbumActivity or through the hosting activity. A long click or enterEditMode
 * switches to multi-select, where checkedStates, sized items.size() + 1 to include the favourites
 * cell, tracks checks and each change is broadcast as ACTION_CLICK_ON_EDIT_MODE. The bulk actions
 * turn checked cells into songs with collectSelectedSongs, and play and share then broadcast
 * ACTION_STOP_EDITMODE. setItems must supply a list before edit mode is used, since checkedStates
 * and items are both read there.
 */
package com.welvirel.tl.ss.main.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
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
import com.welvirel.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.artist.ArtistAdapter;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.genre.GenreAdapter;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class LibraryGridAdapter extends RecyclerView.Adapter {

    /**
     * Index 0 is the favourites cell and index p is the item at p - 1; 1 means checked.
     */
    private int[] checkedStates;
    boolean editMode = false;
    /**
     * Lets only the first long click of an edit session request a title update.
     */
    boolean titleUpdated = false;
    /**
     * Count of 1s in checkedStates, including the favourites cell when it is checked.
     */
    int checkedCount = 0;
    Context context;
    FavoriteFragment fragment;
    /**
     * Null until setItems is given a list; getItemCount still reports the favourites cell
     * meanwhile.
     */
    ArrayList<LibraryItem> items;
    /**
     * Reused buffer that collectSelectedSongs clears and refills on each call.
     */
    ArrayList<Song> selectedSongs = new ArrayList<>();
    Common app;

    /**
     * Both context and the Common application come from the fragment, so it must have a context
     * when this runs.
     */
    public LibraryGridAdapter(FavoriteFragment libraryFragment) {
        this.fragment = libraryFragment;
        context = this.fragment.getContext();
        app = ((Common) this.fragment.getContext().getApplicationContext());
    }

    /**
     * Sizes each cell from the screen width and handles clicks against the adapter's shared edit
     * state.
     */
    class GridHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView cardView;
        private ImageView imageView;
        private TextView headerText, titleText, subText;
        private ImageView hasNotChooseIcon, hasChooseIcon;


        public GridHolder(View view) {
            super(view);

            // Get cell/image w/h
            int imgWH = Resources.getSystem().getDisplayMetrics().widthPixels/Common.getGridColumns();
            headerText = (TextView) view.findViewById(R.id.center_text1_fav);
            titleText = (TextView) view.findViewById(R.id.gridViewTitleText);
            subText = (TextView) view.findViewById(R.id.gridViewSubText);
            imageView = (ImageView) view.findViewById(R.id.gridViewImage);
            hasChooseIcon = (ImageView) view.findViewById(R.id.has_choose);
            hasNotChooseIcon = (ImageView) view.findViewById(R.id.has_not_choose);
            cardView = (CardView) view.findViewById(R.id.gridViewImage1);
            // The cell width is the full device display width divided by the column count, not the
            // grid's own width. For example, 1080 px over 3 columns gives 360: the card is 360
            // minus 2dp wide and 360 minus 21dp tall with a half-dp margin on top and sides, while
            // the stroke view is 360 wide and 360 minus 20dp tall.
            RelativeLayout.LayoutParams layoutParams  = (RelativeLayout.LayoutParams)cardView.getLayoutParams();
            layoutParams.width = imgWH - DisplayUtils.dpToPx(fragment.getContext(), 2f);
            layoutParams.height = imgWH - DisplayUtils.dpToPx(fragment.getContext(), 21f);
            int pad = DisplayUtils.dpToPx(fragment.getContext(),.5f);
            layoutParams.setMargins(pad,pad,pad,0);
            cardView.setLayoutParams(layoutParams);

            View strokeView = view.findViewById(R.id.card_stroke);
            RelativeLayout.LayoutParams strokeParams  = (RelativeLayout.LayoutParams)strokeView.getLayoutParams();
            strokeParams.width = imgWH;
            strokeParams.height = imgWH - DisplayUtils.dpToPx(fragment.getContext(), 20f);
            strokeView.setLayoutParams(strokeParams);



            // Set listeners on the view
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Edit mode toggles the cell's check, broadcasts the new count and rebinds all cells
            // so the icons follow checkedStates.
            if (editMode) {
                if (checkedStates[getAdapterPosition()] == 1) {
                    checkedCount--;
                    checkedStates[getAdapterPosition()] = 0;
                } else {
                    checkedCount++;
                    checkedStates[getAdapterPosition()] = 1;
                }

                // Now update the Fragment Title with the checked Item count
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", checkedCount);
                context.sendBroadcast(intent);
                notifyDataSetChanged();
            }

            // Click on an item when not in edit mode
            else {

                Intent intent = new Intent(context, ActivityCommon.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Position 0 opens the favourites list through ActivityCommon with the fixed value
                // "-2", the same id collectSelectedSongs uses for this cell.
                if (getAdapterPosition()==0) {
                    intent.putExtra("TITLE_FRAGMENT", context.getResources().getString(R.string.favourites));
                    intent.putExtra("CALL_FROM_CLASS", FavoriteFragment.TAG);
                    intent.putExtra("ADAPTER_VALUE", "-2");
                }
                else if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                else {
                    // Album items open AlbumActivity directly with the id parsed as a long, and
                    // this new intent replaces the one built above. Other types open
                    // ActivityCommon with the item's type as CALL_FROM_CLASS and its id as
                    // ADAPTER_VALUE.
                    if (items.get(getAdapterPosition() - 1).type.equalsIgnoreCase(AlbumActivity.class.getSimpleName())) {
                        intent = new Intent(context, AlbumActivity.class);
                        intent.putExtra("EXTRA_ALBUM_ID", Long.parseLong(items.get(getAdapterPosition() - 1).id));
                        intent.putExtra("EXTRA_ALBUM_NAME", items.get(getAdapterPosition() - 1).title);
                        intent.putExtra("EXTRA_ALBUM_ARTIST", items.get(getAdapterPosition() - 1).albumArtist);
                        intent.putExtra("EXTRA_IMAGE_URI", items.get(getAdapterPosition() - 1).imageUrl);
                    } else {
                        intent.putExtra("TITLE_FRAGMENT", items.get(getAdapterPosition() - 1).title);
                        intent.putExtra("CALL_FROM_CLASS", items.get(getAdapterPosition() - 1).type);
                        intent.putExtra("ADAPTER_VALUE", items.get(getAdapterPosition() - 1).id);
                    }
                }
                ((SSmusicActivity) context).launchIntent(intent);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press enters edit mode and toggles the pressed cell; SUM_ITEM counts the
            // favourites cell too, e.g. 4 items give 5.
            editMode = true;
            if (checkedStates[getAdapterPosition()] == 1) {
                checkedCount--;
                checkedStates[getAdapterPosition()] = 0;
            }
            else {
                checkedCount ++;
                checkedStates[getAdapterPosition()] = 1;
            }
            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE" , checkedCount);
            if (!titleUpdated) {
                titleUpdated = true;
                intent.putExtra("NEED_UPDATE_TITLE", true);
            }
            intent.putExtra("SUM_ITEM", items.size() + 1);
            context.sendBroadcast(intent);
            notifyDataSetChanged();
            return true;
        }
    }

    public GridHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_view_item_genre, parent, false);
        return new GridHolder (view);
    }

    @Override
    public int getItemCount() {
        // One more than the item count for the favourites cell, and 1 when no items are set.
        if (items != null)
            return items.size() + 1;
        else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((GridHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Check icons show only in edit mode, one of the two according to checkedStates[i]. Cell 0
     * gets fixed text and a built-in drawable; other cells get the item's artwork, title and
     * subtitle.
     */
    public void bindItem(final GridHolder holder, int i) {
        if (editMode) {
            if (checkedStates[i] == 1) {
                holder.hasChooseIcon.setVisibility(View.VISIBLE);
                holder.hasNotChooseIcon.setVisibility(View.GONE);
            } else {
                holder.hasNotChooseIcon.setVisibility(View.VISIBLE);
                holder.hasChooseIcon.setVisibility(View.GONE);
            }
        } else {
            holder.hasChooseIcon.setVisibility(View.GONE);
            holder.hasNotChooseIcon.setVisibility(View.GONE);
        }
        if (i == 0) {
            // First cell is the favourites entry
            holder.headerText.setVisibility(View.GONE);
            holder.titleText.setText(R.string.favourites);
            holder.subText.setText("");
            Picasso.get().load(R.drawable.def4).into(holder.imageView);
        }
        else {
            holder.headerText.setVisibility(View.VISIBLE);
            // The header names the kind of item by matching its type, case-insensitively, against
            // the artist and genre adapters' callFromClass values or the AlbumActivity class name.
            if (items.get(i-1).type.equalsIgnoreCase(ArtistAdapter.callFromClass))
                holder.headerText.setText(R.string.artist);
            else if (items.get(i-1).type.equalsIgnoreCase(GenreAdapter.callFromClass))
                holder.headerText.setText(R.string.genres);
            else if (items.get(i-1).type.equalsIgnoreCase(AlbumActivity.class.getSimpleName()))
                holder.headerText.setText(R.string.album);
            // Load the item artwork
            Picasso.get().load(items.get(i - 1).imageUrl).into(holder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception ex) {
                        }
                    }
            );
            // Set the Title
            holder.titleText.setText(items.get(i - 1).title);

            // Set the subtitle
            holder.subText.setText(items.get(i - 1).subtitle);
        }
    }

    public void setItems(ArrayList<LibraryItem> items) {
        // A null list is ignored and keeps the old items and checks; a new list resets all checks
        // and their count.
        if (items != null) {
            this.items = items;
            checkedStates = new int[this.items.size()+1];
            checkedCount = 0;
            notifyDataSetChanged();
        }
    }

    /**
     * Checks or clears every cell including the favourites cell, so checkedCount becomes
     * items.size() + 1 when all are checked; no broadcast is sent.
     */
    void selectAll(boolean checkAll) {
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

    /**
     * Opens an edit session reporting 0 checked out of items.size() + 1, without clearing any
     * existing checks.
     */
    void enterEditMode() {
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", items.size()+1);
        context.sendBroadcast(intent);
        notifyDataSetChanged();
    }

    /**
     * Ends the session with a fresh all-clear array sized from items, which must be non-null here,
     * and rearms the title flag.
     */
    void exitEditMode() {
        editMode = false;
        titleUpdated = false;
        this.checkedStates = new int[items.size()+1];
        this.checkedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Builds the song list in position order. Cell 0 adds the playlist with id "-2", and each
     * other checked item is fetched by the kind given by its label, compared with the localized
     * album, artist and genre strings. Items whose label matches none of these add no songs.
     */
    ArrayList<Song> collectSelectedSongs(){
        selectedSongs.clear();
        String fetchType;
        for (int i = 0; i < checkedStates.length; i++) {
            if (checkedStates[i] == 1) {

                if (i==0)
                    selectedSongs.addAll(MediaLibrary.getSongs("PLAYLISTS", "-2"));
                else {
                    if (items.get(i - 1).label.equalsIgnoreCase(context.getResources().getString(R.string.album)))
                        fetchType = "ALBUMS";

                    else if (items.get(i - 1).label.equalsIgnoreCase(context.getResources().getString(R.string.artist)))
                        fetchType = "ARTIST";

                    else if (items.get(i - 1).label.equalsIgnoreCase(context.getResources().getString(R.string.genres)))
                        fetchType = "GENRES";

                    else
                        continue;
                    selectedSongs.addAll(MediaLibrary.getSongs(fetchType, items.get(i - 1).id));
                }

            }
        }
        return selectedSongs;
    }

    /**
     * Plays the gathered songs from the first, skips playback if none were found, and always asks
     * the host to leave edit mode.
     */
    void playSelected(){
        collectSelectedSongs();
        if (selectedSongs != null && selectedSongs.size() > 0)
            app.getPlaybackHandler().playFrom(selectedSongs, 0);
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Same flow as playSelected, handing the songs to the share helper instead.
     */
    void shareSelected(){
        collectSelectedSongs();
        if (selectedSongs != null && selectedSongs.size() > 0)
            TimeFormatter.shareSongs(context, selectedSongs);
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Calls toggleFavoriteItem for every checked item except the fixed favourites cell.
     */
    void removeSelected(){
        // Checks stay set and no broadcast is sent after the toggles; i - 1 maps each grid
        // position back to its item.
        for (int i = 0 ; i < checkedStates.length ; i++) {
            if (i != 0 && checkedStates[i] == 1) {
                MusicDatabase.getInstance(context).toggleFavoriteItem(items.get(i-1));
            }
        }
    }
}

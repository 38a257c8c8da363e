/*
 * Binds a list of genres to grid cells and tracks a per-row selection for edit mode. setGenres
 * replaces the list and clears the selection. The owning fragment calls enterEditMode,
 * resetEditMode and selectAll. Taps and long presses in GenreHolder call toggle, which keeps the
 * count and broadcasts it with the total. The selections array must stay as long as genres, which
 * setGenres and resetEditMode both ensure.
 */
package com.welvirel.tl.ss.music.genre;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.library.LabelProvider;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Genre;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;

/**
 * Grid of genres. A tap opens the genre's songs (ActivityCommon with this adapter's list type);
 * a long press starts edit mode, whose state is told to the host through the same broadcasts the
 * other tabs send.
 */
public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreHolder> implements LabelProvider {
    /** List type ActivityCommon and SongFragment load a genre's songs by. */
    public static String callFromClass = "AdapterGenres";

    private final GenreFragment owner;
    private ArrayList<Genre> genres = new ArrayList<>();
    /**
     * One flag per genre, by position; rebuilt at the list's length whenever the list is replaced
     * or edit mode ends, so bind and toggle can index it directly.
     */
    private boolean[] selections = new boolean[0];
    private boolean inEditMode;
    /**
     * Set by the first long-press toggle of an edit session so the title update is asked for only
     * once; resetEditMode clears it.
     */
    private boolean titleUpdated;
    /**
     * Number of true entries in selections, kept in step by toggle and selectAll rather than
     * recounted.
     */
    private int selectedCount;

    public GenreAdapter(GenreFragment owner) {
        this.owner = owner;
    }

    public void setGenres(ArrayList<Genre> genres) {
        this.genres = genres;
        this.selections = new boolean[genres.size()];
        this.selectedCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public GenreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GenreHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_genre, parent, false));
    }

    @Override
    public void onBindViewHolder(GenreHolder holder, int position) {
        Genre genre = genres.get(position);
        holder.title.setText(genre.name);
        holder.subtitle.setText(TimeFormatter.formatPlural(owner.getContext(), R.plurals.Nalbums, genre.albumCount));
        // The name's first character is the cell's placeholder letter; an empty name gives an
        // empty string instead of the exception substring would throw.
        holder.centerText.setText(genre.name.isEmpty() ? "" : genre.name.substring(0, 1));
        // Outside edit mode both marks are hidden; inside it exactly one shows, matching the row's
        // flag.
        holder.checked.setVisibility(inEditMode && selections[position] ? View.VISIBLE : View.GONE);
        holder.unchecked.setVisibility(inEditMode && !selections[position] ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    @Override
    public String getLabel(int position) {
        // An empty name makes charAt throw, and the catch turns that, or any other failure here,
        // into "-".
        try {
            return String.valueOf(genres.get(position).name.charAt(0));
        } catch (Exception e) {
            return "-";
        }
    }

    void enterEditMode() {
        inEditMode = true;
        notifyDataSetChanged();
    }

    void resetEditMode() {
        inEditMode = false;
        titleUpdated = false;
        selections = new boolean[genres.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    void selectAll(boolean select) {
        for (int i = 0; i < selections.length; i++) {
            selections[i] = select;
        }
        // With select true every row counts, e.g. 12 genres give 12; false gives 0.
        selectedCount = select ? selections.length : 0;
        notifyDataSetChanged();
    }

    /** The songs of every selected genre, in list order. */
    ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < selections.length; i++) {
            if (selections[i]) {
                // Each selected genre's songs are queried in turn and appended, so the result
                // follows grid order, then the query's order within each genre.
                songs.addAll(MediaLibrary.getSongs("GENRES", String.valueOf(genres.get(i).id)));
            }
        }
        return songs;
    }

    private void toggle(int position, boolean longPress) {
        selections[position] = !selections[position];
        // Moves the count by the flag just flipped: selecting adds one, clearing subtracts one.
        selectedCount += selections[position] ? 1 : -1;
        Intent intent = new Intent("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
        // Only a long press can ask the host to update its title, and only once until
        // resetEditMode clears titleUpdated; later toggles send just the counts.
        if (longPress && !titleUpdated) {
            titleUpdated = true;
            intent.putExtra("NEED_UPDATE_TITLE", true);
        }
        intent.putExtra("SUM_ITEM", genres.size());
        owner.getActivity().sendBroadcast(intent);
        notifyDataSetChanged();
    }

    class GenreHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title, subtitle, centerText;
        final ImageView checked, unchecked;

        GenreHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.gridViewTitleText);
            subtitle = itemView.findViewById(R.id.gridViewSubText);
            centerText = itemView.findViewById(R.id.center_text1_fav);
            checked = itemView.findViewById(R.id.has_choose);
            unchecked = itemView.findViewById(R.id.has_not_choose);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A holder whose row is being removed or rebound has no position, so the tap is
            // dropped.
            if (position == RecyclerView.NO_POSITION) return;
            if (inEditMode) {
                toggle(position, false);
                return;
            }
            Genre genre = genres.get(position);
            Intent intent = new Intent(owner.getActivity(), ActivityCommon.class);
            intent.putExtra("TITLE_FRAGMENT", genre.name);
            intent.putExtra("CALL_FROM_CLASS", callFromClass);
            intent.putExtra("ADAPTER_VALUE", String.valueOf(genre.id));
            intent.putExtra("FAV_IMG_URI", genre.imageUri);
            intent.putExtra("FAV_NUM_TRACK", TimeFormatter.formatPlural(owner.getContext(), R.plurals.Nalbums, genre.albumCount));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((SSmusicActivity) owner.getActivity()).launchIntent(intent);
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return true;
            // Edit mode is switched on before toggling so the rebind shows the marks; a long press
            // while already editing just flips that row.
            inEditMode = true;
            toggle(position, true);
            return true;
        }
    }
}

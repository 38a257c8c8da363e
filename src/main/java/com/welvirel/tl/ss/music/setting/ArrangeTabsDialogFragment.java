/*
 * Shows a dialog where the user reorders the saved tab titles by dragging rows. The titles are
 * decoded once from a JSON string array in preferences into tabTitles, which the inner TabsAdapter
 * both displays and changes in place. An ItemTouchHelper built on ItemTouchAdapterCallback drives
 * the moves, and each move writes the whole new order back through MediaLibrary.saveTitles right
 * away. A drag begins when a row's handle is pressed, through startDrag. When the dialog goes
 * away, the registered DismissListener is called only if at least one move changed a position.
 */
package com.welvirel.tl.ss.music.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.touch.DragStartListener;
import com.welvirel.tl.ss.music.library.touch.ItemMoveListener;
import com.welvirel.tl.ss.music.library.touch.ItemTouchAdapterCallback;
import com.welvirel.tl.ss.music.library.touch.ItemTouchViewHolder;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Serves as the DragStartListener for its own rows and forwards their drag requests to
 * itemTouchHelper, so onCreateDialog must have built the helper before any row is touched.
 */
public class ArrangeTabsDialogFragment extends DialogFragment implements DragStartListener {
    private RecyclerView recyclerView;

    /**
     * Working copy of the tab order. The adapter's row positions index straight into it, and every
     * swap made here is saved at once.
     */
    private ArrayList<String> tabTitles;
    private View dialogView;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Set by the first move whose from and to positions differ and never cleared in this class, so
     * it stays true for the rest of the fragment's life.
     */
    private boolean orderChanged;
    /**
     * Optional; when none is set, dismissal notifies nobody.
     */
    private DismissListener dismissListener;

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Receives the holder whose handle got ACTION_DOWN, so the drag starts from the handle
        // touch.
        itemTouchHelper.startDrag(viewHolder);
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_cusotmize_section, null);
        final Gson gson = new Gson();
        // Preferences stores the titles as one JSON array string; a three-item JSON array decodes
        // to a String[3] here.
        final String[] titles = gson.fromJson(Preferences.getInstance().getString(Preferences.PrefKey.TITLES, null), String[].class);

        // A separate ArrayList keeps the working order apart from the decoded array.
        tabTitles = new ArrayList<>(Arrays.asList(titles));
        recyclerView = ((RecyclerView) dialogView.findViewById(R.id.recycler_view));
        //noinspection ConstantConditions
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        TabsAdapter adapter = new TabsAdapter();
        recyclerView.setAdapter(adapter);
        // The callback routes drag moves to adapter.onItemMove, and attaching the helper to the
        // list is what makes the rows draggable.
        ItemTouchAdapterCallback callback = new ItemTouchAdapterCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        //noinspection ConstantConditions
        itemTouchHelper.attachToRecyclerView(recyclerView);

        builder.setView(dialogView);
        // OK only closes the dialog. The order is already saved move by move, so nothing is left
        // to commit here.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dismissDialog(dialog, which));
        builder.setTitle(R.string.arrage_tabs);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener fires only when the order really changed, so pressing OK with no moves
        // produces no callback.
        if (dismissListener != null && orderChanged) {
            dismissListener.onDismissed();
        }
    }

    public interface DismissListener {
        public void onDismissed();
    }

    /**
     * Reads and reorders the enclosing fragment's tabTitles directly rather than holding its own
     * copy.
     */
    class TabsAdapter extends RecyclerView.Adapter implements ItemMoveListener {


        @Override
        public int getItemCount() {
            return tabTitles.size();
        }


        /**
         * Reuses the queue row layout; every view type gets the same holder.
         */
        public TabViewHolder createTabViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new TabViewHolder(inflater.inflate(R.layout.queue_drawer_list_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTab((TabViewHolder) holder, position);
        }

        public void bindTab(TabViewHolder holder, int position) {
            holder.titleText.setText(tabTitles.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTabViewHolder(parent, viewType);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Collections.swap exchanges just the two entries; for example [A, B, C] moved from 0
            // to 1 becomes [B, A, C].
            Collections.swap(tabTitles, fromPosition, toPosition);
            // The full new order is written out on each move, not at dismissal.
            final String[] titles = new String[tabTitles.size()];
            tabTitles.toArray(titles);
            MediaLibrary.saveTitles(titles);
            // Sent after the list has changed, so the RecyclerView moves the row in step with the
            // data.
            notifyItemMoved(fromPosition, toPosition);
            // A move onto its own position leaves the order unchanged, so it does not count as a
            // change.
            if (fromPosition != toPosition) {
                orderChanged = true;
            }
            return false;
        }

        @Override
        public void onItemDismiss(int position) {

        }

        /**
         * Row holder that hides the artist line, shows the title in a bold font, and turns grey
         * while it is being dragged.
         */
        public class TabViewHolder extends RecyclerView.ViewHolder implements
                ItemTouchViewHolder {
            public TextView titleText;
            public TextView artistText;
            public ImageView dragHandle;
            public CardView backgroundCard;

            public TabViewHolder(View itemView) {
                super(itemView);

                titleText = ((TextView) itemView.findViewById(R.id.queue_song_title));
                artistText = ((TextView) itemView.findViewById(R.id.song_artist));
                Typeface typeface = FontUtils.getTypeface(Common.getAppContext(), "Futura-Bold-Font");
                titleText.setTypeface(typeface);
                artistText.setVisibility(View.GONE);
                dragHandle = ((ImageView) itemView.findViewById(R.id.drag_handle));
                backgroundCard = ((CardView) itemView.findViewById(R.id.background));
                dragHandle.setOnTouchListener((v, event) -> TabViewHolder.this.onDragHandleTouch(v, event));

            }

            private boolean onDragHandleTouch(View view, MotionEvent motionEvent) {
                // Only the initial down touch starts a drag. Returning false leaves the event to
                // other handlers.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startDrag(this);
                }
                return false;
            }

            @Override
            public void onItemSelected() {
                // Light grey marks the row in hand, and onItemClear below sets it back to
                // transparent.
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}

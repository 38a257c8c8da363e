/*
 * Lists the play queue inside a dialog, with rows that can be dragged to reorder, swiped to remove
 * and tapped to play. Each operation branches on app.isReady(): when true, it edits the music
 * service's queue and queue position; when false, it edits the adapter's own songs list and writes
 * it back with saveQueue. Rows mark the current song by showing a visualizer, matched by title
 * ignoring case. The touch helper calls onItemMove and onItemDismiss, and a row's drag handle
 * starts a drag through DragStartListener.
 */
package com.welvirel.tl.ss.main.songlist;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.bar.MusicVisualizer;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.LabelProvider;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.touch.DragStartListener;
import com.welvirel.tl.ss.music.library.touch.ItemMoveListener;
import com.welvirel.tl.ss.music.library.touch.ItemTouchViewHolder;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class QueueAdapter extends RecyclerView.Adapter implements ItemMoveListener, LabelProvider {

    private DragStartListener dragHelper;
    private Dialog dialog;
    private Activity activity;
    private ArrayList<Song> songs;
    private Common app;
    /**
     * Title of the row most recently bound; it is only read inside bindQueueViewHolder.
     */
    private String boundTitle;

    public QueueAdapter(Dialog dialog, Activity activity, ArrayList<Song> data, DragStartListener dragStartListener) {
        songs = data;
        this.dialog = dialog;
        this.activity = activity;
        dragHelper = dragStartListener;
        // The cast requires the application object to be a Common, otherwise a ClassCastException
        // is thrown here.
        app = (Common) activity.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return songs == null ? 0 : songs.size();
    }

    public QueueViewHolder createQueueViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.queue_drawer_list_layout, viewGroup, false);
        return new QueueViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createQueueViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindQueueViewHolder((QueueViewHolder) holder, position);
    }

    public void bindQueueViewHolder(QueueViewHolder holder, int pos) {
        // Any exception, such as an out-of-range index, is caught and printed, and the steps after
        // it are skipped for that row.
        try {
            boundTitle = songs.get(pos).title;

            if (app.isReady()) {
                if (!app.getMusicService()
                        .getCurrentSong()
                        .title
                        .equalsIgnoreCase(boundTitle)) {
                    holder.visualizer.setVisibility(View.INVISIBLE);
                } else {
                    holder.visualizer.setVisibility(View.VISIBLE);
                }
            } else {
                // With no ready service, the playing song is found from the saved
                // CURRENT_SONG_POSITION preference, default 0, used as an index into this list.
                int currentPos = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                if (!songs.get(currentPos).title.equalsIgnoreCase(boundTitle)) {
                    holder.visualizer.setVisibility(View.INVISIBLE);
                } else {
                    holder.visualizer.setVisibility(View.VISIBLE);
                }
            }

            holder.titleView.setText(songs.get(pos).title);
            holder.artistView.setText(songs.get(pos).artist);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        try {
            if (app.isReady()) {
                // A remove and insert, as notifyItemMoved shows it, so a move that jumps several
                // rows shifts the rows in between by one.
                app.getMusicService().getQueue().add(toPosition, app.getMusicService().getQueue().remove(fromPosition));

                // Keeps the queue position on the same song. For example, with position 3, moving
                // 5 to 1 pushes items 1 to 3 down one, so the position becomes 4. Moving 1 to 4
                // pulls items 2 to 4 up one, so it becomes 2. Moving 3 itself to 0 sets the
                // position to 0. Moves that stay entirely on one side of the position leave it
                // unchanged.
                if (fromPosition == app.getMusicService().getQueuePosition())
                    app.getMusicService().setQueuePosition(toPosition);
                else if (fromPosition > app.getMusicService().getQueuePosition() &&
                        toPosition <= app.getMusicService().getQueuePosition()) {
                    int curr = app.getMusicService().getQueuePosition();
                    app.getMusicService().setQueuePosition(curr + 1);
                } else if (fromPosition < app.getMusicService().getQueuePosition() &&
                        toPosition >= app.getMusicService().getQueuePosition()) {
                    int curr = app.getMusicService().getQueuePosition();
                    app.getMusicService().setQueuePosition(curr - 1);
                }
            } else {
                // The shown list is the saved queue's copy: it is changed and saved.
                songs.add(toPosition, songs.remove(fromPosition));
                app.getMusicDatabase().saveQueue(songs);
            }

            // Called after the data change so the list animates the row from its old slot to the
            // new one.
            notifyItemMoved(fromPosition, toPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false in every case, including after a successful move.
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        try {
            if (app.isReady()) {
                // Dismissing the only remaining item empties the queue, resets the position to 0,
                // stops the service and closes the host activity.
                if (app.getMusicService().getQueue().size() == 1) {
                    if (app.getMusicService() != null) {
                        app.getMusicService().getQueue().clear();
                        app.getMusicService().setQueuePosition(0);
                        app.getMusicService().stopSelf();
                        activity.finish();
                    }
                } else if (position == app.getMusicService().getQueuePosition()) {
                    // Removing the playing item pauses first, then steps the position back one so
                    // it stays a valid index (the first item stays at 0).
                    app.getMusicService().pause();
                    app.getMusicService().getQueue().remove(position);
                    app.getMusicService().setQueuePosition(Math.max(app.getMusicService()
                            .getQueuePosition() - 1, 0));
                } else if (position < app.getMusicService().getQueuePosition()) {
                    app.getMusicService().getQueue().remove(position);
                    app.getMusicService().setQueuePosition(app.getMusicService()
                            .getQueuePosition() - 1);
                } else
                    app.getMusicService().getQueue().remove(position);
            } else {
                // The shown list is the saved queue's copy: it is changed and saved.
                songs.remove(position);
                app.getMusicDatabase().saveQueue(songs);

                // Removing the last saved song closes the activity.
                if (songs.size() == 0) {
                    activity.finish();
                }
            }

            notifyItemRemoved(position);
            // The full refresh after the removal rebinds every row, so each visualizer is checked
            // again against the new queue position.
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLabel(int position) {
        try {
            // Returns the first character of the title, such as "R" for "Rain"; an empty or
            // missing title throws, which is caught, and "-" is returned.
            return String.valueOf(songs.get(position).title.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }

    public class QueueViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        public TextView artistView;
        public ImageView dragHandle;
        public MusicVisualizer visualizer;
        public TextView titleView;
        public CardView background;

        public QueueViewHolder(final View view) {
            super(view);
            // If any lookup or setup throws, the exception is printed and the fields after that
            // point stay null.
            try {
                titleView = view.findViewById(R.id.queue_song_title);
                artistView = view.findViewById(R.id.song_artist);
                titleView.setTypeface(FontUtils.getTypeface(Common.getAppContext(), "Futura-Book-Font"));
                artistView.setTypeface(FontUtils.getTypeface(Common.getAppContext(), "Futura-Book-Font"));

                dragHandle = view.findViewById(R.id.drag_handle);
                visualizer = view.findViewById(R.id.visualizer);
                background = view.findViewById(R.id.background);

                // The drag starts on ACTION_DOWN, when the handle is pressed, and not after a long
                // press.
                dragHandle.setOnTouchListener((v, event) -> onDragHandleTouch(v, event));

                // Visualizer tint is the chosen visualizer color (COLOR_EFFECT_INT, -1993 when
                // unset) when the service is ready, pink otherwise.
                if (app.isReady() && SettingsStore.getInt(Common.getAppContext(), "COLOR_EFFECT_INT") != -1993)
                    visualizer.setColor(SettingsStore.getInt(Common.getAppContext(), "COLOR_EFFECT_INT"));
                else
                    visualizer.setColor(ContextCompat.getColor(Common.getAppContext(), R.color.pink));

                view.setOnClickListener(v -> onItemClick(v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * With a ready service, the tapped index plays from the live queue; otherwise playback
         * starts from this saved list at that index. The dialog is closed in both cases.
         */
        private void onItemClick(View view) {
            if (app.isReady())
                app.getMusicService().playAt(getAdapterPosition());
            else
                app.getPlaybackHandler().playFrom(songs, getAdapterPosition());

            dialog.dismiss();
        }

        private boolean onDragHandleTouch(View v, MotionEvent event) {

            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                dragHelper.startDrag(this);
            }

            // Returning false leaves the touch event unconsumed, so other handlers still receive
            // it.
            return false;
        }

        @Override
        public void onItemSelected() {
            // Highlights the row while the touch helper has it selected.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Clears the highlight from onItemSelected.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}

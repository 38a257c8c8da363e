/*
 * Shows the playback queue in a bottom sheet dialog, over an optional background bitmap, with
 * drag-to-reorder and a fast scroller. setupDialog builds the whole view. It reads the queue from
 * the music service when the application reports ready, otherwise from the music database. It then
 * hands that list to QueueAdapter, attaches an ItemTouchHelper whose drags the adapter starts
 * through startDrag, and scrolls to the current song. The overflow menu either clears the queue
 * and closes the host activity, or opens CreatePlaylistDialog with the queue's song ids. The back
 * button just dismisses the sheet.
 */
package com.welvirel.tl.ss.music.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welvirel.tl.ss.main.songlist.QueueAdapter;
import com.welvirel.tl.ss.main.now.NowActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.library.touch.DragStartListener;
import com.welvirel.tl.ss.music.library.touch.ItemTouchAdapterCallback;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class QueueBottomSheet extends BottomSheetDialogFragment implements DragStartListener {

    private View contentView;

    /**
     * Set in setupDialog, so the menu handler and the scroll logic depend on setupDialog having
     * run first.
     */
    private Common app;
    ArrayList<Song> queueSongs;
    private QueueAdapter queueAdapter;
    private ItemTouchHelper itemTouchHelper;

    private Context context;

    private FastScroller fastScroller;
    private RecyclerView recyclerView;

    ImageView backgroundView;
    /**
     * Stays null when the no-argument constructor is used; setBackgroundImage then leaves the
     * layout's own image.
     */
    private Bitmap backgroundBitmap;

    private ImageButton backButton,overflowButton;

    public QueueBottomSheet() {
    }

    /**
     * The system recreates fragments through the no-argument constructor, so a bitmap passed here
     * is not restored after recreation.
     */
    @SuppressLint("ValidFragment")
    public QueueBottomSheet(android.graphics.Bitmap background) {
        backgroundBitmap = background;
    }

    private void showPopupMenu(View view) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getActivity(), view);
        //Inflating the Popup using xml file
        popup.inflate(R.menu.menu_playlist);
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(this::onMenuItemSelected);

        SpannableString s = new SpannableString(context.getResources().getString(R.string.save_playlist));
        // The span covers the whole title, from 0 to its length, so the entire menu label is drawn
        // white.
        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
        popup.getMenu().findItem(R.id.menu_save).setTitle(s);

        s = new SpannableString(context.getResources().getString(R.string.clear_playlist));
        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
        popup.getMenu().findItem(R.id.menu_clear).setTitle(s);

        popup.show(); //showing popup menu
    }

    private void onBackButtonClicked(View v) {
        dismiss();
    }

    /**
     * Returns false in every case, and any exception is printed and swallowed, so a failing action
     * leaves the sheet open without any error shown.
     */
    private boolean onMenuItemSelected(MenuItem menuItem) {
        try {
            if (menuItem.getItemId() == R.id.menu_clear) {
                app.getMusicService().getQueue().clear();
                // Clearing the queue and setting the position to 0 happen before stopSelf, so the
                // service stops with an empty queue at a valid index.
                app.getMusicService().setQueuePosition(0);
                app.getMusicService().stopSelf();

                // Zeroing the saved position and both seek values means a later start does not
                // resume into the queue that was just cleared.
                Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0);
                getActivity().finish();
            }else if (menuItem.getItemId() == R.id.menu_save){
                CreatePlaylistDialog playlistSaveDialog = new CreatePlaylistDialog();
                Bundle args = new Bundle();
                // The queue's songs are turned into a long array of ids, which the dialog reads
                // under the key "PLAYLIST_IDS".
                long[] trackIds = TimeFormatter.toSongIds(app.getMusicService().getQueue());

                args.putLongArray("PLAYLIST_IDS", trackIds);
                playlistSaveDialog.setArguments(args);
                playlistSaveDialog.show(getActivity().getSupportFragmentManager(), "FRAGMENT_TAG");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Inflated with a null parent because the dialog receives it through setContentView at the
        // end of this method.
        contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_bottomsheet_queue, null, false);

        // The application context is used here for resources and the layout manager, so these do
        // not hold a reference to the activity.
        context=getActivity().getApplicationContext();

        backgroundView = contentView.findViewById(R.id.bg_main);
        setBackgroundImage(backgroundBitmap);
        setHasOptionsMenu(true);

        app = (Common) getActivity().getApplicationContext();

        // A ready application supplies the live queue from the service; otherwise the queue stored
        // in the database is shown.
        queueSongs = app.isReady() ? app.getMusicService().getQueue() : app.getMusicDatabase().getQueue();

        recyclerView = contentView.findViewById(R.id.recyclerView);
        fastScroller = contentView.findViewById(R.id.fast_scroller);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        backButton=contentView.findViewById(R.id.image_back_button);
        overflowButton=contentView.findViewById(R.id.image_button_overflow);


        backButton.setOnClickListener(this::onBackButtonClicked);
        overflowButton.setOnClickListener(this::showPopupMenu);


        // The adapter receives this fragment as its DragStartListener, which is how a drag on a
        // row reaches startDrag.
        queueAdapter =  getActivity().getClass().getSimpleName().equalsIgnoreCase(NowActivity.class.getSimpleName()) ? new QueueAdapter(dialog, getActivity(), queueSongs, this)
                : new QueueAdapter(dialog, getActivity(), queueSongs, this);
        recyclerView.setAdapter(queueAdapter);

        // The callback wraps the adapter, so moves reported by the ItemTouchHelper are applied to
        // the adapter's list.
        ItemTouchAdapterCallback callback = new ItemTouchAdapterCallback(queueAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        fastScroller.setRecyclerView(recyclerView);

        if (app.isReady() ) {
            recyclerView.getLayoutManager().scrollToPosition(app.getMusicService().getQueuePosition()); // queue position
        } else {
            // Without a running service, the position saved in preferences is used, falling back
            // to 0 when none is stored.
            int position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
            recyclerView.getLayoutManager().scrollToPosition(position);
        }

        dialog.setContentView(contentView);
    }

    public void setBackgroundImage(Bitmap bitmap){
        if(bitmap!=null){
            backgroundView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder v) {
        // itemTouchHelper exists only after setupDialog, so a drag must not be requested before
        // the dialog is set up.
        itemTouchHelper.startDrag(v);
    }

    public QueueAdapter getQueueAdapter() {
        return queueAdapter;
    }


}

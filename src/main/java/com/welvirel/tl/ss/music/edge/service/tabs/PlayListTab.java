/*
 * Shows the user's playlists in a linear list with a fast scroller and starts a PlaylistLoader
 * when built. The adapter is kept in a static field, so the static updateList can push a new list
 * of id–name pairs into it from outside any instance.
 */
package com.welvirel.tl.ss.music.edge.service.tabs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.model.IdNamePair;
import com.welvirel.tl.ss.music.playList.PlaylistAdapter;
import com.welvirel.tl.ss.music.playList.PlaylistLoader;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class PlayListTab extends RelativeLayout {

    View view;
    Context context;
    /**
     * Static, so each newly built tab replaces it, and only the most recently built tab receives
     * updateList calls.
     */
    private static PlaylistAdapter playListAdapter;
    private FastScrollerSong fastScroller;
    private RecyclerView recyclerView;

    public PlayListTab(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PlayListTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PlayListTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }
    private void init() {
        view = inflate(context, R.layout.fragment_album_layout_sv,this);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        fastScroller = view.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        playListAdapter = new PlaylistAdapter(context);
        recyclerView.setAdapter(playListAdapter);

        new PlaylistLoader(context).execute();
    }

    /**
     * Replaces the adapter's data and redraws every row. If it is called before any tab exists,
     * the null adapter throws and the catch only prints the trace.
     */
    public static void updateList(ArrayList<IdNamePair> playlists){
        try {
            playListAdapter.setPlaylists(playlists);
            playListAdapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

package com.welvirel.tl.ss.main.bottom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.model.IdNamePair;
import com.welvirel.tl.ss.music.model.SongList;
import com.welvirel.tl.ss.music.playList.PlaylistLoader;

import java.util.ArrayList;

/**
 * "Add to": lists where the songs given as BOTTOM_ADD_DATA can go (a new playlist, the queue,
 * the favourites, each playlist) with the picker rows of PlaylistPickerAdapter.
 */
public class AddOptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_option);
        // BOTTOM_ADD_DATA must hold a SongList. Without it songList is null and getSongs throws.
        SongList songList = (SongList) getIntent().getSerializableExtra("BOTTOM_ADD_DATA");
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final PlaylistPickerAdapter adapter = new PlaylistPickerAdapter(this, songList.getSongs());
        recyclerView.setAdapter(adapter);
        // The list shows first without playlists, and they are filled in when the loader finishes.
        new PlaylistLoader(this) {
            @Override
            protected void onPostExecute(ArrayList<IdNamePair> playlists) {
                adapter.setPlaylists(playlists);
            }
        }.execute();
    }
}

/*
 * Every change of the query text rebuilds the result list from scratch. Songs and artists are
 * filtered in memory by a lowercase substring test, while albums and genres are filtered by the
 * MediaStore with a LIKE query on the trimmed text. Each group that matched anything is appended
 * behind its header string, in the fixed order songs, albums, artists, genres, and the whole list
 * replaces the adapter's items.
 */
package com.welvirel.tl.ss.music.search;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Genre;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The search screen: the songs, albums, artists and genres whose name holds the typed text, each
 * group under its header, in a SearchAdapter, which opens or plays a tapped item. Items whose
 * songs all lie in hidden folders are left out, as in the lists; an empty query shows nothing.
 */
public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private SearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchAdapter(this);
        recyclerView.setAdapter(adapter);
        SearchView searchView = findViewById(R.id.search_view);
        // Keeps the text field expanded rather than collapsed to an icon, so typing can start at
        // once.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting runs the same search as typing; returning true marks the submit as handled by
        // this listener.
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.setItems(search(newText));
        return true;
    }

    private ArrayList<Object> search(String text) {
        ArrayList<Object> items = new ArrayList<>();
        // Blank or whitespace-only text yields an empty list, which clears the screen.
        if (text == null || text.trim().isEmpty()) {
            return items;
        }
        // Lowercased with the default locale, the same one applied to each title and name below,
        // so 'Rock' matches 'rock'; a song or artist with a null name never matches.
        String query = text.trim().toLowerCase(Locale.getDefault());

        ArrayList<Song> songs = new ArrayList<>();
        for (Song song : MediaLibrary.getSongs("SONGS", "")) {
            if (song.title != null && song.title.toLowerCase(Locale.getDefault()).contains(query)) {
                songs.add(song);
            }
        }
        addGroup(items, R.string.search_songs, songs);

        ArrayList<Album> albums = new ArrayList<>();
        // The trimmed text, not lowercased, goes between % wildcards so the album name may hold it
        // anywhere. The cursor closes with the try block, and a null cursor gives no albums.
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "album", "artist", "album_art"}, "album LIKE ?",
                new String[]{"%" + text.trim() + "%"}, "album_key")) {
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is the album id, checked as text against the hidden folders before the
                // album is kept.
                if (!MediaLibrary.hasNoVisibleSongs("ALBUMS", cursor.getString(0))) {
                    albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
                }
            }
        }
        addGroup(items, R.string.search_albums, albums);

        ArrayList<Artist> artists = new ArrayList<>();
        // Artists come from the app database, not the MediaStore, and need both a name match and a
        // song outside hidden folders.
        for (Artist artist : MusicDatabase.getInstance(this).getArtists()) {
            if (artist.name != null && artist.name.toLowerCase(Locale.getDefault()).contains(query)
                    && !MediaLibrary.hasNoVisibleSongs("ARTIST", String.valueOf(artist.id))) {
                artists.add(artist);
            }
        }
        addGroup(items, R.string.search_artists, artists);

        ArrayList<Genre> genres = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "name"}, "name LIKE ?", new String[]{"%" + text.trim() + "%"}, "name")) {
            while (cursor != null && cursor.moveToNext()) {
                // Counts distinct albums among the genre's songs: five songs spread over two
                // albums give 2. A genre whose song lookup returns nothing is dropped.
                HashSet<Long> albumIds = new HashSet<>();
                for (Song song : MediaLibrary.getSongs("GENRES", cursor.getString(0))) {
                    albumIds.add(song.albumId);
                }
                if (!albumIds.isEmpty()) {
                    genres.add(new Genre(cursor.getLong(0), cursor.getString(1), null, albumIds.size()));
                }
            }
        }
        addGroup(items, R.string.search_genres, genres);
        return items;
    }

    /** The group under its header, when it holds anything. */
    private void addGroup(ArrayList<Object> items, int header, List<?> group) {
        if (!group.isEmpty()) {
            // The header goes in as a plain String ahead of its items; with two matching songs and
            // nothing else the list is [songs header, song, song].
            items.add(getString(header));
            items.addAll(group);
        }
    }
}

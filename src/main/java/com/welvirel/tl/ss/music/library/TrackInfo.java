/*
 * Holds one song picked from a list by position, plus a cover bitmap that is set separately once
 * it has loaded. Every getter reads the held song, so load must run before any of them.
 */
package com.welvirel.tl.ss.music.library;

import android.content.Context;
import android.graphics.Bitmap;

import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;

/**
 * The song a now-playing page shows, with the cover art once it is loaded.
 */
public class TrackInfo {

    private Song song;
    private Bitmap artwork;

    public void load(Context context, ArrayList<Song> songs, int position) {
        // ArrayList.get throws IndexOutOfBoundsException when position is outside the list.
        song = songs.get(position);
        // Drops the previous song's bitmap so it is not kept for the new song before setArtwork
        // supplies one.
        artwork = null;
    }

    public long getId() {
        return song.id;
    }

    public String getArtUri() {
        // Builds the album art content uri from the song's album id and returns it as text.
        return TimeFormatter.getAlbumArtUri(song.albumId).toString();
    }

    public void setArtwork(Bitmap artwork) {
        this.artwork = artwork;
    }

    public String getPath() {
        return song.path;
    }

    public String getTitle() {
        return song.title;
    }

    public String getArtist() {
        return song.artist;
    }

    public String getAlbum() {
        return song.album;
    }
}

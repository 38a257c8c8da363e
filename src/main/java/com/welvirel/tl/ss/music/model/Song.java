package com.welvirel.tl.ss.music.model;

import java.io.Serializable;

/**
 * One track's metadata; albumId links songs of the same album.
 */
public class Song implements Serializable, Cloneable {

    public long id;
    public String title;
    public String artist;
    public String album;
    public long albumId;
    public long duration;
    public String path;
    public long dateAdded;
    public int trackNumber;

    /**
     * Argument order differs from field order: albumID comes before album, and trackNumber before
     * dateAdded.
     */
    public Song(long songID, String songTitle, String songArtist, long albumID, String album, long songDuration, String songData, int trackNumber, long dateAdded) {
        id = songID;
        title = songTitle;
        artist = songArtist;
        albumId = albumID;
        this.album = album;
        duration = songDuration;
        this.path = songData;
        this.trackNumber = trackNumber;
        this.dateAdded = dateAdded;
    }

    /**
     * Shallow copy; String fields are shared with the original, which is harmless because strings
     * are immutable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

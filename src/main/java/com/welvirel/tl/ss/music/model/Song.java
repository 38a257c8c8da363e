/*
 * Holds one track's ids, names, file path, track number and duration in public fields; it is
 * Serializable so it can be written out or passed whole, and Cloneable so copies can be made.
 */
package com.welvirel.tl.ss.music.model;

import java.io.Serializable;

public class Song implements Serializable, Cloneable {

    public long id;
    public String title;
    public String artist;
    public String album;
    public long albumId;
    public long artistId;
    public long duration;
    public String path;
    public int trackNumber;

    /**
     * Argument order differs from field order: album comes before artist, and trackNumber before
     * the duration in milliseconds.
     */
    public Song(long songID, String songTitle, String album, long albumID, String songArtist, long artistID, String songData, int trackNumber, long songDuration) {
        id = songID;
        title = songTitle;
        this.album = album;
        albumId = albumID;
        artist = songArtist;
        artistId = artistID;
        this.path = songData;
        this.trackNumber = trackNumber;
        duration = songDuration;
    }

    /**
     * Returns the shallow copy made by Object.clone, so the String fields are shared; strings are
     * immutable, so this is harmless.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

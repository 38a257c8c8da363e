package com.welvirel.tl.ss.music.model;

/**
 * One album of the MediaStore: its id, name, artist and album art path.
 */
public class Album {

    /**
     * id is the MediaStore album id, the kind album art uris are built from.
     */
    public long id;
    public String name;
    public String artist;
    public String albumArt;

    public Album(long id, String name, String artist, String albumArt) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.albumArt = albumArt;
    }
}

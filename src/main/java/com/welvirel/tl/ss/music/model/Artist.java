package com.welvirel.tl.ss.music.model;

/**
 * One artist row of the ArtistTable; imageUri is the saved art, or null before it is downloaded.
 */
public class Artist {

    /**
     * The counts are stored as given; nothing here keeps them in step with the table.
     */
    public long id;
    public String name;
    public String imageUri;
    public int trackCount;
    public int albumCount;

    public Artist(long id, String name, String imageUri, int trackCount, int albumCount) {
        this.id = id;
        this.name = name;
        this.imageUri = imageUri;
        this.trackCount = trackCount;
        this.albumCount = albumCount;
    }
}

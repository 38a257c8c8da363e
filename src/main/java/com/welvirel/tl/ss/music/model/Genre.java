package com.welvirel.tl.ss.music.model;

/**
 * One genre of the MediaStore, with the art and album count shown beside it.
 */
public class Genre {

    public long id;
    public String name;
    public String imageUri;
    /**
     * Stored as given; nothing here keeps it in step with the MediaStore.
     */
    public int albumCount;

    public Genre(long id, String name, String imageUri, int albumCount) {
        this.id = id;
        this.name = name;
        this.imageUri = imageUri;
        this.albumCount = albumCount;
    }
}

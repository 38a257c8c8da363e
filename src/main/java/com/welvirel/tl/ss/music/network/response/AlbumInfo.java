/*
 * Gson model of an album lookup reply that keeps only the album's image list; each image's text is
 * read from the JSON key #text.
 */
package com.welvirel.tl.ss.music.network.response;

import java.util.ArrayList;

public class AlbumInfo {
    @com.google.gson.annotations.SerializedName("album")
    public AlbumImages album;

    public static class AlbumImages {
        @com.google.gson.annotations.SerializedName("image")
        public ArrayList<AlbumImage> images;
    }

    public static class AlbumImage {
        @com.google.gson.annotations.SerializedName("#text")

        public String text;
    }
}

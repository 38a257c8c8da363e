/*
 * Gson model of an artist lookup reply that keeps only the artist's image list; each image's text
 * is read from the JSON key #text.
 */
package com.welvirel.tl.ss.music.network.response;

import java.util.ArrayList;

public class ArtistInfo {
    @com.google.gson.annotations.SerializedName("artist")
    public ArtistImages artist;

    public static class ArtistImages {
        @com.google.gson.annotations.SerializedName("image")
        public ArrayList<ArtistImage> images;
    }

    public static class ArtistImage {
        @com.google.gson.annotations.SerializedName("#text")

        public String text;
    }
}

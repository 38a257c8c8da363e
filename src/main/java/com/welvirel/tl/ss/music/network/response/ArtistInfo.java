package com.welvirel.tl.ss.music.network.response;

import java.util.ArrayList;

/**
 * Mirrors only the artist image list of the artist lookup reply; every other field is dropped.
 */
public class ArtistInfo {
    @com.google.a.a.c_2(a = "artist")
    public ArtistImages artist;

    public static class ArtistImages {
        @com.google.a.a.c_2(a = "image")
        public ArrayList<ArtistImage> images;
    }

    public static class ArtistImage {
        @com.google.a.a.c_2(a = "#text")

        public String text;
    }
}

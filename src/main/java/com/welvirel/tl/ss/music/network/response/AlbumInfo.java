package com.welvirel.tl.ss.music.network.response;

import java.util.ArrayList;

/**
 * Mirrors only the album image list of the album lookup reply; every other field is dropped.
 */
public class AlbumInfo {
    @com.google.a.a.c_2(a = "album")
    public AlbumImages album;

    public static class AlbumImages {
        @com.google.a.a.c_2(a = "image")
        public ArrayList<AlbumImage> images;
    }

    public static class AlbumImage {
        /**
         * The JSON key "#text" is not a legal Java name, hence the explicit mapping.
         */
        @com.google.a.a.c_2(a = "#text")

        public String text;
    }
}

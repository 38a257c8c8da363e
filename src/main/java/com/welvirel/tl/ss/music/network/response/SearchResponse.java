package com.welvirel.tl.ss.music.network.response;

import java.util.List;

/**
 * One entry of a search reply; fields missing from the JSON stay null, or 0 for the int fields.
 */
public class SearchResponse {

    @com.google.a.a.c_2(a = "results")
    public List<SearchResult> results;

    public static class SearchResult {
        @com.google.a.a.c_2(a = "artistName")
        public String artistName;

        @com.google.a.a.c_2(a = "trackNumber")
        public int trackNumber;

        @com.google.a.a.c_2(a = "trackCount")
        public int trackCount;

        @com.google.a.a.c_2(a = "trackName")
        public String trackName;

        @com.google.a.a.c_2(a = "collectionName")
        public String collectionName;

        @com.google.a.a.c_2(a = "releaseDate")
        public String releaseDate;

        @com.google.a.a.c_2(a = "primaryGenreName")
        public String primaryGenreName;

        /**
         * Mapped from "artworkUrl100", so the field name differs from the JSON key.
         */
        @com.google.a.a.c_2(a = "artworkUrl100")
        public String artworkUrl;
    }
}

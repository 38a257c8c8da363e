/*
 * Gson model of a search reply: a results list whose entries hold artist, track, collection,
 * release date, genre and artwork fields, with artworkUrl read from the JSON key artworkUrl100.
 */
package com.welvirel.tl.ss.music.network.response;

import java.util.List;

public class SearchResponse {

    @com.google.gson.annotations.SerializedName("results")
    public List<SearchResult> results;

    public static class SearchResult {
        @com.google.gson.annotations.SerializedName("artistName")
        public String artistName;

        /**
         * When these keys are missing from the reply, trackNumber and trackCount stay 0, the Java
         * default.
         */
        @com.google.gson.annotations.SerializedName("trackNumber")
        public int trackNumber;

        @com.google.gson.annotations.SerializedName("trackCount")
        public int trackCount;

        @com.google.gson.annotations.SerializedName("trackName")
        public String trackName;

        @com.google.gson.annotations.SerializedName("collectionName")
        public String collectionName;

        @com.google.gson.annotations.SerializedName("releaseDate")
        public String releaseDate;

        @com.google.gson.annotations.SerializedName("primaryGenreName")
        public String primaryGenreName;

        @com.google.gson.annotations.SerializedName("artworkUrl100")
        public String artworkUrl;
    }
}

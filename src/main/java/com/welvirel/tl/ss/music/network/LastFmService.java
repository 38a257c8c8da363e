package com.welvirel.tl.ss.music.network;

import com.welvirel.tl.ss.music.network.response.AlbumInfo;
import com.welvirel.tl.ss.music.network.response.ArtistInfo;
import com.welvirel.tl.ss.music.network.response.SearchResponse;

import d.c.o;
import d.c.t;
import d.c.x;

/**
 * Base address comes from the shared client, so the relative paths here start with a query string.
 */
public interface LastFmService {

    @o(a = "?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    d.b_2<ArtistInfo> getArtistInfo(@t(a = "artist") String artist);

    @o(a = "?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    d.b_2<AlbumInfo> getAlbumInfo(@t(a = "album") String album, @t(a = "artist") String artist);

    /**
     * The full address is passed per call, so this request ignores the base address; term and
     * entity are appended as query parameters.
     */
    @o
    d.b_2<SearchResponse> search(@x String url, @t(a = "term") String term, @t(a = "entity") String type);
}

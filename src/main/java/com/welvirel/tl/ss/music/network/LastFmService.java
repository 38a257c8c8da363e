/*
 * Retrofit endpoints that return Call objects. The two info calls POST to the client's base
 * address with fixed method, key and format values, plus the artist, or the album and artist, as
 * query parameters. search POSTs to whatever full URL is passed, adding term and entity queries.
 */
package com.welvirel.tl.ss.music.network;

import com.welvirel.tl.ss.music.network.response.AlbumInfo;
import com.welvirel.tl.ss.music.network.response.ArtistInfo;
import com.welvirel.tl.ss.music.network.response.SearchResponse;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface LastFmService {

    @POST("?method=artist.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    Call<ArtistInfo> getArtistInfo(@Query("artist") String artist);

    @POST("?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&format=json")
    Call<AlbumInfo> getAlbumInfo(@Query("album") String album, @Query("artist") String artist);

    @POST
    Call<SearchResponse> search(@Url String url, @Query("term") String term, @Query("entity") String type);
}

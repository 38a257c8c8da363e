package com.welvirel.tl.ss.music.network;

import android.preference.PreferenceManager;

import com.welvirel.tl.ss.music.Common;

import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;

/**
 * Holds one lazily built client shared by every caller; the null check is unsynchronized, so two
 * threads racing on first use can each build one. The base address is the setting
 * BASE_URL_KEY in the default SharedPreferences, Last.fm's address when unset; the client is
 * built again when the setting changes.
 */
public class ApiClient {
    public static final String BASE_URL_KEY = "preference_key_lastfm_url";
    public static final String DEFAULT_BASE_URL = "http://ws.audioscrobbler.com/2.0/";
    private static Retrofit retrofit;

    public static Retrofit getRetrofit() {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(Common.getAppContext())
                .getString(BASE_URL_KEY, DEFAULT_BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .addInterceptor(new CacheInterceptor())
                    .build();
            retrofit = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        // Every call after the first returns this same instance, with the same timeouts,
        // interceptor and base address, until the base address setting changes.
        return retrofit;
    }
}

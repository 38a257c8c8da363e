package com.welvirel.tl.ss.music.network;

import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;

/**
 * Holds one lazily built client shared by every caller; the null check is unsynchronized, so two
 * threads racing on first use can each build one.
 */
public class ApiClient {
    private static Retrofit retrofit;

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .addInterceptor(new CacheInterceptor())
                    .build();
            retrofit = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl("http://ws.audioscrobbler.com/2.0/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        // Every call after the first returns this same instance, with the same timeouts,
        // interceptor and base address.
        return retrofit;
    }
}

package com.welvirel.tl.ss.music.network;

import b.x;

import d.a.a.h;
import d.b.a.a_2;
import d.n;

import java.util.concurrent.TimeUnit;

/**
 * Holds one lazily built client shared by every caller; the null check is unsynchronized, so two
 * threads racing on first use can each build one.
 */
public class ApiClient {
    private static n retrofit;

    public static n getRetrofit() {
        if (retrofit == null) {
            x okHttpClient = new x.a_2()
                    .a(30L, TimeUnit.SECONDS)
                    .b(30L, TimeUnit.SECONDS)
                    .a(new CacheInterceptor())
                    .a();
            retrofit = new n.a_2()
                    .a(okHttpClient)
                    .a("http://ws.audioscrobbler.com/2.0/")
                    .a(h.a())
                    .a(a_2.a())
                    .a();
        }

        // Every call after the first returns this same instance, with the same timeouts,
        // interceptor and base address.
        return retrofit;
    }
}

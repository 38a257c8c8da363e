/*
 * Sets HTTP cache headers for an OkHttp client. intercept lets a cached reply be used up to 28
 * days stale (2419200 seconds) and marks each reply it returns as fresh for 10 minutes (600
 * seconds), replacing the server's Cache-Control value. isNetworkAvailable is a separate
 * connectivity check that intercept does not use.
 */
package com.welvirel.tl.ss.music.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.Interceptor;
import okhttp3.Response;

import com.welvirel.tl.ss.music.Common;

import java.io.IOException;

public class CacheInterceptor implements Interceptor {

    /**
     * Returns true only when an active network exists and reports being connected; a null active
     * network gives false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) Common.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Update the Request to accept a stale response from cache
        Response originalResponse = chain.proceed(chain.request().newBuilder().header("Cache-Control", "public, max-stale=2419200")
                .build());

        // Override response headers, to enable cache
        return originalResponse.newBuilder()
                .header("Cache-Control", "max-age=600")
                .build();
    }
}

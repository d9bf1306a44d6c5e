/*
 * Builds a Retrofit for a connector base URL with Gson conversion. Each call builds a fresh
 * client.
 */
package com.evvibex.dormakaba.network;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestApiClient {
    /**
     * The connector's Retrofit; its callbacks arrive on the main thread.
     */
    public static Retrofit getClient(String baseUrl) {
        // Retrofit rejects a base URL whose path lacks a trailing slash. Posting through a
        // main-looper Handler lets callbacks touch views directly.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}

/*
 * Builds a new Retrofit instance on every call, with Gson for bodies and a base URL read from a
 * system property at that moment, so setting the property before the call (as the tests do)
 * redirects every request.
 */
package com.example.bgv_apk.network;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the price-board server. The server's base URL is read here and
 * nowhere else: the system property "bgv.api.base_url" points the app at another server.
 */
public class ApiClient {
    private static final String DEFAULT_BASE_URL = "https://price-board.example/";

    public static String getBaseUrl() {
        // Retrofit needs a base URL ending in '/', so an override must keep the trailing slash, as
        // server.url("/") does.
        return System.getProperty("bgv.api.base_url", DEFAULT_BASE_URL);
    }

    /**
     * Callbacks are posted to the main thread, since MainActivity's callbacks touch views.
     */
    public static Retrofit getClient() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build();
    }
}

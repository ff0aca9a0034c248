/*
 * Creates the shared Volley queue on first use. Every request URL, plus any URL passed to
 * backendUrl directly, goes through the same origin rewrite.
 */
package com.obrodor.bms.utils;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley queue every screen adds its requests to. When the system
 * property "bms.backend" names an origin (e.g. http://127.0.0.1:8080), every request goes to that
 * origin with its own path; when unset, the URLs go out as written.
 */
public class AppController extends Application {

    private static AppController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the application starts; getInstance returns null until this runs.
        instance = this;
    }

    public static AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // HurlStack calls backendUrl on each request's URL before it opens the connection.
            requestQueue = Volley.newRequestQueue(getApplicationContext(),
                    new HurlStack(AppController::backendUrl));
        }
        return requestQueue;
    }

    /** The URL with its origin replaced by the "bms.backend" setting, if set. */
    public static String backendUrl(String url) {
        String backend = System.getProperty("bms.backend");
        if (backend == null || backend.isEmpty()) return url;
        // After "://" the next slash begins the path; for https the search starts at index 8, the
        // host's first character.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        // With no path slash, the backend origin alone is used; otherwise the path and any query
        // are appended to it.
        return backend + (path < 0 ? "" : url.substring(path));
    }
}

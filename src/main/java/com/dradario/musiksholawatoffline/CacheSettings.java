/*
 * Keeps the application Context in a static field so static helpers can reach system services and
 * the files folder without a Context argument. setContext must run before isNetworkAvailable or
 * getCacheDir, since both read the field. isStorageAvailable needs no Context and can be called at
 * any time.
 */
package com.dradario.musiksholawatoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Static checks and the cache folder for the audio cache. AudioCacheMap is built without a
 * Context, so AudioCacheService hands its application Context over here when it is created.
 */
public final class CacheSettings {

    private static Context context;

    private CacheSettings() {
    }

    static void setContext(Context context) {
        // Stores the application Context rather than the one passed in, so the static field does
        // not keep an Activity or Service object alive past its end.
        CacheSettings.context = context.getApplicationContext();
    }

    /**
     * true when the shared (external) storage is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * true when a network is connected. The screens ask only while bound to AudioCacheService, so
     * the Context is known. Needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline; a network that exists but is
        // still connecting is also false.
        return info != null && info.isConnected();
    }

    /**
     * The folder of the cached files: "audio_cache" in the app's external files folder.
     */
    static File getCacheDir() {
        return new File(context.getExternalFilesDir(null), "audio_cache");
    }
}

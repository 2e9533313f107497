/*
 * Loads the saved audio cache map on the IntentService's worker thread, one request at a time, and
 * answers each request with a broadcast limited to this app's package. The reply starts as an
 * error and becomes BROADCAST_LOADED only once the file has been read or found absent.
 */
package com.dradario.musiksholawatoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file EXTRA_FILENAME and broadcasts it
 * as EXTRA_AUDIO_CACHE with BROADCAST_LOADED. A file not written yet loads as an empty map; a file
 * that cannot be read gives BROADCAST_ERROR. Both carry EXTRA_FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.dradario.musiksholawatoffline.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.dradario.musiksholawatoffline.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starting from BROADCAST_ERROR means any caught exception leaves the action as an error,
        // with no cache extra attached.
        Intent result = new Intent(BROADCAST_ERROR);
        File file = new File(getFilesDir(), fileName);
        try {
            AudioCacheMap map = new AudioCacheMap();
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    map = AudioCacheMap.readFrom(in);
                } finally {
                    // Closing in finally releases the file even when readFrom throws partway
                    // through.
                    in.close();
                }
            }
            // Reached only if reading finished: a truncated file ends readFrom with an
            // EOFException, which is an IOException, and so skips this.
            result.setAction(BROADCAST_LOADED);
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        } catch (IOException | IllegalArgumentException e) {
            // a damaged file (IllegalArgumentException: unknown state name) is reported as BROADCAST_ERROR
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        result.setPackage(getPackageName());
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}

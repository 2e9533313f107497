/*
 * Saves a cache map on the IntentService's worker thread, one request at a time. The map arrives
 * in the intent as a Parcelable, is written with writeTo into a buffered file stream, and the
 * outcome goes back as a broadcast limited to this app's package.
 */
package com.dradario.musiksholawatoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of EXTRA_AUDIO_CACHE to the file EXTRA_FILENAME in the app's files
 * folder (where AudioCacheLoader reads it), then broadcasts BROADCAST_SAVED, or BROADCAST_ERROR
 * if it could not, each with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.dradario.musiksholawatoffline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.dradario.musiksholawatoffline.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // The action becomes BROADCAST_SAVED only after writing and closing both succeed.
        String action = BROADCAST_ERROR;
        try {
            // FileOutputStream without append replaces whatever the file held before.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getFilesDir(), fileName))));
            try {
                map.writeTo(out);
            } finally {
                // close flushes the buffer, and an IOException from that flush is also caught
                // below, so the reply is then an error.
                out.close();
            }
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            // reported as BROADCAST_ERROR
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}

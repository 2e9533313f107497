/*
 * Reads a track's tags off the main thread. doInBackground points a MediaMetadataRetriever at the
 * uri, lets TrackInfoTask's readTrackInfo build the TrackInfo, and always releases the retriever.
 * onPostExecute then hands the result, or null on failure, to the DialogCallback on the main
 * thread.
 */
package com.dradario.musiksholawatoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a remote (http, https) or local file track. Executed with the track's uri.
 */
final class FileMetadataTask extends TrackInfoTask
{
    private final DialogCallback callback;

    FileMetadataTask(DialogCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Returns the TrackInfo, or null when the file has no readable tags.
     */
    @Override
    protected Object doInBackground(Object... params)
    {
        String uri = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            String lowerUri = uri.toLowerCase(Locale.US);
            if (lowerUri.startsWith("http://") || lowerUri.startsWith("https://"))
            {
                // The overload with a header map (empty here) opens a network URL; the
                // one-argument form below takes a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            return readTrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource and the reads signal an unusable source with runtime exceptions; every
            // one of them becomes a null result instead of a crash.
            return null;
        }
        finally
        {
            try
            {
                // Runs on success and on failure, so the native retriever is freed on every path.
                // An error while releasing cannot change the result, which is already decided.
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        callback.onTrackInfoLoaded((TrackInfo) result);
    }
}

/*
 * Background task that reads the tags of a track stored as an app asset. doInBackground points a
 * MediaMetadataRetriever at the descriptor's region and lets the inherited readTrackInfo build the
 * result. Its finally block releases the retriever and closes the descriptor whether reading
 * worked or not. onPostExecute hands the result, which may be null, to the DialogCallback.
 */
package com.dradario.musiksholawatoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. Executed with the track's AssetFileDescriptor, which it
 * closes.
 */
final class AssetMetadataTask extends TrackInfoTask
{
    private final DialogCallback callback;

    AssetMetadataTask(DialogCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Returns the TrackInfo, or null when the asset has no readable tags.
     */
    @Override
    protected Object doInBackground(Object... params)
    {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An asset descriptor covers a region of a larger file, so its start offset and length
            // must be passed along with the descriptor itself.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException ignored)
            {
            }
            try
            {
                afd.close();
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

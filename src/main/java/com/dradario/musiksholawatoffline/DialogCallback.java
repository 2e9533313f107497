package com.dradario.musiksholawatoffline;

/**
 * Gets the tags read by AssetMetadataTask or FileMetadataTask, on the main thread.
 */
interface DialogCallback
{
    /**
     * The tags of the track, or null when they could not be read.
     */
    void onTrackInfoLoaded(TrackInfo info);
}

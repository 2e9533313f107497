package com.dradario.musiksholawatoffline;

/**
 * Holds the callback of the live-stream status lookup (StreamMetadataTask).
 */
interface TrackMetadataLoader
{
    /**
     * Gets at most one onLoadFailed, then exactly one onLoaded; nothing once the lookup is
     * cancelled.
     */
    interface LoadCallback
    {
        /**
         * The status read, or TrackMetadata.empty() when there is none.
         */
        void onLoaded(TrackMetadata metadata);

        /**
         * The lookup for the stream url failed. -1: the status page did not parse; -3: the
         * server answered with an error or no HTML page; any other code is transient.
         */
        void onLoadFailed(String url, int code);
    }
}

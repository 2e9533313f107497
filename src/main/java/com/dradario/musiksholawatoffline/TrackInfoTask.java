/*
 * Shares the tag-reading helper used by the file and asset lookups, and gives every lookup one
 * AsyncTask base type. That lets a screen hold any of them in a single field. readTrackInfo needs
 * a retriever whose data source is already set, and it returns null for each tag the file lacks.
 */
package com.dradario.musiksholawatoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base type of the track-info lookups. A screen keeps the running lookup in its trackInfoTask
 * field and cancels it there, whichever kind of lookup it is.
 */
abstract class TrackInfoTask extends AsyncTask
{
    /**
     * Reads artist, album and year from a retriever whose data source is set. The album artist
     * stands in for a missing artist, and the date for a missing year.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever)
    {
        // extractMetadata returns null for a key the file lacks, so the album artist is tried only
        // when there is no artist.
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null)
        {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null)
        {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        // The album has no fallback, so any of the three values may still be null in the
        // TrackInfo.
        return new TrackInfo(artist, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }
}

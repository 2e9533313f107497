/*
 * Immutable carrier of the three tags that TrackInfoTask.readTrackInfo reads and TrackTagListener
 * copies into the dialog fields.
 */
package com.dradario.musiksholawatoffline;

/**
 * The tags of a file or asset track that the track-info dialog shows. A tag the track does not
 * have is null.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

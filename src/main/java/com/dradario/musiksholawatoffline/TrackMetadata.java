/*
 * Immutable snapshot of the seven values of a SHOUTcast 7.html line, built by
 * StreamMetadataTask.parse. The single EMPTY instance marks "no status", so callers must compare
 * with empty() by reference, not by field values.
 */
package com.dradario.musiksholawatoffline;

/**
 * The status of a live stream as its SHOUTcast server reports it on its 7.html page. empty()
 * stands for "no status"; the screens compare against it by reference.
 */
final class TrackMetadata
{
    /**
     * All zeros and "", so EMPTY also reads as a stream that is down. A parsed line with the same
     * values is still a different object and does not count as empty().
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the server reports the stream as down. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private, unlike the other fields, and read through getSongTitle. Both construction paths
     * pass a non-null String.
     */
    private final String songTitle;

    /**
     * The arguments come in the order of the fields of the 7.html line.
     */
    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared instance that means "no status".
     */
    static TrackMetadata empty()
    {
        // Always the same object, which is what makes the comparison by reference work.
        return EMPTY;
    }

    /**
     * The song the stream is playing; "" when there is none, never null.
     */
    String getSongTitle()
    {
        return songTitle;
    }
}

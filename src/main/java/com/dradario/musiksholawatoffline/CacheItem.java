/*
 * A mutable record for one cached audio uri, plus one shared empty instance for uris that have no
 * entry.
 */
package com.dradario.musiksholawatoffline;

/**
 * One entry of the audio cache (see AudioCacheMap).
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Built once; its fields are public, so a write to it would change what every caller of
     * empty() sees.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /**
     * true once the file at path is complete.
     */
    public boolean downloaded;
    /**
     * Starts as "" rather than null, so callers can use the path without a null check.
     */
    public String path = "";
    /**
     * The saved playback position.
     */
    public int progress;

    /**
     * The shared item handed out for a uri that has no entry: state NONE, not downloaded, no
     * path. It is read only.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

/*
 * Defines the per-uri audio cache. The query methods read entries. The setters create or update
 * entries, and setStatus reports each change to the one StatusListener given to setListener.
 * Lookups on an unknown uri return neutral values ("", NONE, the empty item) rather than null, so
 * callers need no null checks.
 */
package com.dradario.musiksholawatoffline;

/**
 * The audio cache as the screens and AudioCacheService see it: one entry per remote uri, holding
 * the cached file's path, its CacheItem.CacheState, whether the file is fully downloaded and a
 * saved position. AudioCacheMap holds the entries; AudioCacheService passes every call on to it.
 */
public interface CacheLoadTask {

    /**
     * Told of every status set on an entry.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    boolean contains(String uri);

    /**
     * true when the uri has an entry whose file is fully downloaded.
     */
    boolean isCached(String uri);

    /**
     * NONE for a uri with no entry.
     */
    CacheItem.CacheState getStatus(String uri);

    /**
     * The cached file's path, or "" for a uri with no path.
     */
    String getPath(String uri);

    /**
     * The path a download writes to before it becomes the cached file; "" for a uri with no path.
     */
    String getTempPath(String uri);

    /**
     * The uri's entry, or CacheItem.empty() for a uri with no entry; never null.
     */
    CacheItem getItem(String uri);

    /**
     * The folder holding the cached files.
     */
    String getCachePath();

    /**
     * Creates the entry if the uri has none.
     */
    void setPath(String uri, String path);

    /**
     * A path under getCachePath() that no file and no other entry uses yet.
     */
    String createPath(String uri);

    /**
     * Creates the entry if the uri has none, and tells the listener.
     */
    void setStatus(String uri, CacheItem.CacheState state);

    /**
     * Marks whether the uri's file is complete; isCached answers from this flag for an existing
     * entry.
     */
    void setDownloaded(String uri, boolean downloaded);

    /**
     * Stores the saved position of the uri's entry.
     */
    void setProgress(String uri, int progress);

    /**
     * Stores both the saved position and the status of the uri's entry in a single call.
     */
    void setProgressWithStatus(String uri, int progress, CacheItem.CacheState state);

    /**
     * Sets the listener that the status setters report to.
     */
    void setListener(StatusListener listener);
}

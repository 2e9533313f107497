/*
 * Keeps one CacheItem per uri, in insertion order, and answers CacheLoadTask's cache questions
 * from these entries. Reads fall back to CacheItem.empty() for unknown uris. setStatus, setPath
 * and setProgressWithStatus create entries, while setDownloaded and setProgress only change
 * existing ones. The file and parcel formats share one field order: uri, state name, downloaded,
 * path, progress.
 */
package com.dradario.musiksholawatoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dradario.musiksholawatoffline.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries by uri. It travels as a Parcelable between AudioCacheService and the
 * AudioCacheSaver and AudioCacheLoader services, which store it with writeTo and readFrom. The
 * listener is not carried along. The screens' cache-state tasks call it from a worker thread
 * while the service uses it on the main thread, so the entries are read and changed under the
 * map's lock.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

    /**
     * Shared map with no entries; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Added to a cached file's path while it is being downloaded.
     */
    public static final String TEMP_SUFFIX = ".tmp";

    /**
     * Insertion order is kept, so both writers emit entries in the order they were added and the
     * readers rebuild that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Not parcelled or saved, and called while the map's lock is held, on the thread that changed
     * the status.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Not synchronized itself: callers hold the lock, or, like readFrom and the CREATOR, work on a
     * new map no other thread can see yet.
     */
    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        // An unknown uri yields the state of CacheItem.empty().
        return getItem(uri).state;
    }

    @Override
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getTempPath(String uri) {
        String path = getPath(uri);
        // Example: files/cache/1f3a.mp3 gives files/cache/1f3a.mp3.tmp, while an empty path gives
        // "" rather than a bare ".tmp".
        return path.length() > 0? path + TEMP_SUFFIX : "";
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return CacheSettings.getCacheDir().getPath();
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        getOrCreate(uri).path = path;
    }

    /**
     * The name is the uri's hash plus the extension of its last path segment, with "_1", "_2"...
     * added while a file or another entry already has it.
     */
    @Override
    public synchronized String createPath(String uri) {
        // Only the last path segment counts. For .../music/song.mp3 the extension is ".mp3", while
        // a segment without a dot, or a null segment, gives none.
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0? segment.substring(dot) : "";
        String name = Integer.toHexString(uri.hashCode());
        File file = new File(getCachePath(), name + extension);
        // With hash H and extension .mp3 the tries run H.mp3, H_1.mp3, H_2.mp3 and so on. The path
        // is returned but not stored, so setPath must record it.
        for (int i = 1; file.exists() || isPathOfOther(uri, file.getPath()); i++) {
            file = new File(getCachePath(), name + "_" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Runs under createPath's lock; the uri's own entry is skipped, so its current path does not
     * block reuse of the same name.
     */
    private boolean isPathOfOther(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().path.equals(path)) return true;
        }
        return false;
    }

    @Override
    public synchronized void setStatus(String uri, CacheState state) {
        getOrCreate(uri).state = state;
        // The listener runs while the lock is held, on the caller's thread.
        if (listener != null) listener.onStatusChanged(uri, state);
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = items.get(uri);
        // An unknown uri is ignored here, unlike setStatus, which creates the entry.
        if (item != null) item.downloaded = downloaded;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null) item.progress = progress;
    }

    @Override
    public synchronized void setProgressWithStatus(String uri, int progress, CacheState state) {
        // Progress is stored before setStatus so the listener already sees it.
        getOrCreate(uri).progress = progress;
        setStatus(uri, state);
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the entries in the form readFrom reads.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count reads no entries; a uri repeated in the stream folds into one
        // entry whose last values win.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.getOrCreate(in.readUTF());
            // An unknown state name throws IllegalArgumentException, which AudioCacheLoader
            // reports as an error.
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as writeTo; createFromParcel must read the fields back in exactly this
        // order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.getOrCreate(source.readString());
                item.state = CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.path = source.readString();
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

/*
 * Runs as an Android service that holds an in-memory map from audio URIs to cache entries, answers
 * queries from it, and drives download, delete, save and load work by starting helper services and
 * listening for their broadcasts. Commands arrive either as onStartCommand intents or as direct
 * calls from bound clients. Results go out as broadcasts and to one optional status listener.
 * Saving and loading the map are asynchronous: saveCache and loadCache record the file name in
 * flight, and the receivers act only on replies carrying that same name. switchCache chains the
 * two through pendingFileName, saving the current map first and loading the next one once that
 * save ends.
 */
package com.dradario.musiksholawatoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.dradario.musiksholawatoffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoadTask by delegating to the cache field, so each query returns a neutral value
 * (false, empty string, NONE or an empty item) whenever cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheLoadTask {

    /**
     * The single outside listener. The map's own listener broadcasts each status change first and
     * then calls this one, if set.
     */
    private CacheLoadTask.StatusListener listener;
    /**
     * Name of the map file from the last accepted LOADED reply, or empty if none has arrived.
     * switchCache uses it to decide whether to save before loading, and onDestroy saves under it.
     */
    private String loadedFileName = "";
    private boolean saving;
    /**
     * File name of the save in flight, or empty. Saver replies with any other name are ignored,
     * and saveCache skips a new request for this same name.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, or empty. Loader replies with any other name are ignored,
     * and loadCache skips a repeat request for it.
     */
    private String loadingFileName;
    private boolean loading;
    /**
     * Map file to load once the current save finishes, fails or is cancelled; empty means nothing
     * is queued.
     */
    private String pendingFileName = "";
    /**
     * Replaced wholesale by the map carried in a LOADED broadcast and set to null in onDestroy.
     * saveCache casts it to AudioCacheMap, so it has to stay that type.
     */
    private CacheLoadTask cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * The receiver fields are null while unregistered; onCreate and onDestroy test them so that
     * each receiver is registered and unregistered at most once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder wrapping this instance and call its public methods directly,
        // bypassing intents.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // CacheSettings is given a context before any storage check in startDownload or
        // deleteCached can run.
        CacheSettings.setContext(this);
        // A null map or the shared EMPTY instance is replaced by a fresh map, so that status
        // changes have a real map to land in.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // Each status change in the map is broadcast and then forwarded to listener. The LOADED
        // handler must install the same listener on every newly loaded map, or its changes would
        // go unreported.
        cache.setListener(new CacheLoadTask.StatusListener() {

            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheState state) {
                // broadcast the status change and notify the listener
                broadcastStatus(uri, state);
                if (listener != null) listener.onStatusChanged(uri, state);
            }
        });
        if (downloaderReceiver == null) {
            // This filter covers the four progress events that the downloader service broadcasts
            // for a single URI.
            IntentFilter filter = new IntentFilter("com.dradario.musiksholawatoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dradario.musiksholawatoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dradario.musiksholawatoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dradario.musiksholawatoffline.FileDownloader.broadcast.ERROR");
            // The filter has to list CATEGORY_DEFAULT, because the helper broadcasts presumably
            // carry it, and a filter matches only if it contains every category on the intent.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.musiksholawatoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dradario.musiksholawatoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dradario.musiksholawatoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registration starts with no save in flight, so the first saveCache for any name
                // goes through.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.musiksholawatoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dradario.musiksholawatoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dradario.musiksholawatoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Likewise no load is in flight at start, so the first loadCache for any name goes
                // through.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU), receivers registered at runtime must declare whether they are
        // exported. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, and older versions
        // take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late reply from a helper can touch the map while
        // it is being torn down.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The final save is queued before cache is nulled, because saveCache does nothing when
        // cache is null. If no map was ever loaded, loadedFileName is empty and nothing is saved.
        saveCache(loadedFileName);
        // The map's listener is detached so that it no longer calls back into this service.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only bring the service up. Every other action reads its own extras
        // and calls the matching method.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to DEFAULT_CACHE_NAME. For example,
            // SAVE_CACHE with no FILENAME extra saves under the default name.
            if (fileName == null || fileName.length() == 0) fileName = DEFAULT_CACHE_NAME;
            saveCache(fileName);

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) fileName = DEFAULT_CACHE_NAME;
            loadCache(fileName);

        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do

        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean playAfterDownload = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Whatever startDownload returns is dropped here; callers learn the outcome only
            // through broadcasts.
            startDownload(uri, overwrite, playAfterDownload);

        } else if (action.equals(ACTION_DELETE)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(uri);

        } // if
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null? cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        return cache != null? cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return cache != null? cache.getPath(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        return cache != null? cache.getTempPath(uri) : "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null? cache.getCachePath() : "";
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) cache.setPath(uri, path);
    }

    @Override
    public final String createPath(String uri) {
        return cache != null? cache.createPath(uri) : "";
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (cache != null) cache.setStatus(uri, state);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(uri, downloaded);
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) cache.setProgress(uri, progress);
    }

    @Override
    public final void setProgressWithStatus(String uri, int progress, CacheState state) {
        if (cache != null) cache.setProgressWithStatus(uri, progress, state);
    }

    @Override
    public final void setListener(CacheLoadTask.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the file is already cached and present, or when the job has been handed to
     * FileDownloader. It returns false when cache is null, the URI is null or empty, or storage is
     * unavailable. It never waits for the download itself.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean playAfterDownload) {
        boolean result = true;

        if (cache != null && uri != null && uri.length() > 0) {

            // handle if the url is already in cache & had been downloaded
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                // A recorded path whose file no longer exists falls through to a fresh download.
                // For example, if isCached is true but the file was removed from storage, the code
                // queues it again.
                if (new File(path).exists()) {
                    // A usable cached file is marked READY, and ALREADY_IN_CACHE goes out with its
                    // path and the autoplay flag, so that receivers can play it without a
                    // download.
                    cache.setStatus(uri, CacheState.READY);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    intent.putExtra(EXTRA_AUTOPLAY, playAfterDownload);
                    sendBroadcast(intent);

                    return true;
                }
            }

            if (CacheSettings.isStorageAvailable()) {
                // QUEUED is set before the downloader starts. The downloader's DOWNLOADING
                // broadcast later moves the item on.
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                // create audio cache folder
                File parentFile = new File(cache.getCachePath());
                // mkdirs creates any missing folders on the cache path. When they already exist it
                // just returns false, and the code goes on.
                parentFile.mkdirs();

                // The target path is created and stored in the map before the downloader starts,
                // so that the DOWNLOADED handler and deleteCached can find the file under this
                // URI.
                String path = cache.createPath(uri);

                cache.setPath(uri, path);
                // start the file downloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
                // The downloader is asked to accept only audio content types.
                intent.putExtra("com.dradario.musiksholawatoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, playAfterDownload);
                intent.putExtra(EXTRA_OVERWRITE, false);

                // reject HTML responses
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dradario.musiksholawatoffline.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                startService(intent);
                return result;
            } else result = false;
        } else result = false;

        return result;
    }

    public final void cancelDownload(String fromUrl) {
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // Only a DOWNLOADING item gets a cancel request. QUEUED and all other states are left
            // alone. The downloader's CANCELLED broadcast later sets the item to CANCELLED in the
            // receiver below.
            CacheState status = cache.getStatus(fromUrl);
            if (status != CacheState.QUEUED) {
                if (status == CacheState.DOWNLOADING) {
                    // The intent carries a CANCEL action with no data URI and targets
                    // FileDownloader explicitly.
                    Intent intent = new Intent("com.dradario.musiksholawatoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUrl);
                    startService(intent);
                } // if
            } // if
        } // if
    }

    /**
     * Returns true when the request is accepted (a map exists, the URI is non-empty, storage is
     * available and the URI is cached), not when the file is gone. The outcome arrives later as a
     * DELETED or ERROR broadcast from the FileDeleter callback.
     */
    public final boolean deleteCached(final String fromUri) {
        boolean result = true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isStorageAvailable() && cache.isCached(fromUri)) {

                final String path = cache.getPath(fromUri);

                // With an empty or null path nothing changes, and the method still returns true.
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // FileDeleter deletes the path and reports success through onResult. On
                        // success the entry stays in the map, marked not downloaded and READY.
                        new FileDeleter(new FileDeleter.DeleteListener() {
                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    // On failure the item's flags stay as they were, and the error
                                    // broadcast carries a message that includes the path.
                                    String errorMessage = getString(R.string.unable_to_delete_file, path);
                                    broadcastError(fromUri, errorMessage);
                                }
                            }
                        }).execute(path);
                    } else {
                        // If the file is already missing, the flags are cleared directly and no
                        // broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheState.READY);
                    }
                }
            } else result = false;
        } else result = false;
        return result;
    }

    /**
     * There are three cases. With no map loaded, the new one loads at once. With the same name,
     * nothing happens and any pending load is dropped. With a different name, it becomes pending
     * and the current map is saved first. For example, with "a" loaded, switchCache("b") sets
     * pending to "b" and saves "a"; the SAVED reply for "a" then calls loadCache("b").
     */
    public final void switchCache(String audioCacheMapFileName)
    {
        if (audioCacheMapFileName.length() > 0)
        {
            if (loadedFileName != null && loadedFileName.length() != 0)
            {
                if (!audioCacheMapFileName.equals(loadedFileName))
                {
                    pendingFileName = audioCacheMapFileName;
                    saveCache(loadedFileName);
                } else pendingFileName = "";

            } else loadCache(audioCacheMapFileName);
        }
    }

    private void saveCache(String audioCacheMapFileName) {

        // Nothing happens for a null or empty name or once cache is null. The whole map travels to
        // AudioCacheSaver as a parcelable extra.
        if (audioCacheMapFileName != null && audioCacheMapFileName.length() > 0 && cache != null)
        {
            // A second request for the name already being saved is skipped until the saver
            // replies.
            if (!audioCacheMapFileName.equals(savingFileName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                intent.putExtra(EXTRA_FILENAME, audioCacheMapFileName);
                saving = true;
                savingFileName = audioCacheMapFileName;
                startService(intent);
            }
        }
    }

    final void loadCache(String audioCacheMapFileName)
    {
        if (audioCacheMapFileName != null && audioCacheMapFileName.length() > 0 && cache != null)
        {
            // A repeat request for the name already being loaded is skipped until the loader
            // replies.
            if (!audioCacheMapFileName.equals(loadingFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, audioCacheMapFileName);
                loading = true;
                loadingFileName = audioCacheMapFileName;
                startService(intent);
                // Clearing pendingFileName here stops the saver receiver from starting the same
                // load a second time.
                if (audioCacheMapFileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    final void broadcastStatus(String uri, CacheState status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name string, and the URI goes under EXTRA_FILE rather
        // than EXTRA_FROM_URI.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String audioCacheMapFileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, audioCacheMapFileName);
        sendBroadcast(intent);
    }

    /**
     * This variant sends an empty file extra and no message. It is used for saver and loader
     * errors and for downloader errors that arrive without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    final void broadcastError(String fromUri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }


    /**
     * For each of the three outcomes, a reply whose name matches savingFileName is reported
     * outward, clears the save state, and then starts any pending load. Even a failed or cancelled
     * save lets a queued switch go ahead.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dradario.musiksholawatoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A reply for a name other than the current save is stale and is ignored, as in
                // the two branches below.
                if (savedFileName != null && savedFileName.equals(savingFileName))
                {
                    broadcastSaved(savedFileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // loadCache already clears pendingFileName when it starts the load. The
                        // reset below also covers the case where loadCache skips because that name
                        // is already loading.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }

                }


            } else if ("com.dradario.musiksholawatoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheMapFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (audioCacheMapFileName != null && audioCacheMapFileName.equals(savingFileName))
                {
                    broadcastCancelled(audioCacheMapFileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.dradario.musiksholawatoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheMapFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (audioCacheMapFileName != null && audioCacheMapFileName.equals(savingFileName))
                {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } // if

        }

    }

    final void broadcastSaved(String audioCacheMapFileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, audioCacheMapFileName);
        sendBroadcast(intent);
    }

    /**
     * A matching LOADED reply swaps in the map carried by the broadcast. CANCELLED and ERROR
     * replies only report outward and clear the load state, leaving the current map in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dradario.musiksholawatoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheMapFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (audioCacheMapFileName != null && audioCacheMapFileName.equals(loadingFileName)) {
                    loadedFileName = audioCacheMapFileName;
                    // The previous map is dropped here without being saved; switchCache saves it
                    // before it loads. The cast requires the loader to send an AudioCacheMap.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (audioCacheMapFileName.equals(pendingFileName)) pendingFileName = "";
                    // The listener is installed again on the new map, so its status changes keep
                    // reaching broadcasts and the outside listener.
                    cache.setListener(new CacheLoadTask.StatusListener() {

                        @Override
                        public final void onStatusChanged(String uri, CacheState state) {
                            // broadcast the status change and notify the listener
                            broadcastStatus(uri, state);
                            if (listener != null) listener.onStatusChanged(uri, state);
                        }
                    });
                    broadcastLoaded(audioCacheMapFileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.dradario.musiksholawatoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheMapFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (audioCacheMapFileName != null && audioCacheMapFileName.equals(loadingFileName))
                {
                    broadcastCancelled(audioCacheMapFileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.dradario.musiksholawatoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheMapFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (audioCacheMapFileName != null && audioCacheMapFileName.equals(loadingFileName))
                {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }

        }

    }

    final void broadcastLoaded(String audioCacheMapFileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, audioCacheMapFileName);
        sendBroadcast(intent);
    }


    /**
     * Copies downloader progress into the map and republishes it under this service's own actions.
     * A URI that is empty or not in the map is ignored, for example one whose map was swapped out
     * mid-download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dradario.musiksholawatoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null && uri.length() > 0)) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // The DOWNLOADING status is reported twice: through the map's listener as
                        // a STATUS_CHANGE, and as BROADCAST_DOWNLOADING with the target path.
                        broadcastStatusChange(uri, path, CacheItem.CacheState.DOWNLOADING);
                    }
                }
            }

            if ("com.dradario.musiksholawatoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null && uri.length() > 0)) {
                    if (cache.contains(uri)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the file as downloaded.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean playAfterDownload = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(uri, path, playAfterDownload);
                    }
                }
            } else if ("com.dradario.musiksholawatoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null && uri.length() > 0)) {
                    // A cancellation only updates the status, so it is reported through the map's
                    // status listener alone.
                    if (cache.contains(uri)) cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.dradario.musiksholawatoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri != null && uri.length() > 0)) {
                    if (cache.contains(uri)) {
                        // ERROR is set first. The message, when present, then goes out in the same
                        // form as a deleteCached failure.
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // passed on as broadcastError(uri, message) sends it: the uri in the
                            // file extra, the message in the error message extra
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, uri);
                            sendBroadcast(errorIntent);
                        }
                        else broadcastError();
                    }
                }
            } // if

        }

    }

    /**
     * Sends BROADCAST_DOWNLOADING carrying the URI and target path.
     */
    final void broadcastStatusChange(String uri, String path, CacheItem.CacheState status)
    {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    /**
     * Announces a finished download with its path and the autoplay flag first given to
     * startDownload, which the downloader sends back in its own broadcast.
     */
    final void broadcastDownloaded(String uri, String path, boolean playAfterDownload)
    {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, playAfterDownload);
        sendBroadcast(intent);
    }

    // --------------------------------------------- BROADCST CONSTANTS -----------------------------------------------------------------

    public static final String BROADCAST_DOWNLOADED = "com.dradario.musiksholawatoffline.AudioCache.broadcast.DOWNLOADED";
    /**
     * These are the actions this service broadcasts. Each is sent with CATEGORY_DEFAULT, which a
     * receiving filter must list.
     */
    public static final String BROADCAST_DOWNLOADING = "com.dradario.musiksholawatoffline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_STATUS_CHANGE = "com.dradario.musiksholawatoffline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dradario.musiksholawatoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = "com.dradario.musiksholawatoffline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.dradario.musiksholawatoffline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.dradario.musiksholawatoffline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dradario.musiksholawatoffline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "com.dradario.musiksholawatoffline.AudioCache.broadcast.LOADED";

    // --------------------------------------------- EXTRA CONSTANTS -----------------------------------------------------------------

    public static final String EXTRA_STATUS = "com.dradario.musiksholawatoffline.extra.STATUS";
    /**
     * These extra keys are shared by incoming commands, outgoing broadcasts and the intents sent
     * to the helper services.
     */
    public static final String EXTRA_FROM_URI = "com.dradario.musiksholawatoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dradario.musiksholawatoffline.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.dradario.musiksholawatoffline.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.dradario.musiksholawatoffline.extra.OVERWRITE";
    public static final String EXTRA_FILE = "com.dradario.musiksholawatoffline.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dradario.musiksholawatoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE = "com.dradario.musiksholawatoffline.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.dradario.musiksholawatoffline.extra.FILENAME";

    /**
     * These actions are dispatched by onStartCommand.
     */
    public static final String ACTION_LOAD_CACHE = "com.dradario.musiksholawatoffline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.dradario.musiksholawatoffline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dradario.musiksholawatoffline.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.dradario.musiksholawatoffline.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.dradario.musiksholawatoffline.AudioCache.action.START";

    /**
     * This file name is used by SAVE_CACHE and LOAD_CACHE when the intent names no file.
     */
    public static final String DEFAULT_CACHE_NAME = "com.dradario.musiksholawatoffline_cache.dat";
}

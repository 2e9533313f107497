package com.dradario.musiksholawatoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread and
 * reports results by broadcast. Each status change is also written to SharedPreferences, so the
 * static methods can report progress from other components. CANCEL is acted on in onStartCommand
 * instead.
 */
public class Audio167393_PlaylistManager extends IntentService {
    
    /** Playlist instance shared among this Service class and other classes. */
    
    private static Playlist currentPlaylist;
    
    /** State of the PlaylistManager class. */
    
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. The STATUS extra of the NOT_LOADED
     * and ERROR broadcasts is read from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Classes that load and expand Playlist instances. */
    
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    
    // Static methods.
    
    
    /**
     * Gets the current Playlist instance.
     * 
     * @return The most recent value assigned to the Playlist instance that is
     *         shared among this class and others. The value can be null, if the 
     *         shared Playlist instance has not yet been created or assigned a 
     *         non-null value. 
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Gets the most recently posted status of the PlaylistManager service.
     * 
     * @param cw An instance of Context that this method can use to access 
     *           app-wide settings.
     * 
     * @return The current status of the playlist manager service. If one cannot
     *         be found, returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(
                "com.dradario.musiksholawatoffline.Audio167393.PlaylistManager", MODE_PRIVATE);
        
        // Enum.valueOf throws if the stored string is not the name of a PlaylistStatus constant.
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Sets the current Playlist instance to passed playlist value.
     * 
     * @param pl A Playlist instance to share among this class and others.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    
    
    // Public constructors.
    
    
    public Audio167393_PlaylistManager() {
        super("Audio167393_PlaylistManager");
    }
    
    
    // Static predicates.
    
    
    /**
     * Gets whether the PlaylistManager is expanding.
     * 
     * @param cw An instance of Context that this method can use to access 
     *           app-wide settings.
     * 
     * @return True if the PlaylistManager is expanding.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Gets whether the PlaylistManager is loading.
     * 
     * @param cw An instance of Context that this method can use to access 
     *           app-wide settings.
     * 
     * @return True if the PlaylistManager is loading.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Gets whether the PlaylistManager is saving.
     * 
     * @param cw An instance of Context that this method can use to access 
     *           app-wide settings.
     * 
     * @return True if the PlaylistManager is saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as saving, because an EXPAND request can end with a save.
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }
    
    
    // Overridden Service methods.
    
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While SAVING, the loader is not cancelled, so a save in progress is left to finish.
        // Loads are flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending() || storage.isRunning()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent service_intent) {
        if (service_intent != null) {
            final String action = service_intent.getAction();
            
            // Load playlist from file, and broadcast PLAYLIST_LOADED. 
            
            if ("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.action.LOAD".equals(action)) {
                // Status is posted before any work, so readers see LOADING while the file is
                // opened.
                setStatus(PlaylistStatus.LOADING);
                
                // 24 * 60 * 60 * 1000 = 86,400,000. This fits in an int, so nothing overflows
                // before it is widened to long.
                long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day.
                
                String filename = 
                        service_intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
                // A value of zero or less turns off the age check in loadPlaylist.
                long max_age_millisecs = 
                        service_intent.getLongExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                    DEFAULT_MAX_AGE_MILLISECS);
                
                // Load playlist instance.
                
                Playlist pl = null;
                
                // A null or empty filename goes straight to ERROR_LOADING. With a null name, the
                // error broadcast carries no FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, max_age_millisecs);
                    
                    // A CANCEL can arrive while loading, so cancellation is checked first. A
                    // playlist loaded in the meantime is dropped and not shared.
                    if (cancelled || (storage != null && storage.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    
                    // If loaded playlist, broadcast PLAYLIST_LOADED message. 
                    
                    else if (pl != null) {
                        
                        // After loading Playlist, set new value of shared instance. 
                        
                        if (pl != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared instance is replaced before sendBroadcast, so receivers
                            // that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = pl;
                            loaded.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        Intent not_loaded = new Intent();
                        not_loaded.setAction("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, FRESH when the read returned null, or still LOADING when
                        // the loader reported failure.
                        not_loaded.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS", status.name());
                        not_loaded.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(not_loaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            
            // Expand current playlist, and broadcast PLAYLIST_EXPANDED. 
            
            else if ("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist already in memory. If none is set, it ends as
                // ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Open playlist currently loaded in memory. 
                
                Playlist op = currentPlaylist;
                String op_id = null;
                
                // Expand playlist, broadcast PLAYLIST_EXPANDED, and save to file if asked. 
                
                Playlist ep = null;
                
                if (op != null) {
                    op_id = op.id;
                    
                    int files_res_id = 0;
                    int descriptions_res_id = 0;
                    int track_types_res_id = 0;
                    int titles_res_id = 0;
                    String new_playlist_filename = null;
                    boolean save_after_expanding = false;
                    
                    // Each id must name a string-array resource. An absent extra defaults to 0.
                    files_res_id = 
                            service_intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titles_res_id = 
                            service_intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptions_res_id = 
                            service_intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    track_types_res_id = 
                            service_intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    new_playlist_filename = 
                            service_intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
                    // The save needs both the flag and a non-empty name. A null name passes this
                    // test and is then rejected by savePlaylist, which reports ERROR_SAVING.
                    save_after_expanding = 
                            !"".equals(new_playlist_filename) &&
                            service_intent.getBooleanExtra(
                                    "com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A CANCEL that arrived before this point skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, op.id);
                        return;
                    } else if (op != null) {
                        Resources res = getResources();
                        
                        if (res != null) {
                            expander = 
                                    new Playlist.PlaylistBuilder(op.id, op.name);
                            
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                
                                // Id and name go through the constructor; the remaining metadata
                                // is copied so the expanded playlist keeps it.
                                expander.description = op.description;
                                expander.version = op.version;
                                expander.author = op.author;
                                expander.category = op.category;
                                
                                ep = expander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    
                    // Report whether expanding was cancelled, succeeded or failed. 
                    
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, op.id);
                    }
                    
                    // If playlist was expanded, share it and save to file if asked. 
                    
                    else if (ep != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Set the shared instance to the expanded Playlist, and 
                        // broadcast the PLAYLIST_EXPANDED message. 
                        
                        if (ep != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared instance is set before the broadcast. The save runs after
                            // it and sends its own PLAYLIST_SAVED or ERROR broadcast.
                            currentPlaylist = ep;
                            expanded.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID", ep.id);
                            sendBroadcast(expanded);
                        }
                        
                        if (save_after_expanding) {
                            savePlaylist(ep, new_playlist_filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, op_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            
            // Save current playlist to file. 
            
            else if ("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // SAVE writes whatever playlist is current. A null playlist or a missing filename
                // ends as ERROR_SAVING.
                Playlist playlist_to_save = currentPlaylist;
                String new_playlist_filename = 
                        service_intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
                
                savePlaylist(playlist_to_save, new_playlist_filename);
            }
            
            // Cancellation is handled in onStartCommand(). 
            
            else if ("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // If the service intent was a cancellation request, stop storage and
            // expander. 
            
            if ("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so this flag
                // reaches a request already running in onHandleIntent. It stays set for the rest
                // of this service instance.
                cancelled = true;
                
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                // onDestroy runs after this and cancels the loader and builder again, unless a
                // save is in progress.
                stopSelf();
            }
        }
        
        // This queues every intent, CANCEL included; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    // Private instance methods.
    
    
    /**
     * Broadcasts an error with any combination of filename and the id of the 
     * playlist that was being handled.
     * 
     * @param filename The name of a playlist file.
     * @param playlist_id The id of a playlist.
     */
    private void broadcastError(String filename, String playlist_id) {
        
        // ERROR broadcast. 
        
        Intent error = new Intent();
        error.setAction("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is whatever setStatus last posted, so callers set the status before calling this.
        error.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) {
            error.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            error.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        
        sendBroadcast(error);
    }
    
    /**
     * Loads a playlist from file, unless the file is older than the passed
     * maximum age.
     * 
     * @param filename The name of the playlist file.
     * @param max_age_millisecs The maximum age of the file; not checked if 
     *                          zero or less.
     * 
     * @return The playlist loaded from file. Can be null if unable to load.
     */
    private Playlist loadPlaylist(
            String filename, long max_age_millisecs) {
        
        Playlist loaded_playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel it during the load.
        storage = new Playlist.PlaylistLoader();
        
        if (storage != null) {
            
            // Load playlist from file, unless the file does not exist or is 
            // stale. 
            try {
                // Taken before load, so the file's age is measured from the start of loading.
                long loading_started_millisecs = System.currentTimeMillis();
                storage.load(this, filename);
                
                // A cancelled load sets no status of its own and returns null; a failed one is
                // ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: started at 90,000,000 with timestamp 1,000 gives 89,999,000, which
                    // is above 86,400,000, so the file is stale. A negative age, meaning a
                    // timestamp after the start, is also stale.
                    long age_millisecs = loading_started_millisecs -
                                         storage.timestamp;
                    
                    boolean stale = (max_age_millisecs > 0 &&
                                     (age_millisecs < 0 ||
                                     age_millisecs > max_age_millisecs));
                    
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded_playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loaded_playlist;
    }
    
    /**
     * Saves a playlist to file, and broadcasts a PLAYLIST_SAVED message.
     * Broadcasts an ERROR message if one occurs. 
     * 
     * @param pl The playlist to save.
     * @param filename The name of the playlist file to save.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if ((pl != null) && 
            (filename != null) && 
            !"".equals(filename)) {
            
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. Because the status is now SAVING, onDestroy leaves this
            // save alone.
            storage = new Playlist.PlaylistLoader(pl);
            
            if (storage == null) {
                return;
            }
            
            // Save playlist. 
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // PLAYLIST_SAVED broadcast. 
                
                Intent saved = new Intent();
                saved.setAction("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", filename);
                
                sendBroadcast(saved);
                // Returns so that success skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Fall through. 
            }
        }
        
        // Reached for a null playlist, a null or empty filename, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Sets the status of the PlaylistManager service, to a new value. After the
     * new status is set, posts it in a SharedPreferences instance.
     * 
     * @param new_status The new status of the PlaylistManager service.
     */
    private void setStatus(PlaylistStatus new_status) {
        // The field is set first so the next broadcast reports the new status. commit() writes
        // synchronously, so readStatus sees the value once this returns.
        status = new_status;
        SharedPreferences sp = getSharedPreferences(
                "com.dradario.musiksholawatoffline.Audio167393.PlaylistManager", MODE_PRIVATE);
        
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            
            if (editor != null) {
                editor.putString("STATUS", new_status.name());
                
                editor.commit();
            }
        }
    }
}

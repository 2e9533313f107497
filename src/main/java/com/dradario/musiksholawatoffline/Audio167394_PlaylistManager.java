/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it. Each job records
 * its progress through setStatus, which writes the status both to a field and to private
 * SharedPreferences so that the static readStatus helpers can report it without a service
 * instance. Results go out as broadcasts, and the loaded or expanded playlist is held in a static
 * field that other code reads through getCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand so that it can reach the loader or builder of a job that is already running.
 */
package com.dradario.musiksholawatoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio167394_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; a load or expand job replaces it only on success.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Kept in fields so the main thread can cancel the worker's current load, save or build;
     * volatile so those writes and reads cross threads.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    /**
     * Set only by a CANCEL intent and never reset on this instance.
     */
    private volatile boolean cancelled = false;

    public Audio167394_PlaylistManager() {
        super("Audio167394_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Reads the last status written by setStatus; with no stored STATUS key it returns UNKNOWN.
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager",
                           Context.MODE_PRIVATE);
        if(null != sp) {
            if(sp.contains("STATUS")) {
                String statusName = sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // True while a load or expand job has set its starting status and has not yet replaced it
        // with a result status.
        return ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Expanding counts here because an expand job may go on to save when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save still in progress is
        // left alone; a pending or running builder is always cancelled.
        if((status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(builder != null) {
            if(builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because the IntentService queues intents
            // for one worker thread, and a CANCEL queued behind a long job would run only after
            // that job ended. Flags are flipped on the live loader and builder, which the running
            // job checks when its call returns.
            if("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is one day.
                long maxAgeMilliseconds = intent.getLongExtra(
                        "com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a playlist that was loaded
                    // just as a cancel arrived is dropped and reported as CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && (builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loadedPlaylist == null) {
                        // A null result without cancellation carries the status loadPlaylist set,
                        // for example STALE, NOT_FOUND or ERROR_LOADING, under its own
                        // PLAYLIST_NOT_LOADED action rather than ERROR.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if(loadedPlaylist != null) {
                            // The status stays FRESH as set by loadPlaylist; the broadcast carries
                            // the filename but no playlist id.
                            currentPlaylist = loadedPlaylist;
                            broadcastPlaylist(
                                "com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_LOADED",
                                filename, null);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Takes a local copy of the static playlist so that the whole job works on one
                // playlist even if setCurrentPlaylist replaces it meanwhile.
                Playlist inputPlaylist = currentPlaylist;

                if(null != inputPlaylist) { //Can't do anything if no playlist loaded
                    String oldPlaylistId = inputPlaylist.id;
                    // Resource ids default to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra(
                        "com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID",
                        0);
                    int titlesResId = intent.getIntExtra(
                            "com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename = intent.getStringExtra(
                            "com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because it is not equal to "", so saving is
                    // then attempted, and savePlaylist rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if(null != inputPlaylist) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // The new playlist keeps the id and name of the old one and copies its
                            // description, author, category and artwork; only the tracks come from
                            // the four resource arrays.
                            builder = new Playlist.PlaylistBuilder(
                                    inputPlaylist.id, inputPlaylist.name);
                            if(builder != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder tempBuilder = builder;
                                tempBuilder.description = inputPlaylist.description;
                                tempBuilder.author = inputPlaylist.author;
                                tempBuilder.category = inputPlaylist.category;
                                tempBuilder.artwork = inputPlaylist.artwork;
                                expandedPlaylist = tempBuilder.addTracks(
                                                fileNames, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // The builder's own cancel flag is checked after build, because a CANCEL
                    // arriving during build reaches only the builder and not the cancelled check
                    // made before it.
                    if((builder != null) && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if(null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null) {
                            currentPlaylist = expandedPlaylist;
                            // The expanded broadcast carries the playlist id but no filename.
                            broadcastPlaylist(
                                "com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                                null,
                                currentPlaylist);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners then also get
                        // SAVED or an ERROR with status ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; with none loaded, savePlaylist broadcasts
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.action.CANCEL".equals(action)) {
                // ignored - handled in onStartCommand
            }
        }
    }

    /**
     * Stores the loader in the field before loading, so a cancel from the main thread can reach
     * it. The result is non-null only when the load neither failed nor was cancelled and the file
     * is fresh enough, and then the status is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the load, so time spent loading is not counted toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed()) {
                    //Cancelled or failed - no result.
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the one-day default and a timestamp two days old, age is
                    // 172800000, which is more than 86400000, so the status is STALE and null is
                    // returned. A maximum of 0 or less turns the age check off, and a negative
                    // age, meaning a timestamp later than now, also counts as stale.
                    long age = now - loader.timestamp;
                    if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Each save replaces the loader field with one wrapping the playlist, which is what onDestroy
     * checks against a SAVING status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((null != playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylist(
                            "com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_SAVED",
                            filename,
                            null);
                    // Returning here skips the error path below; a missing playlist, a null or
                    // empty filename, or an IOException all fall through to ERROR_SAVING.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Filename and playlist id are added only when given, so receivers must allow either extra to
     * be absent.
     */
    private void broadcastPlaylist(String broadcastAction, String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(filename != null) {
            broadcastIntent.putExtra(
                    "com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if(playlist != null) {
            broadcastIntent.putExtra(
                    "com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
        }
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so every caller sets the status before calling this.
        broadcastIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS",
                status.name());
        if(filename != null){
            broadcastIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME",
                filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in other components sees the
     * new value. The field and the preferences are updated together, and the preferences name
     * matches the one readStatus uses.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager",
                Context.MODE_PRIVATE);
        if(null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if(null != editor) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
}

/*
 * Runs playlist jobs on a background worker thread and reports each outcome as a broadcast. Each
 * LOAD, EXPAND or SAVE request takes its own branch in onHandleIntent. LOAD reads a file and
 * checks its age. EXPAND rebuilds the current playlist from string-array resources and can then
 * save it. SAVE writes the current playlist to a file. The resulting playlist lives in a static
 * field that the static getter and setter also reach. Every status change is stored in private
 * shared preferences, so the static query methods can read progress from any context. CANCEL is
 * caught in onStartCommand on the main thread, which stops the running loader and builder before
 * the service stops.
 */
package com.dradario.musiksholawatoffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio167392_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.dradario.musiksholawatoffline.Audio167392.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static, so it is shared by every instance and outlives one service run while the process
	 * lives. LOAD and EXPAND set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The worker thread writes these fields in onHandleIntent, while onStartCommand and onDestroy
	 * read them on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never reset to false, so every later check in this instance
	 * sees it as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio167392_PlaylistManager() {
		super("Audio167392_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on any failure and records the reason in the status: NOT_FOUND, ERROR_LOADING
	 * or STALE. A loader that was cancelled without failing leaves the status at LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time the load itself takes does not
				// count toward the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - loader.timestamp;
					// A negative age means the saved timestamp lies in the future.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so callers need no running service instance. Returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREFS_STATUS)) {
			s = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static void setCurrentPlaylist(Playlist theList) {
		currentPlaylist = theList;
	}

	/**
	 * Null or empty arguments fail at once with ERROR_SAVING and an error broadcast whose filename
	 * may be null. On success, PLAYLIST_SAVED carries the filename. An IOException falls through
	 * to the same error path.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
				// Returning here keeps a successful save from reaching the error reporting below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, s.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so every caller sets the failure status first and
		// only then calls this.
		errorIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Each of these helpers reads only the persisted status, so one read gives a single consistent
	 * answer.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop an unfinished load, but never interrupt a save in progress.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The builder is cancelled even while a save is in progress, unlike the loader above.
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
				// Without this extra the max age defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						AlarmManager.INTERVAL_DAY);
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
					// A cancel may come from the service flag, from the loader, or from a builder
					// left over by an earlier EXPAND in this instance. Any of these sends the
					// request to the cancelled branch instead of reporting a result.
					if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
							((builder == null) || (!builder.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on a successful,
								// uncancelled load, and before listeners are told.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status tells why nothing was loaded, usually STALE,
							// NOT_FOUND or ERROR_LOADING as set by loadPlaylistFile.
							notLoadedIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename counts as a load error without touching the file
					// system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// All four resource ids default to 0, so a caller has to supply every one for
					// getStringArray to find its array.
					final int defaultFilesResId = intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int defaultTitlesResId = intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int defaultDescriptionsResId = intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int defaultTypesResId = intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
					// Only a non-empty filename enables the save. A null filename still passes
					// this test, and savePlaylistFile then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources allResources = getResources();
						if (allResources != null) {
							// The new builder takes only the base playlist's id and name plus the
							// metadata copied below. Its tracks come only from the four resource
							// arrays.
							builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (builder != null) {
								String[] defaultFiles = allResources.getStringArray(defaultFilesResId);
								String[] defaultTitles = allResources.getStringArray(defaultTitlesResId);
								String[] defaultDescriptions = allResources.getStringArray(defaultDescriptionsResId);
								String[] defaultTypes = allResources.getStringArray(defaultTypesResId);
								builder.author = basePlaylist.author;
								builder.updatedAt = basePlaylist.updatedAt;
								builder.createdAt = basePlaylist.createdAt;
								builder.version = basePlaylist.version;
								expandedPlaylist = builder.addTracks(defaultFiles, defaultTitles, defaultDescriptions, defaultTypes).build();
							}
						}
					}
					// onStartCommand or onDestroy may cancel the builder from the main thread
					// while addTracks or build runs. The cancel check therefore comes before the
					// result is used.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends at SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylistFile(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND needs a playlist already in memory, usually from an earlier LOAD.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylistFile sets SAVING again when its arguments are valid, or ERROR_SAVING
				// when they are not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylistFile(currentPlaylist, intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME"));
			} else if ("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the request is queued, so it can reach the job the
		// worker is running now. The CANCEL intent still goes to super and later reaches
		// onHandleIntent, which does nothing with it.
		if ((intent != null) && ("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// Stopping the service leads on to onDestroy, which checks the loader and builder
			// again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

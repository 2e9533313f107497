/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one queued
 * intent at a time. The result lives in the static currentPlaylist, which callers read through
 * getCurrentPlaylist. Progress is kept in the status field and mirrored to SharedPreferences, so
 * the static is* helpers can query it from any Context. Results go out as broadcasts carrying the
 * filename, playlist id or status name. CANCEL is acted on in onStartCommand on the main thread:
 * it flags the service and cancels the live loader or expander while onHandleIntent may still be
 * running. EXPAND builds a new playlist from four string-array resources on top of currentPlaylist
 * and can chain into savePlaylist.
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

public class Audio167389_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful LOAD or
	 * EXPAND, and setCurrentPlaylist can also set it directly.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy and broadcastError read it on threads other than the worker that
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio167389_PlaylistManager() {
		super("Audio167389_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			rv = PlaylistStatus.valueOf(statusName);
		}
		return rv;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here as well because an EXPAND intent with SAVE_AFTER_EXPANDING ends by
	 * calling savePlaylist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so readStatus called elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and is young enough,
	 * and sets FRESH in that case. Otherwise it returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load leaves the status unchanged, and onHandleIntent detects that
	 * case itself.
	 */
	private Playlist loadPlaylist(String location, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, location);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAgeMillis of 0 or less turns off the age check, and a timestamp in the
					// future (negative age) counts as stale. For example, with the default
					// 86400000 a timestamp 25 hours old gives an age of 90000000, which is STALE
					// with null returned.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty location skips the save and goes straight to ERROR_SAVING
	 * plus an error broadcast. A successful save returns early after PLAYLIST_SAVED, so the
	 * closing error block runs only for bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String location) {
		boolean error = (playlist == null || location == null || "".equals(location));
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader with a saving loader means onDestroy sees status SAVING and
			// lets this save finish rather than cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, location);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", location);
					sendBroadcast(intent);
					
					return;
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(location, null);
		}
	}
	
	/**
	 * Sends the current status name, so callers must call setStatus first for receivers to see why
	 * the operation failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly; the expander has a cancel method.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String location = intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
				// defaults to 24 hours
				final long maxAgeMillis = intent.getLongExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (location != null && !"".equals(location)) {
					Playlist playlist = loadPlaylist(location, maxAgeMillis);
					// Checked before the null test, because a cancelled load also returns null and
					// must not be reported as PLAYLIST_NOT_LOADED. The expander test can match an
					// expander left over from an earlier EXPAND on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(location, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", location);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", location);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(location, null);
				}
			} else if ("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a snapshot of the static field, so a later change to currentPlaylist
				// does not affect this expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					final int filesResId = intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
					// A CANCEL that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The builder starts with the base id and name, and these lines
								// copy the rest of the base metadata onto the expanded playlist.
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.category = basePlaylist.category;
								expander.artwork = basePlaylist.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a build that returns a
					// playlist after being cancelled is still not published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.action.SAVE".equals(action)) {
				// Set here as well as inside savePlaylist, so the status reads SAVING even before
				// savePlaylist checks its input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME"));
			} else if ("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.action.CANCEL".equals(action)) {
				//Already handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}

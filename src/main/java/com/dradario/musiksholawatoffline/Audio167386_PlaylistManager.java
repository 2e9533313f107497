/*
 * Runs playlist loading, expansion from resource arrays and saving as queued work on the
 * IntentService worker thread, one intent at a time. A CANCEL intent is handled earlier, in
 * onStartCommand on the main thread, so it can reach the loader or builder of the job that is
 * running. Every status change is committed to private shared preferences, so the static helpers
 * can read the state from any component. The result of LOAD or EXPAND is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a load (or setCurrentPlaylist) must come first.
 * Each outcome is announced by a broadcast.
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

// Loads, expands and saves playlists on a background thread, as an IntentService.
// The current state is kept in shared preferences and reported through broadcasts.

public class Audio167386_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance; it is replaced only by a successful
	 * LOAD, a successful EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it to false.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the objects the worker thread is
	 * using.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStorage;
	
	/**
	 * In-memory copy of the last status; broadcasts read their STATUS extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio167386_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio167386_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A cancel
	 * sets no status here (the caller reports it); a failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(
		final String filename, 
		final long maxAgeMillis) 
	{
   	Playlist playlist = null;

   	// The new loader replaces the field before the load starts, so a CANCEL that arrives during
   	// load() reaches this loader.
   	playlistStorage = new Playlist.PlaylistLoader();
		
		if (playlistStorage != null) {
			try {
				// The time is taken before load(), so the time spent loading does not count toward
				// the playlist's age.
				final long time = System.currentTimeMillis();
				
				playlistStorage.load(this, filename);
				
				// Nothing to hand out if the load was cancelled or failed.
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					if (playlistStorage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A playlist older than maxAgeMillis (or dated in the future) counts as stale.
					final long age = time - playlistStorage.timestamp;
					
					// A maxAgeMillis of zero or less turns the check off. With 1000, a timestamp
					// 500 ms old gives age 500 and is FRESH, and one 1500 ms old is STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStorage.toPlaylist(this);
	
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(
		final ContextWrapper contextWrapper)
	{
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		
   	final SharedPreferences prefs = contextWrapper.getSharedPreferences(
   		"com.dradario.musiksholawatoffline.Audio167386.PlaylistManager",
   		Context.MODE_PRIVATE
  	);
		
		if (prefs != null && prefs.contains("STATUS")) {
			statusResult = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return statusResult;
	}
	
	/**
	 * Lets a caller give EXPAND or SAVE a playlist without running LOAD.
	 */
	static void setCurrentPlaylist(
		final Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(
		final Playlist playlist,
		final String filename)
	{
		// The error broadcast may carry a null filename, in which case the FILENAME extra is left
		// out.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is kept in the field while status is SAVING, which tells onDestroy to
			// leave it running.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) {
				// Ditch
			} else {
				try {
					playlistStorage.save(this, filename);

					// SAVED is committed before the broadcast, so a receiver that calls readStatus
					// sees the final state.
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dradario.musiksholawatoffline.Audio167386.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(
						"com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", 
						filename);
					
					sendBroadcast(broadcastIntent);
					
				} catch (IOException ex) {
					ex.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		}
	}	
	
	/**
	 * commit() writes synchronously, so a status set before a broadcast is already stored when
	 * receivers get it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

   	final SharedPreferences prefs = getSharedPreferences(
   		"com.dradario.musiksholawatoffline.Audio167386.PlaylistManager",
   		Context.MODE_PRIVATE
  	);
		
		if (prefs != null) {
    	final SharedPreferences.Editor editor = prefs.edit();
    	
    	if (editor != null) {
    		editor.putString("STATUS", newStatus.name());
	  		editor.commit();
    	}
		}
	}
	
	/**
	 * Reports whatever status is current, so every caller sets the error status first; filename
	 * and playlistId are added only when they are non-null.
	 */
	private void broadcastError(
		final String filename, 
		final String playlistId)
	{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dradario.musiksholawatoffline.Audio167386.PlaylistManager.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcastIntent.putExtra(
				"com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS", 
				status.name());
			
			if (filename != null) {
				broadcastIntent.putExtra(
					"com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", 
					filename);
			}

			if (playlistId != null) {
				broadcastIntent.putExtra(
					"com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
			}
			
			sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Reads the stored status, so it works from any component whether or not the service is
	 * running.
	 */
	static boolean isExpanding(
		final ContextWrapper contextWrapper) 
	{
		final PlaylistStatus theStatus = readStatus(contextWrapper);
		
		return (theStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(
		final ContextWrapper contextWrapper) 
	{
		final PlaylistStatus theStatus = readStatus(contextWrapper);
		
		return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(
		final ContextWrapper contextWrapper) 
	{
		final PlaylistStatus theStatus = readStatus(contextWrapper);
		
		return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled in every status, including SAVING.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if ("com.dradario.musiksholawatoffline.Audio167386.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so even a rejected request
				// moves the status away from its old value.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
				// Fallback maximum age in milliseconds, used when the intent has no
				// MAX_AGE_MILLISECS extra.
				final long 	 maxAgeInMilliseconds = 
											intent.getLongExtra(
												"com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 
												86400000L);
				
				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeInMilliseconds);
				
					// Any of the three cancel sources ends in CANCELLED_LOADING; loadPlaylist sets
					// no status on a cancel, so the status is set here.
					if (!cancelRequested && 
							(playlistStorage == null || !playlistStorage.isCancelled()) && 
							(playlistExpander == null || !playlistExpander.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dradario.musiksholawatoffline.Audio167386.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcastIntent.putExtra(
									"com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", 
									filename);

								sendBroadcast(broadcastIntent);
							}				
						} else {
							// The STATUS extra is whatever loadPlaylist stored, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dradario.musiksholawatoffline.Audio167386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							broadcastIntent.putExtra(
								"com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS", 
								status.name());
	
							broadcastIntent.putExtra(
								"com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", 
								filename);
	
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.dradario.musiksholawatoffline.Audio167386.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local snapshot, so a setCurrentPlaylist call during expansion cannot change
				// the playlist being expanded.
				final Playlist playlistFromState = currentPlaylist; 

				if (playlistFromState != null) {
					final String playlistId = playlistFromState.id;

			  	// A missing id extra defaults to 0, and getStringArray(0) throws
			  	// Resources.NotFoundException, so callers supply all four ids.
			  	final int  filesResId = 
			  		intent.getIntExtra(
			  			"com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID", 
			  			0);

			  	final int  titlesResId = 
			  		intent.getIntExtra(
			  			"com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID", 
			  			0);
			  	
			  	final int  descriptionsResId = 
			  		intent.getIntExtra(
			  			"com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			  			0);
			  	
		  		final int  trackTypesResId = 
		  			intent.getIntExtra(
			  			"com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			  			0);
			  	
		  		final String filename = 
		  			intent.getStringExtra(
			  			"com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
			  	
			  	// An empty filename forces false. A null filename is not equal to "", so the flag
			  	// is read, and savePlaylist then reports ERROR_SAVING.
			  	boolean   saveAfterExpanding = 
			  		(!"".equals(filename) ? 
			  			intent.getBooleanExtra(
			  				"com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
			  				false)  :
			  				false);

			  	Playlist  expandedPlaylist = null;
			  	
			  	// A cancel that is already pending stops the job before any resources are read;
			  	// the early return skips the broadcasts below.
			  	if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
			  	} else if (playlistFromState != null) {
			  		final Resources resources = getResources();
			  		
			  		if (resources != null) {
				  		// Only id and name go to the constructor; description, artwork, author and
				  		// category are copied onto the builder below.
				  		playlistExpander = new Playlist.PlaylistBuilder(
				  			playlistFromState.id, 
				  			playlistFromState.name);
				  		
				  		if (playlistExpander != null) {
				  			final String[] playlistFiles             = resources.getStringArray(filesResId);
				  			final String[] playlistTitles            = resources.getStringArray(titlesResId);
				  			final String[] playlistDescriptions      = resources.getStringArray(descriptionsResId);
				  			final String[] playlistTrackTypes        = resources.getStringArray(trackTypesResId);
				  			
		  					playlistExpander.description	= playlistFromState.description;
		  					playlistExpander.artwork 	= playlistFromState.artwork;
		  					playlistExpander.author 	= playlistFromState.author;
		  					playlistExpander.category	= playlistFromState.category;

		  					expandedPlaylist = 
			  					playlistExpander
			  						.addTracks(
			  							playlistFiles, 
			  							playlistTitles,
			  		       		playlistDescriptions,
			  		       		playlistTrackTypes)
			  						.build();
				  		}
			  		}
			  	}

					// Cancellation is checked before the result, so a cancel wins even if build()
					// returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dradario.musiksholawatoffline.Audio167386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(
								"com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID", 
								expandedPlaylist.id);

							sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVING, and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(
								expandedPlaylist, 
								filename
							);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no current playlist exists, so no playlist id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.dradario.musiksholawatoffline.Audio167386.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// If no playlist has been loaded or set, savePlaylist gets null and reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist; 
				
		  	final String filename = 
		  		intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME");
		  	
		  	savePlaylist(playlistToSave, filename);
				
			} else if ("com.dradario.musiksholawatoffline.Audio167386.PlaylistManager.action.CANCEL".equals(action)) {
				// NOP
			}
		}
	}

	@Override
	public int onStartCommand(
		final Intent intent, 
		final int flags, 
		final int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradario.musiksholawatoffline.Audio167386.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistStorage != null) {
					// The loader is cancelled by setting its state directly, as onDestroy also
					// does.
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();	
				}
				// stopSelf leads to onDestroy, which checks the loader and builder again.
				stopSelf();
			}
		}
		
		// CANCEL is still passed to super and queued; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	
}

package com.dradario.musiksholawatoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages a playlist.
 *
 * Loads, saves and expands a playlist in the background and reports the
 * results through broadcasts.
 */
public class Audio167136_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that holds the status.
	 */
	private static final String PREFS_NAME = "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager";

	/**
	 * Request actions. LOAD, SAVE and EXPAND run one at a time on the worker thread in
	 * onHandleIntent. CANCEL is acted on in onStartCommand so it can reach work that is already
	 * running.
	 */
	public static final String ACTION_LOAD = "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.action.LOAD";
		
	public static final String ACTION_SAVE = "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL = "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts, all sent with CATEGORY_DEFAULT. ACTION_ERROR carries EXTRA_STATUS, plus
	 * EXTRA_FILENAME or EXTRA_PLAYLIST_ID when known.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_SAVED = "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_ERROR = "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent Extra: Name of the playlist file.
	 *
	 * Use this extra during ACTION_LOAD, ACTION_SAVE, and ACTION_EXPAND (optional).
	 */
	public static final String EXTRA_FILENAME = "com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME";

	/**
	 * Intent Extra: Maximum age allowed for a playlist file that will be loaded.
	 *
	 * Use this extra during ACTION_LOAD.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent Extra: IDs of the string arrays which contain the file paths,
	 * titles, descriptions and track types of the tracks.
	 * <p/>
	 * Use these extras during ACTION_EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Intent Extra: 1. a Boolean flag that indicates if the PlaylistManager
	 * should also save the expanded playlist. 2. the Playlist ID
	 * <p/>
	 * 1. Use this extra during ACTION_EXPAND (optional). 2. Sent with the
	 * error and playlist expanded broadcasts.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.dradario.musiksholawatoffline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds the PlaylistStatus name that was current when the broadcast was sent.
	 */
	public static final String EXTRA_STATUS = "com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS";

	/**
	 * The Playlist to be held in memory.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Current status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A flag to mark if we are cancelled or not.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Our loader: used to manage loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * Our builder: used to manage expanding the playlist.
	 */
	private volatile Playlist.PlaylistBuilder builder = null;

	/**
	 * Read the status from our preferences file.
	 *
	 * @param context Context to read the status from.
	 *
	 * @return an Object of type PlaylistStatus.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// The status is kept in private shared preferences, so readStatus can report it from any
		// component and it outlives this service instance.
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null )
		{
			// If no status has been written yet, the result stays UNKNOWN.
			if ( prefs.contains( "STATUS" ) )
			{
				playlistStatus = PlaylistStatus.valueOf( prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}

		return playlistStatus;
	}

	/**
	 * Reflects the most recent saveStatus call made by any instance of this service.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus savedStatus = readStatus( context );
		return ( ( savedStatus == PlaylistStatus.LOADING ) || ( savedStatus == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus savedStatus = readStatus( context );
		return ( ( savedStatus == PlaylistStatus.SAVING ) || ( savedStatus == PlaylistStatus.EXPANDING ) );
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * Constructs a new Audio167136_PlaylistManager object.
	 *
	 * @see android.app.Service#Service()
	 */
	public Audio167136_PlaylistManager()
	{
		// Names the worker thread that handles queued intents one at a time.
		super( "Audio167136_PlaylistManager" );
	}

	/**
	 * Get the currentPlaylist.
	 *
	 * @return the Playlist loaded/expanded by this service.
	 */
	static Playlist getCurrentPlaylist()
	{
		// Static, so the playlist outlives each service instance and is shared within the process.
		return currentPlaylist;
	}

	/**
	 * Set the currentPlaylist.
	 *
	 * @param playlist the Playlist to be loaded/expanded by this service.
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/*
	 * (Non-Javadoc)
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// While a save is running, the loader is left to finish; only loading and expanding are
		// cancelled here.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( ( loader != null ) && ( loader.isPending() || loader.isRunning() ) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ( ( builder != null ) && ( builder.isPending() || builder.isRunning() ) )
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (Non-Javadoc)
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/*
	 * (Non-Javadoc)
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		Playlist playlist = null;

		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) )
			{
				// The status is persisted before work starts, so isLoadingOrExpanding is true for
				// the whole load.
				saveStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );

				// The default is 86400000 ms, which is 24 hours. A value of 0 or less turns off
				// the age check in loadPlaylistFile.
				final long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
					86400000L );

				if ( ( filename != null ) && !"".equals( filename ) )
				{
					playlist = loadPlaylistFile( filename, maxAgeMilliSecs );

					// A cancel can arrive on the main thread while the load runs, so it is checked
					// after the load. A cancelled load reports CANCELLED_LOADING even if a
					// playlist was read.
					if ( ( !cancelled )
						&& ( ( loader == null ) || !loader.isCancelled() )
						&& ( ( builder == null ) || !builder.isCancelled() ) )
					{
						if ( playlist != null )
						{
							if ( playlist != null )
							{
								// let others know that we got a playlist
								setCurrentPlaylist( playlist );
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( ACTION_PLAYLIST_LOADED );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								broadcastIntent.putExtra( EXTRA_FILENAME,
									filename );
								sendBroadcast( broadcastIntent );
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The status here is whatever loadPlaylistFile left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra( EXTRA_STATUS,
								status.name() );
							broadcastIntent.putExtra( EXTRA_FILENAME,
								filename );
							sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						saveStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				}
				else
				{
					saveStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				saveStatus( PlaylistStatus.EXPANDING );

				// Takes a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
				// swap the playlist mid-expand.
				final Playlist runningPlaylist = currentPlaylist;

				if ( runningPlaylist != null )
				{
					final String id = runningPlaylist.id;

					final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0 );

					final String filename = intent.getStringExtra( EXTRA_FILENAME );

					boolean autoSave = false;

					// Auto-save is only considered when the filename is not empty. A null filename
					// still passes, and savePlaylistFile then reports ERROR_SAVING.
					if ( !"".equals( filename ) )
					{
						autoSave = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
							false );
					}

					if ( cancelled )
					{
						saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, runningPlaylist.id );
						return;
					}
					else
					{
						if ( runningPlaylist != null )
						{
							final Resources resources = getResources();
							if ( resources != null )
							{
								builder = new Playlist.PlaylistBuilder(
									runningPlaylist.id, runningPlaylist.name );
								if ( builder != null )
								{
									final String[] filePaths = resources.getStringArray( filesResId );
									final String[] titles = resources.getStringArray( titlesResId );
									final String[] descriptions = resources.getStringArray( descriptionsResId );
									final String[] trackTypes = resources.getStringArray( trackTypesResId );

									builder.author = runningPlaylist.author;
									builder.copyright = runningPlaylist.copyright;
									builder.description = runningPlaylist.description;
									builder.notes = runningPlaylist.notes;

									playlist = builder.addTracks( filePaths, titles, descriptions, trackTypes ).build();
								}
							}
						}
					}

					// Builder cancellation is checked before the result, so a cancelled expand
					// reports CANCELLED_EXPANDING even if build() returned a playlist.
					if ( ( builder != null ) && builder.isCancelled() )
					{
						saveStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, id );
					}
					else if ( playlist != null )
					{
						saveStatus( PlaylistStatus.EXPANDED );

						if ( playlist != null )
						{
							setCurrentPlaylist( playlist );
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,
								playlist.id );
							sendBroadcast( broadcastIntent );
						}

						// Saving runs after the expanded broadcast, so receivers see EXPANDED
						// before SAVING and SAVED.
						if ( autoSave )
						{
							savePlaylistFile( playlist, filename );
						}
					}
					else
					{
						saveStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, id );
					}
				}
				else
				{
					saveStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				saveStatus( PlaylistStatus.SAVING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );

				// If no playlist is held, savePlaylistFile reports ERROR_SAVING.
				savePlaylistFile( currentPlaylist, filename );
			}

			else if ( ACTION_CANCEL.equals( action ) )
			{
				// cancelling is handled in onStartCommand()
			}

		}
	}

	/*
	 * (Non-Javadoc)
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			if ( ACTION_CANCEL.equals( intent.getAction() ) )
			{
				// This runs on the main thread before the intent is queued, so work already in
				// onHandleIntent sees it. The flag stays set for the rest of this instance's life.
				cancelled = true;

				if ( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if ( builder != null )
				{
					builder.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Load the playlist file and return the Playlist in it.
	 *
	 * @param filename      Name of the Playlist file.
	 * @param maxAgeMillis  Maximum Age.
	 *
	 * @return the Playlist if load was successful, null otherwise.
	 */
	private Playlist loadPlaylistFile( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
		{
			try
			{
				// The time is taken before opening, so time spent in load does not add to the
				// staleness.
				long now = System.currentTimeMillis();

				loader.load( this, filename );

				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					// For example, with the 24 h default a file 10 h old loads as FRESH and one 25
					// h old is STALE. A timestamp in the future gives negative staleness and also
					// counts as STALE.
					long staleness = ( now - loader.timestamp );

					if ( ( maxAgeMillis > 0 )
						&& ( ( staleness < 0 ) || ( staleness > maxAgeMillis ) ) )
					{
						saveStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = loader.toPlaylist( this );
						saveStatus( PlaylistStatus.FRESH );
					}
				}
				else if ( loader.hasFailed() )
				{
					saveStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException ex )
			{
				// Caught before IOException because FileNotFoundException is a subclass of it. A
				// missing file is reported as NOT_FOUND, not as an error.
				saveStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ex )
			{
				ex.printStackTrace();

				saveStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Save the Playlist to a filename.
	 *
	 * @param playlist  Playlist to save.
	 * @param filename  Name of the playlist file to save.
	 */
	private void savePlaylistFile( Playlist playlist, String filename )
	{
		if ( ( playlist == null ) || ( filename == null )
			|| "".equals( filename ) )
		{
			saveStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		saveStatus( PlaylistStatus.SAVING );

		// Replaces the loader, so a cancel or onDestroy during a save acts on this loader.
		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader == null )
		{
			return;
		}
		try
		{
			loader.save( this, filename );
			saveStatus( PlaylistStatus.SAVED );
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( ACTION_PLAYLIST_SAVED );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
			sendBroadcast( broadcastIntent );
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
			saveStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Write the status to our preferences file.
	 *
	 * @param playlistStatus Value to write.
	 */
	private void saveStatus( PlaylistStatus playlistStatus )
	{
		// Setting this into our hidden field
		status = playlistStatus;

		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", playlistStatus.name() );
				// commit writes synchronously, so readStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message.
	 *
	 * @param filename          Name of the Playlist file.
	 * @param playlistId        Playlist ID.
	 */
	private void broadcastError( final String filename,
		final String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ACTION_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Sends the status as currently set, so callers call saveStatus before broadcastError.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,
				playlistId );
		}
		sendBroadcast( broadcastIntent );
	}
}

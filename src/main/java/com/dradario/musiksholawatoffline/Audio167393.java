/*
 * Plays one playlist, built from resource arrays, through a bound AudioService. onCreate either
 * builds the list directly or asks Audio167393_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then swaps in the list the manager publishes and syncs it with the
 * service. Between onStart and onStop the service is bound and three receivers are registered, and
 * AudioService broadcasts drive the title, buttons, seek bar and time labels. Row context menus
 * lead to the track info dialogs (3 while loading, 2 for results), to setting a sound behind
 * WRITE_SETTINGS and storage permissions, to sharing and to cache actions.
 */
package com.dradario.musiksholawatoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Plays an audio playlist
 */
public class Audio167393 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.AudioListItemClickListener,
		PlaylistAdapter.AudioListContextMenuListener
{
// Member variables

	// <editor-fold defaultstate="collapsed" desc="Member Variables">

	// The playlist shown by this activity
	private Playlist playlist;

	// Cleared when the audio cache service disconnects
	private CacheLoadTask cacheRequest;

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the current time between shown and hidden while paused. The
			// receivers stop the blinker and force the view visible when playback resumes or
			// stops.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// blinkVisible starts false, so the first tick hides the time and the next one
				// shows it. Nothing else writes the flag, so after a stop the next start carries
				// on from the last phase.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// View components
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText. The blinker and the receivers change its visibility
	 * only after that lookup has set it.
	 */
	private TextView currentTimeView;
	/**
	 * Looked up on first use by setTotalTimeText and kept for the life of the activity.
	 */
	private TextView totalTimeView;
	/**
	 * Cleared by playTrack and onStop. setTrackTitle looks it up again, and updateSeekBar takes a
	 * null here as the cue to take the title from the service.
	 */
	private TextView titleView;
	/**
	 * Play and pause are looked up lazily and switched together by updatePlayPauseButtons, so at
	 * most one of them is visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no pending action. Otherwise the type is 1 ringtone, 2 notification or 3 alarm, and
	 * pendingTrackIndex holds the playlist index.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Read back by the permission callbacks. It is always set and reset together with
	 * pendingPermissionType, and both use -1 for nothing pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Object that presents modeless messages
	private Toast toast = null;

	/**
	 * Set only by onToolbarSwatchReady, and only for a colour other than -1; it becomes the
	 * background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Tint for the playback buttons and the title and time text, and for the shuffle and repeat
	 * indicators in their "on" states. applyToolbarColors replaces this starting value.
	 */
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators in their "off" states. applyToolbarColors first
	 * sets it equal to iconColor, then derives it from the toolbar theme if one is set.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	/**
	 * Read once from the theme in onCreate, and passed to AppPrefs.getAppName when the share text
	 * falls back to the app name.
	 */
	private int accentColor = -1;

	// The audio service
	private AudioService audioService;

	// Whether the activity has binded the audio service
	private boolean serviceBound = false;

	// Whether the activity is in the process of binding the audio service
	private boolean serviceBinding = false;

	// The audio service broadcast receiver
	private AudioServiceReceiver audioServiceReceiver;

	// The ringtone helper service broadcast receiver
	private SetRingtoneReceiver ringtoneReceiver;

	// The playlist manager broadcast receiver
	private PlaylistManagerReceiver playlistReceiver;

	// The object that downloads audio to local cache
	private AudioCacheService cacheService;

	// Whether the activity has binded the audio cache service
	private boolean cacheBound;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStatusTask cacheStatusTask;

	// UI
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState stores it while the
	 * dialog shows, onCreate restores it, and each newly filled dialog resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text of dialog 2. The callbacks and showTrackInfo fill them,
	 * loadTrackInfoIntoTrackInfoDialog copies them into the views, and onSaveInstanceState keeps
	 * them across recreation. A null or empty string hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info dialog 3 is fetching. The context menu sets it before showDialog(3),
	 * onPrepareDialog reads it, and the end of the fetch or a cancel clears it. It is parcelled in
	 * onSaveInstanceState, and a restored value makes onCreate ask for the saved playlist with max
	 * age 0.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata task, kept so that cancelling dialog 3, or onDestroy, can stop it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A stream uri whose metadata could not be used. For a live stream with this uri,
	 * onPrepareDialog shows empty metadata instead of fetching again. volatile makes a write on
	 * any thread visible to later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need the playlist manager. It decides whether onStop saves and
	 * whether onRestart reloads or expands, and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be started once both the list and the service exist. refreshList or the
	 * service connection consumes it, and onCreate always starts it as false.
	 */
	private boolean refreshPending;
	/**
	 * Set when a non-configuration instance is retained and cleared on every pause.
	 */
	private boolean retainingInstance;

	// Text informing the user about the current audio state or issues
	String statusText;

	// Whether to show the progress indicator once the refresh action is available
	private boolean progressVisible;

	// Whether the OptionsMenu refresh action is available
	private boolean refreshActionReady;

	// The OptionsMenu refresh action
	private MenuItem refreshMenuItem;

	// Whether the track info dialog is showing
	boolean showingTrackInfo;

	// Whether to enable the share menu item
	private boolean shareMenuEnabled = true;

	// Whether to enable the ringtone menu item
	private boolean ringtoneMenuEnabled = true;

	// Whether to enable the notification sound menu item
	private boolean notificationMenuEnabled = true;

	// Whether to enable the alarm menu item
	private boolean alarmMenuEnabled = true;

	// Whether to show the Share toolbar action
	private boolean shareActionEnabled = true;

	// Whether the current time is visible while blinking
	private boolean blinkVisible = false;

	// Recycler view members
	protected RecyclerView recyclerView;
	/**
	 * savePlaylistState stores the first fully visible row from it, and refreshList scrolls back
	 * to that row through it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one value is shared by every instance of this screen in the process.
	 */
	private static boolean firstLaunch = true;

	// Decides whether the parent activity can be reached
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Handler for the main UI thread
	private final Handler handler = new Handler();

	// Display rotation noted when the activity was created
	private int lastRotation = -1;

	// </editor-fold>

	// Service broadcast receiver
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		// <editor-fold defaultstate="collapsed" desc="AudioServiceReceiver.onReceive">
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Actions are compared with equals on constant strings, so a null action matches no
			// branch.
			final String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this screen reflects only its own
			// list.
			if (!isPlayingPlaylist())
				return;

			// <editor-fold defaultstate="collapsed" desc="STATE_CHANGED">
			if ("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra
					("com.dradario.musiksholawatoffline.extra.STATE");
				// The state extra must name a PlaybackState constant. Enum.valueOf throws on
				// anything else, including null.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Stopped:
						// Update the progress indicator on stop
						if (seekBar == null)
						{
							// onStop clears seekBar, so a stop broadcast that arrives before
							// updateSeekBar has run looks the view up again here.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						// The bar and the label both go back to the start, as in the Preparing
						// case below.
						setCurrentTimeText("0:00");
						// false shows the play button and hides pause.
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The "no track" message stays on stop; any other title is cleared.
						if (statusText != null && !statusText.equals(
							getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					// updateSeekBar reads the duration and position from the service and starts
					// the one-second refresh.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Only the buttons change. The bar keeps its position, and the blinker flashes
					// the time until a Playing or Stopped state arrives.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					// The pause button appears while the track is still loading, before Playing
					// arrives.
					case Preparing:
						// Update the title and progress indicators on prepare
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					default:
						break;
				}
				// Rows are redrawn on every state change, so each item's play state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The adapter stays null until refreshList has run.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="NOW_PLAYING_TEXT_CHANGED">
			else if ("com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
				action))
			{
				// New Now playing text
				String nowPlayingText = intent.getStringExtra
					("com.dradario.musiksholawatoffline.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the "no track" string.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// While stopped, a new text is blanked unless the "no track" message is what
					// is shown.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				// setTrackTitle also stores the text in statusText, which the Stopped checks above
				// compare with no_track.
				setTrackTitle(nowPlayingText);
			}
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="TRACK_CHANGED">
			else if ("com.dradario.musiksholawatoffline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="POSITION_CHANGED">
			else if ("com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without the seek bar view nothing changes. A missing position extra reads as 0,
				// and the bar and the label take the same value.
				if (seekBar != null)
				{
					final int position = intent.getIntExtra(
						"com.dradario.musiksholawatoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="ERROR">
			else if ("com.dradario.musiksholawatoffline.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra
					("com.dradario.musiksholawatoffline.extra.ERROR_MESSAGE");
				// An ERROR broadcast without a message leaves the title unchanged.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
			// </editor-fold>

		}
		// </editor-fold>

	}
	;

	// The audio cache service receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		// <editor-fold defaultstate="collapsed" desc="AudioCacheServiceReceiver.onReceive">
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
		// </editor-fold>

	}
	;

	// The ringtone helper service broadcast receiver
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		// <editor-fold defaultstate="collapsed" desc="SetRingtoneReceiver.onReceive">
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// <editor-fold defaultstate="collapsed" desc="RINGTONE_SET">
			if ("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="ERROR">
			else if ("com.dradario.musiksholawatoffline.SetRingtoneService.ERROR".equals(action))
			{
			}
			// </editor-fold>

		}
		// </editor-fold>

	}
	;

	// The playlist manager broadcast receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		// <editor-fold defaultstate="collapsed" desc="PlaylistManagerReceiver.onReceive">
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// onStart registers only this screen's PlaylistManager actions for this receiver.
			final String action = intent.getAction();

			// <editor-fold defaultstate="collapsed" desc="PLAYLIST_LOADED">
			if ("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
				action))
			{
				// This is worked out before the field is replaced, because matches(playlist) has
				// to compare the service list with the list shown until now, not with the one just
				// loaded.
				boolean switchPlayback = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Read before the swap. The loaded list's own repeat and shuffle modes are
				// overwritten with these values, so a reload keeps the user's current choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				// The manager passes the list through its static, not inside the broadcast intent.
				Playlist loadedPlaylist = Audio167393_PlaylistManager.getCurrentPlaylist();
				// A null list leaves the field, the adapter and the service untouched.
				if (loadedPlaylist != null)
				{
					// The loaded playlist is now our playlist
					playlist = loadedPlaylist;

					// Make sure the repeat and shuffle mode settings are preserved
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// syncServicePlaylist carries the service's current track and player state
					// over to the list now held in the field.
					syncServicePlaylist(playlist);

					// refreshList attaches the list to the adapter and scrolls to the saved row;
					// it also starts track 0 when a refresh is pending.
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saved again so the stored file carries the kept repeat and shuffle modes.
					savePlaylist();

					// The service takes the new list and restarts at position 0 only when it was
					// idle or already on this playlist.
					if (switchPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Redraws the bar for the new list. It stays disabled unless the service is
					// now playing this list.
					updateSeekBar();
					// A paused service showing this list keeps the time blinking after the reload.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() ==
						AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="PLAYLIST_NOT_LOADED">
			else if ("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
				action))
			{
				// No saved list could be used, so the list is rebuilt from the track resources,
				// and PLAYLIST_EXPANDED finishes the job.
				expandPlaylist();
			}
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="PLAYLIST_EXPANDED">
			else if ("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
				action))
			{
				// Same order as in PLAYLIST_LOADED. The service check and the saved modes must be
				// read before the field is replaced.
				boolean switchPlayback = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio167393_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded playlist is now our playlist
					playlist = loadedPlaylist;

					// Make sure the repeat and shuffle mode settings are preserved
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (switchPlayback)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideProgress();
			}
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="PLAYLIST_SAVED">
			else if ("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
				action))
			{
			}
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="ERROR">
			else if ("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.ERROR".equals(
				action))
			{
				// An ERROR broadcast without a status extra is ignored.
				String status = intent.getStringExtra(
					"com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						// Only a failed expansion ends the refresh spinner; other errors leave it
						// as it is.
						case ERROR_EXPANDING:
							hideProgress();
							break;

						default:
							break;
					}
				}
			}
			// </editor-fold>

		}
		// </editor-fold>

	}
	;

	// <editor-fold defaultstate="collapsed" desc="Audio Service Connection">
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		// <editor-fold defaultstate="collapsed" desc="playerConnection.onServiceConnected">
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			LocalBinder binder = (LocalBinder) service;
			// The binder exposes the service through serviceRef. The cast relies on this
			// connection being bound only to AudioService, as onStart and playTrack do.
			audioService = (AudioService) binder.serviceRef.get();
			// serviceBinding stays set here; onStop resets both flags.
			serviceBound = true;
			// Runs before the playlist hand-over below, so the bar first shows the service's state
			// as it was at bind time.
			updateSeekBar();
			// A service that is already paused on this list when the activity binds starts the
			// time display blinking at once.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingPlaylist())
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				// There are three outcomes: an idle service takes this list, a service on a
				// matching list shares its instance with this screen, and a service on another
				// list is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				// An idle service, with no list or an empty one, takes this activity's list from
				// the start.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When the service already plays this playlist, its instance is adopted. The
					// activity, the adapter and the service then share one object and one current
					// index.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending refresh is consumed here by starting track 0. The flag is cleared so
				// it fires only once.
				if (refreshPending)
				{
					// The service is bound by now, so playTrack sends the play intent and
					// refreshes the seek bar straight away.
					playTrack(0);
					refreshPending = false;
				}
			}
			// The indicators are redrawn from the stored preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		// </editor-fold>

		// <editor-fold defaultstate="collapsed" desc="playerConnection.onServiceDisconnected">
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
		// </editor-fold>

	}
	;
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Audio Cache Service Connection">
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		// <editor-fold defaultstate="collapsed" desc="cacheConnection.onServiceConnected">
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			LocalBinder binder = (LocalBinder) service;
			// Same binder pattern as the player connection, with the cast assuming the cache
			// service.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// This screen's cache index has its own file, which is loaded as soon as the service
			// is bound.
			cacheService.switchCache("Audio167393_cache.dat");
		}
		// </editor-fold>

		// <editor-fold defaultstate="collapsed" desc="cacheConnection.onServiceDisconnected">
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// cacheService keeps its reference after a disconnect; only the bound flag and
			// cacheRequest change.
			cacheBound = false;
			cacheRequest = null;
		}
		// </editor-fold>

	}
	;
	// </editor-fold>

	// ==============================================================================
	// Methods
	// ==============================================================================

	// <editor-fold defaultstate="collapsed" desc="requestStorageForSave">
	/**
	 * Request WRITE_EXTERNAL_STORAGE permission, showing an explanation if necessary
	 *
	 * @param type Type of sound to set (1 ringtone, 2 notification sound, 3 alarm sound)
	 * @param itemIndex The index of the playlist item to save
	 */
	private void requestStorageForSave(final int type, final int itemIndex)
	{
		// Stored first, because the rationale dialog and onRequestPermissionsResult read the type
		// and index back from these fields rather than from the parameters.
		pendingPermissionType = type;
		pendingTrackIndex = itemIndex;
		// Reached only after canWriteSettings has passed, from onContextItemSelected or from
		// onActivityResult.
		int permissionCheck = ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the grant, the user sees an explanation first when the system says one is due;
		// otherwise the request goes out at once.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// One listener serves both buttons, so the which value tells them
							// apart.
							switch (i)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The sound type (1, 2 or 3) doubles as the request code, and
									// onRequestPermissionsResult switches on it.
									ActivityCompat.requestPermissions(Audio167393.this,
										new String[]
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Declining clears the pending action, so a later result
									// cannot act on an old index.
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;

								// Any other which value also drops the pending action.
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling the dialog, for example with Back, drops the pending
							// action just as the negative button does.
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// As in the dialog path, the request code is the sound type.
				ActivityCompat.requestPermissions(this, new String[]
				{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, type);
				// See callback onRequestPermissionsResult
			}
		}
		else
		{
			// The permission is already held, so the action runs now and the pending state is
			// cleared, since no callback will follow.
			switch (type)
			{
				case 1:
					// Sound types map to RingtoneManager types as 1 ringtone, 2 notification and 3
					// alarm, the same mapping onRequestPermissionsResult uses.
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="isNewHtml">
	/**
	 * Called to determine whether this html differs from the last bad one
	 *
	 * @param html The html to examine
	 * @return true if this html is not the last bad html
	 */
	private boolean isNewHtml(String html)
	{
		// null never counts as new html.
		return html != null && !html.equals(lastBadHtml);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="isPlayingPlaylist">
	/**
	 * Indicates whether the current playlist is the active service playlist
	 *
	 * @return true if the current audioService is playing the current playlist
	 */
	private boolean isPlayingPlaylist()
	{
		// Playlist.matches decides whether the service's list is this screen's list. Receivers and
		// controls use the result to ignore playback of other lists.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="isCachedFilePresent">
	/**
	 * Checks whether the cached file for the given uri exists
	 */
	private boolean isCachedFilePresent(String uri)
	{
		// Short-circuits before the file check: a missing cache service, or a null or empty uri,
		// gives false. The file path is the cache service's path for the uri.
		return cacheService != null && uri != null && uri.length() > 0 &&
			new File(cacheService.getPath(uri)).exists();
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="buildTrackLabel">
	private String buildTrackLabel(AudioItem item)
	{
		String listening = "";
		if (item != null)
		{
			listening = item.title;
			// Without a title, the uri alone is used, with no metadata. Example: title "Song",
			// artist "Ann", year "2001" gives "Song (Ann, 2001)". The uri follows after a space
			// when the item is to share it.
			if (listening == null || listening.length() <= 0)
			{
				listening = "";
				if (item.uri != null && item.uri.length() > 0)
				{
					listening = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Present parts are joined with ", " in the order artist, album, year. Example:
				// title "Song" with no artist, album "Best" and year "1999" gives "Song (Best,
				// 1999)".
				if (haveArtist || haveAlbum || haveYear)
				{
					listening += " (";
					if (haveArtist)
					{
						listening += artist;
						if (haveAlbum)
							listening += ", " + album;
						if (haveYear)
							listening += ", " + year;
					}
					else if (haveAlbum)
					{
						listening += album;
						if (haveYear)
							listening += ", " + year;
					}
					else if (haveYear)
						listening += year;
					listening += ")";
				}
				if (item.shouldShareUri())
				{
					if (listening.length() > 0)
					{
						listening += " ";
					}
					listening += item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format, even when the label is empty.
		listening = getString(R.string.listening_to, listening);
		return listening;
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="callback onRequestPermissionsResult">
	/**
	 * Called by the user dialog for approving this app to write external storage.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types sent by requestStorageForSave. Any other code
		// belongs to the superclass.
		switch (requestCode)
		{
			case 1: // set as ringtone
				// An empty grantResults array means the request was interrupted. It is treated
				// like a denial.
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					// The index comes from the field set when the request was sent, not from the
					// result.
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // set as notification sound
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // set as alarm sound
				if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending state is cleared whatever the outcome, so a denied request leaves nothing
		// behind to retry.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="setAsRingtone">
	/**
	 * Asks the ringtone service to set a playlist item as a system sound
	 *
	 * @param itemIndex The index of the playlist item
	 * @param ringtoneType The RingtoneManager sound type
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and phone service for ringtones. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				// An out-of-range index gives a null item, and with it the "could not get selected
				// item" toast rather than an exception.
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					// A live stream is refused with a toast naming the sound type, taken from
					// getSoundTypeName.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// Only ringtones need phone service; notification and alarm sounds are
						// still set on devices without it.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service does the saving and reports back with RINGTONE_SET or ERROR
						// broadcasts.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						// AudioItem is Parcelable, as onSaveInstanceState stores it the same way,
						// so the whole item goes into the intent together with the playlist folder
						// and the RingtoneManager type.
						ringtoneIntent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						ringtoneIntent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Storage that is not mounted ends the action before the playlist is even looked at.
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="getSoundTypeName">
	private String getSoundTypeName(int ringtoneType)
	{
		String name;
		// Every caller in this class passes one of the three handled types, so the exception is
		// not reached from here.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				// Only the three RingtoneManager types used here are accepted.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="loadPlaylist">
	/**
	 * Asks the playlist manager to load the saved playlist
	 */
	private void loadPlaylist(long maxAge)
	{
		// The answer comes as a PlaylistManager broadcast handled by PlaylistManagerReceiver,
		// where PLAYLIST_NOT_LOADED falls back to expanding the list from the resources.
		Intent updateList = new Intent("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.action.LOAD",
			null, this, Audio167393_PlaylistManager.class);
		// Same file name that savePlaylist and expandPlaylist use, so saved, loaded and expanded
		// lists share one file.
		updateList.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME",
			"Audio167393_playlist.json");
		// Max age is in milliseconds, and 0 is passed when track info is being restored.
		updateList.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(updateList);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="playTrack">
	/**
	 * Play from the beginning of an item
	 */
	private void playTrack(int itemIndex)
	{
		// The index is set before the service gets the list, so the list it receives already has
		// this row as current.
		if (playlist != null)
		{
			// Playing a row also makes it the list's current index.
			playlist.setCurrentIndex(itemIndex);
		}
		// The row is taken from the adapter, so it is the item the user sees at that position.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing plays when there is no adapter, or it has no item at itemIndex.
		AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
		// With no item, no intent, binding or seek bar update happens, but the current index set
		// above stays moved.
		if (item != null)
		{
			if (audioService != null)
			{
				// The service gets this list before the play intent, so the TRACK_INDEX extra
				// indexes into it.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				playIntent.putExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", itemIndex);
				startService(playIntent);
				// Cleared so the next updateSeekBar on a prepared track looks the view up again
				// and rewrites the title from the service.
				titleView = null;

				// An unbound service is bound with the play intent, and the connection callback
				// then updates the seek bar.
				if (!serviceBound)
				{
					// Marks the bind as started, so onStart does not bind a second time.
					serviceBinding = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="refreshList">
	/**
	 * Shows the current playlist in the list view
	 */
	private void refreshList()
	{
		// Nothing happens before onCreate has found the recycler view.
		if (recyclerView != null)
		{
			// The adapter is created once, with this activity and the row layout; later calls only
			// hand it the current list.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio167393));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's own preferences file. It is separate from the
			// named file that holds the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Scrolls back to the row stored by savePlaylistState under "listIndex". The value
				// is 0 when nothing has been saved yet.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					// Example: with "listIndex" stored as 12, the list opens with row 12 in view.
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// This reads as isStopped() || (isPaused() && !samePlaylist). A stopped service
				// always starts track 0. A paused one starts it only when it holds another
				// playlist, so a paused track of this list is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
				// The request is used up even when no track was started.
				refreshPending = false;
			}
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="syncServicePlaylist">
	/**
	 * Hands a newly loaded playlist to the audio service, keeping its current track
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				// When the service list equals this screen's list, the index search is skipped and
				// only the player state and the list are handed over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service list that is neither equal to ours nor matching the new one
					// belongs to another playlist. It is left alone, and the new list is not
					// handed to the service.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// If the service's index is unset (-1), or points at an item other than the
					// one the service is playing, the playing item is looked up in the new list.
					// It is tried first as an item, then by its uri.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: a service index of 2 that points at the playing item is reused as
					// it is, if the new list has an index 2. An index of -1, with the playing item
					// at position 5 of the new list, makes 5 the new list's current index.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
						audioService.getCurrentItem()))
					{
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null)
						{
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOf(trackItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index that was not found (-1) is ignored, and the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copied so the new list reports the same playing, paused or stopped state as the
				// list it replaces.
				newPlaylist.playerState = audioService.getState();
			}
			// This is also reached when the service has no list; such a service simply takes the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="showTrackInfo">
	void showTrackInfo(final AudioItem item, final TrackMetadata info)
	{
		// The fetch state is cleared at once. The dialog switch is posted to the main-thread
		// handler: the progress dialog (3) is closed before the info dialog (2) is shown.
		trackInfoTask = null;
		pendingTrack = null;
		// handler is a final field set when the activity is constructed, so this check always
		// passes.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// TrackMetadata.empty() is compared by reference, so a null result or that
					// exact object leaves the stream section empty.
					if (info != null && info != TrackMetadata.empty())
					{
						// The platform line separator puts each stream detail on its own line.
						String nl = System.getProperty("line.separator");
						// Example: item title "Radio" and stream song "Tune" give "Radio", a blank
						// line, then "Tune".
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Stream details show online or offline by status != 0, then current and
						// unique listeners, peak, max and bitrate, one per line.
						trackInfoShoutcast =
							(info.status != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) + nl +
							getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners) +
							nl +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always empty here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A newly filled dialog opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set first, so onPrepareDialog fills dialog 2 from the
					// fields just written.
					showDialog(2);
				}
			});
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="clearPendingState">
	/**
	 * Forgets the finished track info fetch, so cancel() is not called on a task that has ended
	 */
	void clearPendingState()
	{
		trackInfoTask = null;
		pendingTrack = null;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="dismissTrackInfoLoading">
	/**
	 * Ends the loading step: the info dialog that follows opens scrolled to the top
	 */
	void dismissTrackInfoLoading()
	{
		trackInfoScrollY = 0;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="getRepeatMode">
	private Playlist.RepeatMode getRepeatMode()
	{
		// The named preferences file is also written by setRepeatMode, so the stored mode, not the
		// playlist's field, is what this normally returns.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.dradario.musiksholawatoffline.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The stored name wins, with OFF when nothing is stored. valueOf throws for a stored
			// name that is not a RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// valueOf never returns null, so these fallbacks run only when getSharedPreferences gives
		// null.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="getShuffleMode">
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Read from the same named file that setShuffleMode writes under PLAYLIST_MODE.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
			"com.dradario.musiksholawatoffline.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The stored name wins, with SEQUENTIAL when nothing is stored. valueOf throws for an
			// unknown name.
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// As in getRepeatMode, reached only when no preferences object came back.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="setShuffleMode">
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			// This list gets the mode first and is shuffled here, so hasSameOrder below compares
			// against its new order.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Switching to shuffle reorders this list immediately.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list gets the same mode. It is reshuffled only when there is no list
			// here or its order differs from ours; when the order is already the same, it is left
			// as it is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
				!servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		// The indicator, the preference and the toast follow even when neither list exists.
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(
			"com.dradario.musiksholawatoffline.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously on the calling thread, and getShuffleMode reads the
				// new value on its next call.
				editor.commit();
			}
		}
		// Menu items pass null, so only taps on the indicator show a toast.
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="setRepeatMode">
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Unlike shuffle, the service is told through its own setRepeatMode rather than by editing
		// its playlist.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
			"com.dradario.musiksholawatoffline.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under REPEAT_MODE in the same named file that getRepeatMode reads.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="showToast">
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="updateShuffleIndicator">
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Looked up each time rather than cached in a field.
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// Off states (SEQUENTIAL, repeat OFF) are drawn with activeIconColor, which
			// applyToolbarColors derives through ThemeUtils.getSecondaryTextColor; on states use
			// iconColor.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				// Only the tint changes; the drawable stays the shuffle icon that the other
				// branches set.
				case SHUFFLE:
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="updateRepeatIndicator">
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// ONE_TRACK switches to the repeat-one icon. The other modes use the plain repeat
			// icon, with the "on" tint only for ALL_TRACKS.
			switch (repeatMode)
			{
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="setCurrentTimeText">
	/**
	 * Update the current time indicator
	 *
	 * @param currentTime formatted string to display
	 */
	private void setCurrentTimeText(String currentTime)
	{
		// The view is found once and cached, and a layout without it makes every call do nothing.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="setTotalTimeText">
	/**
	 * Update the total time indicator
	 *
	 * @param totalTime formatted string to display
	 */
	private void setTotalTimeText(String totalTime)
	{
		// Looked up on first use and kept, like the current-time view.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="setTrackTitle">
	/**
	 * Update the title indicator
	 *
	 * @param titleText formatted string to display
	 */
	private void setTrackTitle(String titleText)
	{
		// statusText is stored even when the view is missing, so the text still reaches
		// onSaveInstanceState and the no_track checks.
		statusText = titleText;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(titleText);
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="updatePlayPauseButtons">
	/**
	 * Hide or show the play and pause buttons, as needed
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing state that belongs to another playlist still shows the play button here.
		if (isPlaying && isPlayingPlaylist())
		{
			isPlaying = true;
		}
		else
		{
			isPlaying = false;
		}
		// When both views exist, exactly one is visible: pause while this list plays, play
		// otherwise.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="updateSeekBar">
	private void updateSeekBar()
	{
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The controls act only for this list; isPlayingPlaylist also covers a missing
			// service.
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				// A service with no prepared track leaves the bar enabled at 0, with the time
				// labels unchanged.
				if (audioService.isTrackLoaded())
				{
					// The maximum is the track duration, in the same units as getPosition, so
					// progress maps straight to the playback position.
					seekBar.setMax(audioService.getDuration());
					// titleView is null after playTrack or onStop, and only then is the title
					// taken from the service.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					// -1 from getPosition means there is no position, and it is shown as
					// 0:00.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// Example: a duration of -1 shows "0:00" as the total time, although the bar's
					// maximum was still set from getDuration.
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// The one-second refresh starts only while playing. progressUpdater then
					// reposts itself until playback stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is the one playing.
						// The time label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// The buttons follow the service's playing state on every update.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The bar is disabled while the service is missing or plays another playlist.
				seekBar.setEnabled(false);
			}
		}
	}
	// </editor-fold>

// Override activity lifecycle: onStart, onStop, etc
	// <editor-fold defaultstate="collapsed" desc="onStart">
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on every start.
		playerType = PodcastPreferences.getPlayerType(Audio167393.this);

		// serviceBinding prevents a second bind while one is in progress. onStop resets both
		// flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action with PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if it is
			// not running.
			Intent playIntent = new Intent("com.dradario.musiksholawatoffline.audio.action.START", null,
				Audio167393.this, AudioService.class);
			playIntent.putExtra("com.dradario.musiksholawatoffline.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// it to null, so every start registers exactly once.
		if (audioServiceReceiver == null)
		{
			// Covers every AudioService action that AudioServiceReceiver tests for.
			IntentFilter intentFilter = new IntentFilter(
				"com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dradario.musiksholawatoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dradario.musiksholawatoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dradario.musiksholawatoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Covers the five PlaylistManager actions that PlaylistManagerReceiver tests for.
			IntentFilter intentFilter = new IntentFilter(
				"com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Runs before the new binding completes; onServiceConnected calls it again once the
		// service is bound.
		updateSeekBar();
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onStop">
	@Override
	protected void onStop()
	{
		super.onStop();

		// Only an expandable list is saved, and never while the manager is still saving or
		// expanding it.
		if (playlistExpandable && !Audio167393_PlaylistManager.isSavingOrExpanding(this))
		{
			// savePlaylist hands the current list to the manager through setCurrentPlaylist before
			// starting it.
			savePlaylist();
		}

		// The cache status task is cancelled so it does not redraw a list that is no longer shown.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinds whenever a bind was started, even one that has not connected yet.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The time is made visible, since the blinker may have left it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Each unregister pairs with a register in onStart, and the null checks keep a second stop
		// from unregistering twice.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so these views are looked up again after the next start.
		titleView = null;
		seekBar = null;
		// hideProgress also clears progressVisible, so no spinner request is carried over to the
		// next menu.
		hideProgress();
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onRestart">
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Refresh the playlist if the list is backed by a file
		if (playlistExpandable)
		{
			AdManager.refresh();

			// Statuses other than EXPANDED and SAVED leave the current list as it is.
			PlaylistStatus playlistStatus = Audio167393_PlaylistManager.readStatus(this);
			// A list left expanded is expanded again. A saved one is reloaded if it is under 24 h
			// old (86400000 ms = 24 × 60 × 60 × 1000).
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="setContentView">
	@Override
	protected void setContentView()
	{
		// Called by AndromoActivity.onCreate before the toolbar is looked up.
		setContentView(R.layout.audio_main);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onCreate">
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// AndromoActivity's onCreate sets the layout and toolbar, so the views looked up below
		// already exist.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio167393_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			// With NO_ID, the inflated root keeps the id set in its own layout.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			// Inflating replaces the stub with the music controls layout.
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// This activity is the single click listener for all controls, and onClick dispatches
			// on the view id.
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton backButton = (ImageButton) findViewById(R.id.prev);
		if (backButton != null)
		{
			backButton.setOnClickListener(this);
		}
		ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
		if (forwardButton != null)
		{
			forwardButton.setOnClickListener(this);
		}
		ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null)
		{
			indicator_shuffle.setOnClickListener(this);
		}
		ImageButton indicator_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null)
		{
			indicator_repeat.setOnClickListener(this);
		}
		// The recycler view is required: unlike the buttons, it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// A vertical list. savePlaylistState and refreshList use this same manager for the scroll
		// row.
		layoutManager = new LinearLayoutManager(Audio167393.this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the accent colour has not been read yet.
		if (accentColor == -1)
		{
			accentColor = AppPrefs.getThemeColor(this);
		}

// We may have old data saved
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			// These keys match the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// The AudioItem parcelled by onSaveInstanceState; null when no fetch was pending.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is being restored when a fetch was pending or the info dialog was open.
			// The saved playlist is then loaded with max age 0.
			restoringTrackInfo = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// 0 when no offset was saved, which is the case when the dialog was closed.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Only a saved non-null text replaces the title.
				setTrackTitle(statusText);
			}
			// A spinner request made before the menu existed; onCreateOptionsMenu shows it.
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
			// Replaced below only when the manager is idle and the list is checked again.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A refresh request never survives recreation.
		refreshPending = false;
		// If the playlist manager is already loading or expanding, no new request is sent, and its
		// broadcast delivers the list.
		if (!Audio167393_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist.isExpandable decides from the track type and file arrays whether the
			// manager has to build the list.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio167393_track_types,
				R.array.Audio167393_track_files);
			if (playlistExpandable)
			{
				// Our loader has to produce the list
				refreshActionReady = true;

				// A saved playlist up to a day old is used, unless track info is being restored
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 86400000L);
			}
			else
			{
				// A list that needs no expansion is built straight from the resource arrays, using
				// the stored shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id as in expandPlaylist, so a list built here and one built by the manager
				// carry the same id.
				builder.id = "Audio167393/playlist_640092_417767_167393";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio167393_track_files,
					R.array.Audio167393_track_titles,
					R.array.Audio167393_track_descriptions,
					R.array.Audio167393_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				// The list is complete here, so no manager broadcast follows.
				playlist = trackBuilder.build();
				// No service is bound yet at this point, so refreshList only fills the list and
				// scrolls.
				refreshList();
			}
		}
		else
		{
			// The expandable flag comes from saved state when there is one. Only a fresh start
			// works it out again.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio167393_track_types,
					R.array.Audio167393_track_files);
				// The refresh action is offered only for an expandable list.
				refreshActionReady = playlistExpandable;
			}
			// Brings back the refresh spinner for an expansion that is still running.
			if (Audio167393_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}

		// The hardware volume keys adjust music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(Audio167393.this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
			WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The rotation is noted once, here.
			lastRotation = display.getRotation();
		}

		// -1 takes the icon colour from the toolbar theme.
		applyToolbarColors(-1);
	}
	// </editor-fold>

	// Show/prepare dialogs
	// <editor-fold defaultstate="collapsed" desc="onCreateDialog">
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Activity calls this only the first time an id is shown, or again after removeDialog,
		// while onPrepareDialog runs before every show.
		switch (id)
		{
			case 2: // Track info
// The layout is ready but the strings have to be populated in onPrepareDialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated when the dialog is created. onPrepareDialog fills it from the trackInfo
				// fields each time it is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear showingTrackInfo, so onPrepareDialog and
							// onSaveInstanceState stop treating the dialog as open.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;

			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Indeterminate, because the fetch reports no progress.
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the metadata fetch and removes the dialog, so the next
						// request builds it again.
						if (trackInfoTask != null)
						{
							// Only a running fetch is cancelled here. With no task, the cancel
							// just dismisses the dialog, which stays cached for the next show.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				// Other ids go to the superclass.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	// </editor-fold>

	// Create options menu
// <editor-fold defaultstate="collapsed" desc="onCreateOptionsMenu">
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With share disabled the item is removed, so the share case of onOptionsItemSelected
		// cannot be reached.
		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				// When enabled, the share action always sits in the toolbar with this icon.
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when refreshActionReady is set. Otherwise it is removed and
		// refreshMenuItem stays null, so progress calls only set the flag.
		if (refreshActionReady)
		{
			// showProgress needs this item, and a spinner requested earlier is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible)
			{
				showProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands over to AndromoActivity, which returns the superclass result for this menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="onDestroy">
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A fetch that is still running is cancelled.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// pendingTrack is cleared even when there is no task.
		pendingTrack = null;
		// The service reference is dropped with the activity; the binding itself was already
		// released in onStop.
		audioService = null;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onActivityResult">
	/**
	 * Called after invoking the ACTION_MANAGE_WRITE_SETTINGS intent
	 *
	 * @param requestCode The integer request code originally supplied to
	 * startActivityForResult(), allowing you to identify who this result came from.
	 * @param resultCode The integer result code returned by the child activity through its
	 * setResult().
	 * @param data An Intent, which can return result data to the caller (various data can
	 * be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 50 is the request code used by requestWriteSettingsPermission. Once settings can be
			// written, the flow continues with the storage permission for the same type and item.
			// Otherwise the pending action is dropped.
			case 50:
				if (canWriteSettings())
				{
					// Both values must still be set; if the dialog was cancelled meanwhile they
					// are -1 and nothing resumes.
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					{
						requestStorageForSave(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="onBackPressed">
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	// </editor-fold>

// Respond to user interactions
	// <editor-fold defaultstate="collapsed" desc="onContextItemSelected">
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		boolean callSuper = false;
		// The item id carries the playlist position and the group id carries the action.
		// onCreateContextMenu adds groups 1 to 4 and 6 this way. An id of -1 is passed to the
		// superclass.
		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1)
		{
			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				case 1:
					if (ringtoneMenuEnabled)
					{
						// On API 23 and later, WRITE_SETTINGS must be granted first.
						// requestWriteSettingsPermission resumes the same action through
						// onActivityResult.
						if (canWriteSettings())
						{
							// The sound type code (1 ringtone, 2 notification, 3 alarm) is carried
							// through both permission steps, and groups 2 and 3 below take the
							// same path.
							requestStorageForSave(1, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageForSave(2, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStorageForSave(3, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					break;

				case 4:
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;
						// Share needs the list. The label comes from buildTrackLabel for the
						// chosen row, not from what is playing.
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null)
							{
// Create the text message with a string
								String listening = buildTrackLabel(item);
								if (listening.length() == 0)
								{
									listening = getString(R.string.listening_to,
										AppPrefs.getAppName(this, accentColor));
								}
								// A plain-text ACTION_SEND lets the user pick any app that accepts
								// text.
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
						{
							// Nothing is started when the list or the item is missing; the toasts
							// above say which.
							startActivity(sendIntent);
						}
					}
					break;

				case 6: // Get track info
				{
					// Track info needs the list; without one the menu choice does nothing.
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							if (item.type.isLiveStream())
							{
								pendingTrack = item;
							}
							else
							{
								pendingTrack = item;
							}
							// showDialog(3) leads to onPrepareDialog, which reads pendingTrack to
							// start the metadata fetch.
							showDialog(3);
						}
					}
					break;
				}

				case 11: // Download and play
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						// Only downloadable items that are not live streams can be cached.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// With the cache service bound, the download is requested directly.
							// Otherwise an intent starts the service with the same uri and
							// autoplay flag.
							if (cacheService != null)
							{
								cacheService.startDownload(item.uri, false, true);
							}
							else
							{
								// Create a download request for this file
								Intent downloadIntent = new Intent(
									"com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI",
									item.uri);
								downloadIntent.putExtra("com.dradario.musiksholawatoffline.extra.AUTOPLAY",
									true);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case 12: // Download only
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Same as "Download and play", but autoplay is false on both paths.
							if (cacheService != null)
							{
								cacheService.startDownload(item.uri, false, false);
							}
							else
							{
								// Create a download request for this file
								Intent downloadIntent = new Intent(
									"com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI",
									item.uri);
								downloadIntent.putExtra("com.dradario.musiksholawatoffline.extra.AUTOPLAY",
									false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case 13: // Remove from cache
				{
					// Removal needs the bound cache service. Unlike delete (group 19), it has no
					// intent fallback, so nothing happens while the service is unbound.
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							// Removal cancels the item's download through the bound service.
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}

				case 14: // Play
					// Groups 14 and 15 both start the row from the beginning.
					playTrack(itemIndex);
					break;

				case 15: // Play
					playTrack(itemIndex);
					break;

				case 16: // Pause
					if (audioService != null && playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						// Pause and stop act only on the row that is current in the playlist the
						// service is playing. On any other row they do nothing.
						if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// The pause intent goes to the service's own class as a started
							// command.
							startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
						}
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
						}
					}
					break;

				case 18: // Rewind
				{
					if (audioService != null && playlist != null)
					{
						boolean refreshList = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						// For the current item of the active playlist, the player also seeks to 0.
						// For any other item, only the stored cache position is reset, and only
						// while the cache service is bound.
						if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								// The cache's stored progress for the uri is reset as well.
								cacheService.setProgress(playlist.getUri(itemIndex), 0);
							}
							refreshList = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
							refreshList = true;
						}
						if (refreshList)
						{
							// The rows are redrawn so they show the reset position.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19: // Delete from cache
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							if (cacheService != null)
							{
								// The bound service deletes directly; otherwise a DELETE intent
								// starts the service with the same uri.
								cacheService.deleteCached(item.uri);
							}
							else
							{
								Intent purgeIntent = new Intent(
									"com.dradario.musiksholawatoffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								purgeIntent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI",
									item.uri);
								startService(purgeIntent);
							}
						}
					}
					break;
				}

				default:
					callSuper = true;
					break;
			}
		}
		else
		{
			callSuper = true;
		}
		// Handled groups return true. Unknown groups and id -1 fall through to the superclass.
		return callSuper ? super.onContextItemSelected(menuItem) : true;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onOptionsItemSelected">
	// Handle user's menu selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Each handled item sets handled, so the superclass sees only the rest.
		switch (item.getItemId())
		{
			// <editor-fold defaultstate="collapsed" desc="case refresh...">
			case R.id.refresh:
				// The scroll row is saved before the playlist is rebuilt, so refreshList can
				// scroll back to it.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="case stop...">
			case R.id.stop:
				// Stop needs the service, but the item counts as handled either way.
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="case goto_current_track...">
			case R.id.goto_current_track:
				// This item always shows a toast and moves nothing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="case repeat_mode_all...">
			case R.id.repeat_mode_all:
				// The repeat items need a list. Without one, handled stays false and the
				// superclass gets the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="case repeat_mode_single...">
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="case repeat_mode_off...">
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="case shuffle_mode_off...">
			case R.id.shuffle_mode_off:
				// handled stays false for the shuffle items, so the superclass also receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="case shuffle_mode_on...">
			case R.id.shuffle_mode_on:
				// As with the off item, handled stays false.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// </editor-fold>

			// <editor-fold defaultstate="collapsed" desc="case share...">
			case R.id.share:
			// Share what the user is listening to
				String listening = "";
				// A prepared service supplies the text, but its "no track" placeholder is not
				// shared. Otherwise the label comes from the playlist's current item, and with
				// neither the app title is used.
				if (audioService != null && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(
						R.string.no_track)))
					{
						// Example: a now-playing text "Song" gives listening_to formatted with
						// "Song", and a shareable uri follows after a space.
						listening = getString(R.string.listening_to, title);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.shouldShareUri())
					{
						if (listening.length() > 0)
						{
							listening += " ";
						}
						listening += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listening = buildTrackLabel(playlist.getCurrentItem());
				}
				if (listening.length() == 0)
				{
					// Reached when neither the service nor the list gave a label; the app name
					// then fills the listening_to format.
					listening = getString(R.string.listening_to,
						AppPrefs.getAppName(this, accentColor));
				}
// Create the text message with a string
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listening);

				startActivity(sendIntent);
				handled = true;
				break;
			// </editor-fold>

		}
		// handled short-circuits, so the superclass is asked only about items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onPause">
	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll row and play state are stored on every pause.
		savePlaylistState();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when the instance is
		// retained.
		retainingInstance = false;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onPrepareDialog">
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

// Fill in the layout here
		switch (id)
		{
			case 2: // Track info
				// Filled only while showingTrackInfo is set.
				if (showingTrackInfo)
				{
					loadTrackInfoIntoTrackInfoDialog();
				}
				break;

			case 3: // Getting track info
				// Copied to a local, so the tasks and posted runnables keep this item even if
				// pendingTrack changes later.
				final AudioItem item = pendingTrack;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream is queried only when its uri differs from lastBadHtml.
						// Otherwise empty metadata is shown straight away.
						if (isNewHtml(item.uri))
						{
							pendingTrack = item;
							StreamMetadataTask streamTrackInfoTask = new StreamMetadataTask(
								new Audio167393TrackMetadataCallback(this, item));
							// Stored so that cancelling dialog 3 can stop the fetch.
							trackInfoTask = streamTrackInfoTask;
							streamTrackInfoTask.execute(item.uri);
						}
						else
						{
							// showTrackInfo posts its work, so dialog 3 is removed only after this
							// method has returned.
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrack = item;
						// One callback serves both the asset task and the file task.
						DialogCallback callback = new Audio167393TrackInfoDialogCallback(this, item);

						if (item.isAsset())
						{
							AssetMetadataTask assetTrackInfoTask =
								new AssetMetadataTask(callback);
							trackInfoTask = assetTrackInfoTask;
							try
							{
								String sourceFile = item.uri;
								String folderName = (playlist != null) ? playlist.folder : null;
								// Assets under a folder are opened by path. Example: folder
								// "sounds" and uri "a.mp3" give "sounds/a.mp3". An empty or null
								// folder leaves the uri unchanged.
								if (folderName != null && !"".equals(folderName))
								{
									sourceFile = folderName + "/" + sourceFile;
								}

								// openFd throws IOException when the asset cannot be opened. On
								// success, AssetMetadataTask closes the descriptor after reading.
								assetTrackInfoTask.execute(getAssets().openFd(sourceFile));
							}
							catch (IOException ex)
							{
								// The fetch state is cleared before posting, so a later cancel of
								// dialog 3 finds no task that never ran.
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null)
								{
									handler.post(new Audio167393ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							// Any item that is not an asset goes to FileMetadataTask with its uri.
							FileMetadataTask fileTrackInfoTask = new FileMetadataTask(callback);
							trackInfoTask = fileTrackInfoTask;
							fileTrackInfoTask.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending track there is nothing to fetch, so the progress dialog is
					// closed and the user is told that no track info could be had.
					if (handler != null)
					{
						handler.post(new Audio167393UnableToGetTrackInfoRunnable(this));
					}
				}
				break;
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="loadTrackInfoIntoTrackInfoDialog">
	/**
	 * Fills the track info dialog's views from the trackInfo fields
	 */
	void loadTrackInfoIntoTrackInfoDialog()
	{
				// trackInfoView is null until dialog 2 has been created once, and until then
				// nothing is filled.
				View infoView = trackInfoView;
		// Each section (artist, album, year, stream details, description) is hidden entirely
		// when its text is empty.
		if (infoView != null)
				{
					TextView titleTextView = (TextView) infoView.
						findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						// An empty title shows track_has_no_title instead of a blank line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each section has a heading, a line and a text view, and all three always
					// share one visibility.
					View artistHeading = infoView.findViewById(R.id.artist_heading);
					View artistLine = infoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
					// Null and empty are treated alike: both hide the section.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = infoView.findViewById(R.id.album_heading);
					View albumLine = infoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = infoView.findViewById(R.id.year_heading);
					View yearLine = infoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll offset is restored only when the description section is
							// shown.
							final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								// The scroll is restored in a posted runnable, after layout, so
								// the saved offset can be reached once the text has been measured.
								scroll.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onPrepareOptionsMenu">
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
// Check the menu items matching the current shuffle and repeat modes
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" item.
				int shuffleModeResId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem item = shuffleMenu.findItem(shuffleModeResId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				// OFF is preselected, so a mode the switch does not cover still checks the off
				// item.
				int repeatModeResId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatModeResId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatModeResId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeResId = R.id.repeat_mode_all;
						break;
				}
				final MenuItem item = repeatMenu.findItem(repeatModeResId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onRestoreInstanceState">
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}
	// </editor-fold>

	// <editor-fold desc="onResume()">
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onRetainCustomNonConfigurationInstance">
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Retains nothing of its own; only the flag records the call.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="onSaveInstanceState">
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
// Save the activity's current state
		super.onSaveInstanceState(savedInstanceState);

		// Put only when non-null, so onCreate then reads null from getParcelable.
		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		// These keys must match those read in onCreate, including the spelling "LastBad7Html".
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is saved, and onCreate falls back to 0.
		if (showingTrackInfo)
		{
			View infoView = trackInfoView;
			if (infoView != null)
			{
				View scrollView = infoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The live offset is copied back into the field as well as into the bundle.
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressVisible);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionReady);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Lets onCreate restore the title line.
		savedInstanceState.putString("StatusText", statusText);
	}
	// </editor-fold>

	// Menu helpers
	// <editor-fold defaultstate="collapsed" desc="hasPhoneService">
	private boolean hasPhoneService()
	{
		TelephonyManager tManager = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service, so the ringtone option stays
		// available.
		return tManager == null ||
			tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	// </editor-fold>

	// Menu update
	// <editor-fold defaultstate="collapsed" desc="showProgress">
	private void showProgress()
	{
		// Before the options menu exists, the request is kept in progressVisible and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			// The spinner replaces the refresh icon as the item's action view, and the pending
			// request is then done.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressVisible = false;
		}
		else
		{
			progressVisible = true;
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="hideProgress">
	private void hideProgress()
	{
		if (refreshMenuItem != null)
		{
			// A null action view brings the refresh icon back.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressVisible = false;
	}
	// </editor-fold>

// Callbacks
	@Override
	public void onClick(View viewClicked)
	{
		// <editor-fold defaultstate="collapsed" desc="play_pause">
		if (viewClicked != null)
		{
			// Ids of the control bar buttons and of the two indicators.
			int viewId = viewClicked.getId();
			if (viewId == R.id.play)
			{
				// Without a bound service the tap does nothing.
				if (audioService != null)
				{
					// Play hands the service this list and starts at its current index, or at 0
					// when there is no list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					// Example: with row 4 current, play starts row 4. A current index of -1 is
					// sent as it is.
					playIntent.putExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dradario.musiksholawatoffline.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop go to the service whichever list it is playing.
					startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays another list, prev and next only move this list's current
				// index and redraw the rows.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for
				// each.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
// Cycles off -> one track -> all tracks -> off
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
		// </editor-fold>
	}

	/**
	 * Called from the playlist adapter when an item is clicked
	 *
	 * @param position The position of the view in the playlist
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0)
		{
			playTrack(position);
		}
	}

	/**
	 * Called from the playlist adapter to initialize a context menu.
	 *
	 * @param menu The ContextMenu to be initialized
	 * @param position The position of the view in the playlist
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Item ids are the row position, and group ids pick the action in onContextItemSelected: 6
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The info entry is added only for a real item; without one, the header falls back
				// to a generic title.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that report phone service.
			if (ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Asks the user to allow this app to modify system settings
	 *
	 * @param type The type of sound to set (1 ringtone, 2 notification sound, 3 alarm sound)
	 * @param itemIndex The list index of the AudioItem to be the target of the operation
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex)
	{
		// Kept for onActivityResult, which resumes with these values when the settings screen
		// returns.
		pendingPermissionType = type;
		pendingTrackIndex = itemIndex;
		// OK opens the system settings page; cancel or Back drops the pending action.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the system page for this package, and the result comes back
							// with request code 50.
							intent.setData(Uri.parse("package:com.dradario.musiksholawatoffline"));
							startActivityForResult(intent, 50);
							break;

						case Dialog.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Tests whether this app may modify system settings
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before API 23 there is no separate WRITE_SETTINGS grant, so writing is taken as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void showPermissionDialog(final String message,
		final DialogInterface.OnClickListener onClickListener,
		final DialogInterface.OnCancelListener onCancelListener)
	{
		// OK and Cancel share onClickListener, and a cancel of the dialog goes to
		// onCancelListener.
		new AlertDialog.Builder(Audio167393.this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, onClickListener).
			setNegativeButton(android.R.string.cancel, onClickListener).
			setOnCancelListener(onCancelListener).
			create().show();
	}

	private void savePlaylist()
	{
		// The file name matches the one loadPlaylist reads.
		Intent saveList = new Intent("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.action.SAVE",
			null, this, Audio167393_PlaylistManager.class);
		saveList.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME",
			"Audio167393_playlist.json");
		// Set before the service starts, because the SAVE intent carries only the file name.
		Audio167393_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveList);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources and save it
	 */
	private void expandPlaylist()
	{
		Intent getList = new Intent("com.dradario.musiksholawatoffline.Audio167393.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio167393_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio167393/playlist_640092_417767_167393";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		// Built with only the id and the modes; the track arrays travel as resource ids in the
		// intent.
		Playlist expandablePlaylist = playlistBuilder.build();
		// The intent carries only resource ids and the file name. The built list, with its id and
		// modes, is handed over through setCurrentPlaylist.
		Audio167393_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
		getList.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio167393_track_files);
		getList.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio167393_track_titles);
		getList.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio167393_track_descriptions);
		getList.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio167393_track_types);
		getList.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME",
			"Audio167393_playlist.json");
		// Asks the manager to write the file named below once expansion is done.
		getList.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(getList);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showProgress();
	}

// Intermediate progress updater
// <editor-fold defaultstate="collapsed" desc="progressUpdater">
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// onStop clears seekBar, so a tick that is still pending after a stop does nothing and
			// the loop ends.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int newPosition = audioService.getPosition();
					if (newPosition != -1)
					{
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
					else
					{
						seekBar.setProgress(newPosition);
						setCurrentTimeText("0:00");
					}
					// Reposts itself every 1000 ms while playing. The loop ends on pause or stop,
					// and updateSeekBar starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	// </editor-fold>

	/**
	 * Saves the current list index and any other appropriate values
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// Remember where we were
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible (for example an empty list), is stored as
			// 0.
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Read back by refreshList.
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The playback state and current index are saved together with the scroll
						// row.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously on the calling thread.
					editor.commit();
				}
			}
		}
	}

	private void applyToolbarColors(int toolbarIconColor)
	{

		// -1 means no swatch colour was given. The icon colour then comes from the toolbar theme,
		// or keeps its current value when there is no such theme.
		if (toolbarIconColor == -1)
		{
			// A zero resource id is taken to mean there is no toolbar theme.
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				// The icon colour is the text colour of a context themed with the toolbar theme.
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			iconColor = toolbarIconColor;
		}

		// activeIconColor starts equal to iconColor and changes only when a toolbar theme is set.
		activeIconColor = iconColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			// Example: with no toolbar theme, activeIconColor ends equal to iconColor, and the
			// "on" and "off" indicator states look alike.
			activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
				toolbarThemeId), iconColor);
		}

		// The controls below take iconColor. Shuffle and repeat start with activeIconColor and are
		// re-tinted by their own update methods.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		// The title and time labels use the same tint as the buttons.
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int toolbarIconColor)
	{
		// -1 means no primary colour. The control bar keeps its background, but the icons are
		// still recoloured.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarIconColor);
	}

	/**
	 * Called when the app is leaving the foreground e.g. when the Home or Recent key pressed
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	// <editor-fold defaultstate="collapsed" desc="isParentReachable [override]">
	/**
	 * Indicates whether the parent activity can be reached
	 */
	@Override
	protected boolean isParentReachable()
	{
		// ParentChecker loads the names from getParentClassNamesArray, and the "material" argument
		// does not change the result.
		return parentChecker.isReachable(this, "material");
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="getParentClassNamesArray">
	/**
	 * Specifies the array of parent class names for this activity
	 *
	 * @return Array of parent class names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Names come from the activity_000_classes string array; the first loadable one is the Up
		// target.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="isToolbarEnabled [override]">
	/**
	 * Indicates whether this activity uses a Toolbar
	 *
	 * @return true if this activity uses a Material toolbar
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="isDetailActivity">
	/**
	 * Indicates whether this activity is a detail activity
	 *
	 * @return false, this is not a detail activity
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="getHandleCustomWindowColor">
	/**
	 * Indicates whether this activity will supply its own custom window color
	 *
	 * @return false, the default window color is used
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="getActivityTypeForAnalytics">
	/**
	 * Indicates the activity type for analytics purposes
	 *
	 * @return Returns the string "Audio"
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	// </editor-fold>

	/**
	 * Brings the cache states of the playlist items in line with the player and the stored files
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Runs off the UI thread and returns whether any cache entry changed. onPostExecute
		 * redraws the list only in that case.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed;
			// Without a playlist or a cache service nothing is checked, and false is returned.
			if (playlist != null && cacheService != null)
			{
				// Storage and network are sampled once for the whole pass.
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean networkAvailable = CacheSettings.isNetworkAvailable();
				if (audioService != null)
				{
					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					// When another playlist is playing, no row here is treated as current;
					// AudioItem.empty() is compared instead.
					AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// The loop stops early when the task is cancelled, which onStop does.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.contains(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								// An entry marked downloaded is reset when storage is unavailable
								// or its file is gone.
								if (cacheItem.downloaded && !(storageAvailable && isCachedFilePresent(uri)))
								{
									cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are retried once the network is up, and only for
								// downloadable items that are not live streams.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// The item stays QUEUED for this pass, and starting its
										// download does not set changed.
										cacheService.startDownload(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingPlaylist || !isCurrent))
								{
									// Example: after the service moves from row 2 to row 3, row
									// 2's PLAYING entry becomes STOPPED on the next pass, and row
									// 3 is updated by the current-item branch below.
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (playingPlaylist && isCurrent)
							{
								// A stopped service leaves the current row's state as it is.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the downloaded flags are checked.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (cacheService.contains(uri) && cacheService.getItem(uri).downloaded
								&& !(storageAvailable && isCachedFilePresent(uri)))
							{
								cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				changed = false;
			}
			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after a cancel, and there is nothing to
		 * undo.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean returned by doInBackground.
			Boolean changed = (Boolean) result;
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

} // Audio167393

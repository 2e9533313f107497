/*
 * Runs a screen that lists the tracks of one playlist, drives an audio service through
 * start-service intents, and handles per-track actions: setting a sound, sharing, showing track
 * info and managing downloads. The playlist is either built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio167392_PlaylistManager, which reports back
 * through broadcasts. The playlist field, the bound audioService and cacheService, the
 * pending-permission pair and the trackInfo* fields are shared between menus, dialogs, receivers
 * and the service connection. onStart binds the service and registers the receivers, and onStop
 * undoes both, so every callback that touches the service must tolerate a null or stale reference.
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
 * Implements the adapter's click and context-menu listener interfaces, so each row reports its
 * list position here. That position then serves as the menu item id and as the index into the
 * playlist.
 */
public class Audio167392 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.AudioListItemClickListener,
		PlaylistAdapter.AudioListContextMenuListener
{
	private static boolean defaultEnabled = true;

	protected RecyclerView trackList;
	/**
	 * Kept so savePlaylistState can record the first fully visible row and refreshPlaylistView can
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Replaced when the manager broadcasts a loaded or expanded list, and by the service's own
	 * list when that list matches on connect; the adapter is pointed at each new instance.
	 */
	private Playlist playlist;
	
	/**
	 * When true, refreshPlaylistView and onServiceConnected start track 0 and clear the flag
	 * again.
	 */
	private boolean needsRefresh;
	/**
	 * Decides whether the Refresh option stays in the options menu; it is saved and restored so a
	 * recreated activity keeps the item.
	 */
	private boolean needRefreshAction;
	/**
	 * Expandable lists go through the playlist manager: onStop saves them to file and onRestart
	 * reloads or re-expands them.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
	 * one bind is never paired with two unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
    /**
     * Remembers a requested refresh spinner when the menu item does not exist yet;
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean showProgress;
    /**
     * These flags gate both the context-menu entries and their actions; all are true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Flipped on every blink tick to alternate the current-time view between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Null whenever the options menu has no Refresh item, in which case start/stop of the spinner
	 * only touch showProgress.
	 */
	private MenuItem refreshMenuItem;
	
	private int lastRotation = -1;
	private int toolbarColor;

    /**
     * The value -1 means no action is waiting. The pair is set before any permission request and
     * read back when the result arrives, because the result callbacks carry no list position.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;

	/**
	 * Left at -1 until onCreate reads the theme color; it is passed to AppPrefs.getAppName for
	 * fallback share text.
	 */
	int themeColor = -1;

	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the activities that may act as this screen's parent, read from a string-array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Request code 50 is the one requestWriteSettingsPermission passes to
        // startActivityForResult; every result, handled or not, still reaches the superclass.
        switch (requestCode)
        {
	        case 50:
	        {
		        // Result from the Write Settings phase of requesting "Set ringtone" permissions
		        if (canWriteSettings())
		        {
		        	// Continues to the storage-permission step only when a context action is
		        	// waiting. For example, type 2 and position 5 go on to
		        	// requestWriteAndSetMedia(2, 5), which either sets the sound or asks for
		        	// storage access.
		        	if ((pendingPermissionType != -1) && (pendingPermissionPosition != -1))
		        	{
			        	requestWriteAndSetMedia(pendingPermissionType, pendingPermissionPosition);
			        }
		        }
		        else
		        {
			        // The user came back without granting the settings access, so the waiting
			        // action is dropped.
			        pendingPermissionType = -1;
			        pendingPermissionPosition = -1;
		        }
		        break;
	        }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		// A swatch of -1 means none was found; the controls keep their color and only the toolbar
		// text colors are reapplied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			// After the stub in onCreate is inflated it is gone from the tree, so this lookup
			// finds the controls only if the inflated layout carries this id; otherwise the
			// background is left unchanged.
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		// A title text color of -1 makes applyToolbarColors fall back to the toolbar theme's text
		// color.
		applyToolbarColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally empty
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio167392_activity_title);

		// The playback controls live in a ViewStub that is inflated once here. NO_ID keeps the
		// inflated layout's own id instead of giving it the stub's id.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are cached in fields so updatePlayPauseButtons can switch their visibility
		// later without looking them up again.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The list is expected in the layout and is not null-checked. A fixed size lets the
		// RecyclerView skip a relayout of itself when rows change.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppPrefs.getThemeColor(this);
		}

		// True when a metadata fetch was running or its results were on screen before recreation;
		// it forces a cached-playlist age of 0 below.
		boolean trackInfoPending = false;
		
		// Every key read here is written under the same name in onSaveInstanceState; a renamed key
		// on one side silently restores a default.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (trackInfoItem != null) || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Puts the last status line back into the title view, which would otherwise come
				// up empty after a rotation.
				setTrackTitle(statusText);
			}

			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsRefresh = false;
		
		// There are three starts. With the manager not loading or expanding, a cached playlist file is
		// loaded, or the list is built straight from the resources. A fresh activity with a busy
		// manager only recomputes the flags. A recreated activity keeps the saved flags. In the
		// last two cases the spinner resumes if an expansion is still running.
		if (!Audio167392_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio167392_track_types, R.array.Audio167392_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The age limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day. When
				// track info was shown or pending, 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 1000L * 60L * 60L * 24L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is set in expandPlaylist, so a resource-built list and an expanded
				// one carry one identifier.
				builder.id = "Audio167392/playlist_640092_417767_167392";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
					R.array.Audio167392_track_files,
					R.array.Audio167392_track_titles,
					R.array.Audio167392_track_descriptions,
					R.array.Audio167392_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle and repeat come from shared preferences, so the user's last choice wins
				// over any default of the builder.
				resourceBuilder.shuffleMode = loadPlaylistMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else if (savedInstanceState == null)
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio167392_track_types, R.array.Audio167392_track_files);
			needRefreshAction = playlistExpandable;
			if (Audio167392_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			if (Audio167392_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// The rotation at creation time is recorded; a missing display leaves it at -1.
			lastRotation = display.getRotation();
		}
		// Colors the controls from the toolbar theme, since no palette swatch is known yet.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		switch (id)
		{
			case 3: // Progress dialog
				// Dialog 3 only shows a spinner; the metadata fetch itself starts in
				// onPrepareDialog.
				ProgressDialog progressDlg = new ProgressDialog(this);
				dlg = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// This also cancels the background task
						if (trackInfoTask != null)
						{
							// cancel(true) may interrupt the running fetch. Clearing the task and
							// item keeps showTrackInfo and onSaveInstanceState from treating it as
							// pending, and removeDialog makes the next showDialog(3) build a new
							// dialog.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dlg;

			case 2: // Results dialog
				// The inflated view is kept in a field so loadTrackInfoIntoTrackInfoDialog and
				// onSaveInstanceState can reach its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear the flag, so a later recreation does not
							// reopen the results dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	/**
	 * The item id carries the list position and the group id the action. onCreateContextMenu
	 * adds groups 1–4 and 6. Every listed group reports handled, even when its option is disabled,
	 * so only other groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // "Set as ringtone"
					// Setting a sound takes up to two grants. If system settings are writable it
					// goes straight to the storage step; otherwise the write-settings screen is
					// requested first and onActivityResult resumes the chain.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestWriteAndSetMedia(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					handled = true;
					break;

				case 2: // "Set as notification sound"
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestWriteAndSetMedia(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					handled = true;
					break;

				case 3: // "Set as alarm sound"
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestWriteAndSetMedia(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					handled = true;
					break;

				case 4: // "Share..."
					if (shareContextEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0)
								{
									// Don't share an empty string
									// Try to get some other text
									shareText = getString(R.string.listening_to,
										AppPrefs.getAppName(this, themeColor));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;

				// Storing the item before showDialog(3) is what lets onPrepareDialog pick it up
				// and start the fetch; a null item shows nothing.
				case 6: // "Track info..."
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							trackInfoItem = audioItem;
							showDialog(3); // Shows 'Getting Track Info' progress dialog
						}
					}
					handled = true;
					break;

				// Live streams and items that are not downloadable are skipped without a message.
				// With a bound cache service the download starts directly; otherwise an intent
				// starts the cache service with autoplay set.
				case 11: // "Download and play"
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable())
							{
								if (!audioItem.type.isLiveStream())
								{
									if (cacheService != null)
									{
										// Call directly
										cacheService.startDownload(audioItem.uri, false, true);
									}
									else
									{
										// Send intent
										Intent serviceIntent = new Intent(
											"com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
										serviceIntent.putExtra("com.dradario.musiksholawatoffline.extra.AUTOPLAY", true);
										startService(serviceIntent);
									}
								}
							}
						}
					}
					handled = true;
					break;

				// Same path as "Download and play", but with autoplay false, so the track is only
				// fetched.
				case 12: // "Download"
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable())
							{
								if (!audioItem.type.isLiveStream())
								{
									if (cacheService != null)
									{
										// Call directly
										cacheService.startDownload(audioItem.uri, false, false);
									}
									else
									{
										// Send intent
										Intent serviceIntent = new Intent(
											"com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
										serviceIntent.putExtra("com.dradario.musiksholawatoffline.extra.AUTOPLAY", false);
										startService(serviceIntent);
									}
								}
							}
						}
					}
					handled = true;
					break;

				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				case 13: // "Cancel download"
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Call directly
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;

				// Groups 14 and 15 run the same path as tapping the row.
				case 14: // 'Play' option
					playTrackAtIndex(position);
					handled = true;
					break;

				case 15: // 'Play' option
					playTrackAtIndex(position);
					handled = true;
					break;

				// Pauses only when the service is playing this list and the row is its current
				// track. startIndex and autoplay are reset before the pause intent goes out.
				case 16: // 'Pause' option
					boolean hasTrack = false;
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(position))
								{
									hasTrack = true;
								}
							}
						}
					}
					if (hasTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				case 17: // 'Stop' option
					hasTrack = false;
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(position))
								{
									hasTrack = true;
								}
							}
						}
					}
					if (hasTrack)
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				// On the playing row the service seeks to 0 and the cached progress is zeroed. On
				// any other row only the cached progress is zeroed, and only when the cache
				// service is bound. The rows are redrawn so the progress display updates.
				case 18: // 'Reset' option
					if ((audioService != null) && (playlist != null))
					{
						hasTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean refresh = false;
						if (hasTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0); 
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}
						if (refresh)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				// Removes the cached copy, directly through the bound cache service or by starting
				// it with a delete intent.
				case 19: // "Delete"
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								// Call directly
								cacheService.deleteCached(audioItem.uri);
							}
							else
							{
								// Send intent
								Intent serviceIntent = new Intent(
									"com.dradario.musiksholawatoffline.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		
		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as the -1 a recycled row may report, are ignored.
		if (position >= 0)
		{
			playTrackAtIndex(position);
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Entries are added only for a valid index. Track info is added only when the item exists,
		// and the item id carries the position back to onContextItemSelected.
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled)
				{
					// The ringtone entry is hidden on devices without a phone radio;
					// setItemAsSound repeats that check.
					if (hasPhoneService())
					{
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareContextEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Share is forced into the toolbar as an icon; when disabled it is removed from the
		// inflated menu.
		if (shareOptionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			// Save the 'Refresh' menu item in a member variable
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress)
			{
				// Show the progress now that the menu item reference is saved
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			// With no Refresh item, refreshMenuItem stays null, so later spinner calls only toggle
			// showProgress.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// The checked radio items come from the saved preferences rather than the
				// playlist. For example, a stored REPEAT_MODE of ONE_TRACK checks
				// repeat_mode_single, and any other value checks repeat_mode_off.
				MenuItem checkedItem = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode)
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// The share text is the service's track when it has one, skipping the no_track
			// placeholder and appending the uri when shouldShareUri is true. Otherwise it is this list's
			// current track. Failing both, it is the listening_to string with the theme name.
			case R.id.share:
				handled = true;
				String title = "";
				if ((audioService != null) && audioService.isTrackLoaded())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0)
						&& !trackTitle.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.shouldShareUri())
						{
							// Example: "Listening to X" and uri U give "Listening to X U"; with no
							// title the uri stands alone.
							String nowPlayingText = title;
							if (nowPlayingText.length() > 0)
							{
								nowPlayingText = nowPlayingText + " ";
							}
							nowPlayingText = nowPlayingText + currentItem.uri;
							title = nowPlayingText; 
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (title.length() == 0)
				{
					// Don't share an empty string
					// Try to get some other text
					title = getString(R.string.listening_to,
						AppPrefs.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				break;

			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
				}
				break;

			// Saves the scroll position and current track first, then asks the manager to rebuild
			// the list; the spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
			case R.id.refresh:
				handled = true;
				savePlaylistState();
				expandPlaylist();
				break;
			
			// The shuffle cases leave handled false, so the superclass also receives these items
			// after the mode is set.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat cases act only with a playlist; without one nothing changes and the
			// superclass gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				// Hands this list to the service and asks it to play the list's current index, or
				// index 0 when there is no list. The player type matches the one sent when binding
				// in onStart.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
						intent.putExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", playlist != null ?
							playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dradario.musiksholawatoffline.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					break;
		
				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					break;
		
				// When the service plays this list, the service moves to the previous track.
				// Otherwise only the list's current index moves and the rows redraw; nothing
				// starts playing.
				case R.id.prev:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter recyclerAdapter = trackList.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
		
				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter recyclerAdapter = trackList.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
		
				case R.id.indicator_shuffle:
					// Toggles against the saved mode, not the playlist's field, so the button and
					// the options menu agree.
					if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
		
				case R.id.indicator_repeat:
					// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
					Playlist.RepeatMode repeatMode = loadRepeatMode();
					switch (repeatMode)
					{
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
					}
			}
		}
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clearing the task first means a late cancel of the progress dialog no longer cancels
		// anything, and onSaveInstanceState stops saving the item.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// The dialog work is posted through the handler, which was created with the activity
			// on its own thread; without a handler the result is dropped.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String NEW_LINE = System.getProperty("line.separator");
					// The empty-metadata test compares references, so only the shared empty
					// instance or null takes this branch.
					if ((metadata == null) || (metadata == TrackMetadata.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if (metadata.getSongTitle().length() > 0)
						{
							// Example: item title "Radio One" and song "Song A" give "Radio One",
							// two line separators, then "Song A".
							trackInfoTitle = item.title + NEW_LINE + NEW_LINE + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero status value means online. The five stream lines are joined
						// with the platform line separator.
						trackInfoShoutcast =
							(metadata.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + NEW_LINE +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEW_LINE +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEW_LINE +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEW_LINE +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are cleared here, so loadTrackInfoIntoTrackInfoDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					// The flag makes onPrepareDialog fill dialog 2 and makes onSaveInstanceState
					// record its scroll position.
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private boolean isNewHtml(String uri)
	{
		// False for null and for the uri stored in lastBadHtml; onPrepareDialog then shows the
		// item's own info without a stream fetch.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/**
	 * Drops the finished fetch, so it is neither cancelled nor saved any more.
	 */
	void clearPendingState()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A new result opens the results dialog at its top.
	 */
	void dismissTrackInfoLoading()
	{
		trackInfoScrollY = 0;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the system retains state for a configuration change, and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The item is saved only while a fetch is pending; onCreate treats its presence as a
		// pending fetch.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while results are showing; otherwise
		// no offset is written and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The player type is read from preferences on every start, so a change made elsewhere
		// applies on return.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// BIND_AUTO_CREATE creates the service if it is not running. The connection callback sets
		// serviceBound and then refreshes the seek bar and indicators.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.dradario.musiksholawatoffline.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.dradario.musiksholawatoffline.extra.PLAYER_TYPE", 0);
			bindService(intent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and nulled after unregistering in onStop; the
		// null checks keep the two calls paired.
		if (audioServiceReceiver == null)
		{
			// Register a broadcast receiver
			IntentFilter broadcastFilter;
			broadcastFilter = new IntentFilter("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.dradario.musiksholawatoffline.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.dradario.musiksholawatoffline.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Register a broadcast receiver
			IntentFilter broadcastFilter;
			broadcastFilter = new IntentFilter("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.dradario.musiksholawatoffline.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Register a broadcast receiver
			IntentFilter playlistFilter;
			playlistFilter = new IntentFilter("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Without a connected service that plays this list, this only disables the bar;
		// onServiceConnected runs it again.
		updateSeekBar();
	}

	/**
	 * An expandable list is written out unless the manager is still saving or expanding it. Cached
	 * views are dropped so they are looked up again after a restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Audio167392_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		// The sync task is cancelled before unbinding so it does not keep touching the services
		// while the screen is gone.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Stopping the blink and forcing the time view visible keeps it from staying hidden after
		// a restart.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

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
		
		// Dropping the cached views makes them be looked up again. With seekBar null,
		// progressUpdater stops rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// An EXPANDED status is expanded again and a SAVED one reloaded with a one-day age limit;
		// any other status leaves the list as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio167392_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and current track are written on every pause, ahead of any stop or
		// destroy.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A running metadata fetch is cancelled and the service reference dropped, so no callback
		// works on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types that requestWriteAndSetMedia passes to
	 * requestPermissions. The list position comes from pendingPermissionPosition, not from this
	 * callback. The pending pair is reset to -1 after every result, granted or not, so a later
	 * result cannot reuse a stale position.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// An interrupted request arrives with empty results, so the length test comes
				// before reading the first entry.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Fills the results dialog's views from the track info fields. Each heading, line and text is
	 * hidden when its field is empty. The track info helpers call it before they show dialog 2.
	 */
	void loadTrackInfoIntoTrackInfoDialog()
	{
				if (trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty or missing title shows the track_has_no_title text instead of a
						// blank line.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (heading, divider line and text) is shown or hidden as
					// one group, based on whether its field is non-empty.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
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
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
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
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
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
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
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
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll offset is applied only in the description branch, and
							// posted so it runs after the layout has measured the text.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore the saved scroll position once the layout is done
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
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
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
	}

	/**
	 * Dialog 2 is filled while it shows track info. For dialog 3, the metadata fetch for
	 * trackInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2: // Track info results dialog
				if (showingTrackInfo)
				{
					loadTrackInfoIntoTrackInfoDialog();
				}
				break;

			case 3: // 'Getting track info' progress dialog
				final AudioItem infoItem = trackInfoItem;
				// No item means nothing to fetch; a runnable is posted to report that the info
				// cannot be fetched.
				if (infoItem == null)
				{
					if (handler != null)
					{
						handler.post(new UnableToGetTrackInfoRunnable(this));
					}
				}
				else
				{
					String uri = infoItem.uri;
					if (infoItem.type.isLiveStream())
					{
						// Live streams are queried only when their uri is not the one stored in
						// lastBadHtml; otherwise the dialog opens with empty metadata.
						if (isNewHtml(uri))
						{
							trackInfoItem = infoItem;
							StreamMetadataTask task = new StreamMetadataTask(new TrackMetadataCallback(this, infoItem));
							trackInfoTask = task;
							task.execute(uri);
						}
						else
						{
							showTrackInfo(infoItem, TrackMetadata.empty()); 
						}
					}
					else
					{
						// Local file or web file
						trackInfoItem = infoItem;
						Audio167392TrackInfoDialogCallback listener = new Audio167392TrackInfoDialogCallback(this, infoItem);
						// Assets are opened relative to the playlist folder when one is set. For
						// example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty
						// folder uses the uri alone.
						if (infoItem.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try
							{
								String path = uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
								{
									path = folder + "/" + uri;
								}
								// openFd throws IOException when the asset cannot be opened. The
								// catch clears the fetch state and, through the handler, shows the
								// info dialog without tags.
								task.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Audio167392ShowTrackInfoRunnable(this, infoItem));
								}
							}
						}
						else
						{
							// Any other item is read through its uri by FileMetadataTask, sharing
							// the same callback as the asset path.
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(uri);
						}
					}
				}
				break;
		}
	}

	/**
	 * Updates the controls from the audio service's broadcasts; every broadcast is ignored unless
	 * the service is playing this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED".equals(action))
				{
					String playbackStateString = intent.getStringExtra("com.dradario.musiksholawatoffline.extra.STATE");
					// valueOf needs the extra to name a PlaybackState constant exactly; a missing
					// or unknown name throws.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
					switch (playbackState)
					{
						// Preparing shows the new title, switches to the pause button and resets
						// the bar and time to 0:00 ahead of the first position update.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused shows the play button and starts the time blink; the other states
						// stop it.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;

						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if ((blinkTimer != null) && (currentTimeView != null))
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is cleared unless it already shows the no_track
							// text.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
					}
					// Every state change redraws the rows so the playing marker follows the
					// service.
					RecyclerView.Adapter recyclerAdapter = trackList.getAdapter();
					if (recyclerAdapter != null)
					{
						recyclerAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Positions share units with the bar's maximum, which updateSeekBar sets
						// from the service's duration.
						int position = intent.getIntExtra("com.dradario.musiksholawatoffline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.dradario.musiksholawatoffline.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder. While the service is
					// stopped, any other text is blanked unless the status already shows the
					// placeholder.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.dradario.musiksholawatoffline.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.dradario.musiksholawatoffline.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dradario.musiksholawatoffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is evaluated before playlist is replaced, because matches must compare
				// with the list this activity showed until now. A service with no playlist also
				// counts, so it is handed the new list.
				boolean assignToService = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// Modes are read from preferences and put on the new list, so the saved choice
				// wins over whatever the file held.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist newPlaylist = Audio167392_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs after the swap, so the service keeps its track
					// position where the lists match.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded list is written back, so the stored modes and positions persist.
					savePlaylistToFile();
					if (assignToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// The blink restarts if this list's playback is paused, matching the Paused
					// broadcast.
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too old file is replaced by expanding the list from the resources.
				expandPlaylist();
			}
			else if ("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a loaded list, except that nothing is saved here; the expand
				// request already asked the manager to save, and the spinner stops.
				boolean assignToService = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist newPlaylist = Audio167392_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					if (assignToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status;
				String statusString = intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf needs the status extra to name a PlaylistStatus constant. Only
					// ERROR_EXPANDING is acted on, by stopping the spinner.
					status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Checks each list entry against the cache service and the playback state in the background,
	 * and returns whether any cache entry changed so onPostExecute knows to redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio167392 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean networkAvailable = CacheSettings.isNetworkAvailable();
				
				if (activity.audioService != null)
				{
					// When another list is playing, the current item is the empty one, so
					// isSameTrack is false for every row.
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isSameTrack = item.isSameAs(currentItem);
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded entry keeps its flag only when storageAvailable is set
								// and the cached file still exists. Otherwise it is marked not
								// downloaded.
								if (cacheItem.downloaded)
								{
									boolean onDisk = false;
									if (storageAvailable)
									{
										onDisk = isCachedFile(activity, uri);
									}
									if (!onDisk)
									{
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With networkAvailable set, a queued entry for a downloadable,
								// non-live item gets startDownload again.
								if (networkAvailable && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.startDownload(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING))
								{
									// A row still marked playing or streaming is reset to STOPPED
									// unless it is the track the service is on.
									if (!isPlayingPlaylist || !isSameTrack)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The service's current track then gets STREAMING, PLAYING or PAUSED
							// from the live state.
							if (isPlayingPlaylist && isSameTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded flags are checked against
					// the disk.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean onDisk = false;
									if (storageAvailable)
									{
										onDisk = isCachedFile(activity, uri);
									}
									if (!onDisk)
									{
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean changed = (Boolean)o;
			// Rows are redrawn only for a task that finished uncancelled and changed something.
			if (!isCancelled() && changed)
			{
				if (activity.trackList != null)
				{
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Points the audio service at the given playlist, keeping the current track position when the track lists match
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new list. If the service holds a list that
		// does not match the new one, the service keeps its own list and the method returns
		// early.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist oldAudioServicePlaylist = audioService.getPlaylist();
			if (oldAudioServicePlaylist != null)
			{
				Playlist.prepareComparison();
				// When the service already holds a list equal to this one, its position is left
				// alone and only the player state and list reference are updated.
				if (!oldAudioServicePlaylist.isEqualTo(playlist))
				{
					if (!oldAudioServicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// The old list's index is kept while its item still equals the service's
					// current item; otherwise the new list is searched by item, then by uri.
					// Example: the service is on a track at old index 4 that sits at index 6 in
					// the new list, so the new current index becomes 6.
					int index = oldAudioServicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(oldAudioServicePlaylist.getItem(index),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Search playlist for current audio service track
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets rows of the new list show whether its track is playing or
				// paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * True only when a service is bound and its playlist matches this one. This guards every
	 * command that would change another list's playback.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService != null)
		{
			Playlist playingAudioServicePlaylist = audioService.getPlaylist();
			if (playlist != null)
			{
				if (playlist.matches(playingAudioServicePlaylist))
				{
					return true;
				}
			}
		}
		return false;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, so 0 is saved instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						// commit writes at once, so the values are on disk before the activity may
						// be stopped.
						editor.commit();
					}
					else
					{
						editor.commit();
					}
				}
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPauseButton = false;
		// The pause button appears only while playing this list; exactly one of the two buttons is
		// visible afterwards.
		if (playing)
		{
			if (isPlayingCurrentPlaylist())
			{
				showPauseButton = true;
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is saved and restored across recreation and compared with the no_track text
		// by the receiver.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 picks the toolbar theme's text color; if the theme attribute is missing, the previous
		// activeColor is kept.
		if (color == -1)
		{
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			activeColor = color;
		}
		// Shuffle and repeat start in the secondary color; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the active color when a mode is on.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(activeColor);
		}
	}

	private void updateSeekBar()
	{
		// Looked up again each time, since onStop nulls the cached bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar cannot be dragged unless the service is playing this list.
			if ((audioService == null) || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded())
			{
				// The maximum is the duration reported by the service, so positions map straight
				// onto the bar.
				seekBar.setMax(audioService.getDuration());
				// A null title view means playTrackAtIndex or onStop dropped it, so the title is
				// refreshed from the service.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int duration = audioService.getDuration();
				if (duration != -1)
				{
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				{
					// Starts the one-second progress loop; progressUpdater keeps it going while
					// the service plays.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// The listener is replaced on each call. A drag seeks only while this list plays, but
			// the time label always follows the thumb.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						// User changed the seek position
						if (audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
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
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays. It stops once playback stops or onStop
	 * nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
	    }
	};

	private void requestWriteAndSetMedia(int permissionType, int position)
	{
        // The pair is recorded first, because the dialog and the permission callbacks read it
        // instead of their own arguments.
        pendingPermissionType = permissionType;
        pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests a rationale, the app's message comes first; OK issues the
			// request with the sound type as request code, and Cancel or back clears the pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio167392.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request),
					clickListener,
					cancelListener);
			}
			else
			{
				// The request code is the sound type, 1 to 3, which onRequestPermissionsResult
				// maps back to a ringtone, notification or alarm.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permissionType);
			}
		}
		else
		{
			// Permission already granted
			switch (permissionType)
			{
				case 1:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared once the sound is set, so a later result cannot act on this position again.
			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	private boolean canWriteSettings()
	{
		// From API 23 changing system settings needs its own grant; earlier versions always allow
		// it.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int permissionType, int position)
	{
        pendingPermissionType = permissionType;
        pendingPermissionPosition = position;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the settings page for this app, and request code
						// 50 brings the result back to onActivityResult.
						intent.setData(Uri.parse("package:com.dradario.musiksholawatoffline"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			clickListener,
			cancelListener);
	}
	
	private boolean hasPhoneService()
	{
		TelephonyManager tlm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tlm == null)
		{
			// Better to enable it
			return true;
		}

		// A missing telephony service counts as having a phone, so the ringtone option stays
		// available.
		int phoneType = tlm.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}
		return true;
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder permissionDlgBld = new AlertDialog.Builder(this);
		// Both buttons share one listener, which tells them apart by the which argument.
		permissionDlgBld.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String message)
	{
		if ((message == null) || (message.length() == 0))
		{
			return;
		}
		// One toast is reused, so rapid taps replace its text instead of queueing a string of
		// toasts.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			// SHUFFLE only recolors the current icon; the other modes also reset the drawable.
			switch (mode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String optionalToastMessage)
	{
		Playlist audioSvcPlaylist = null;
		if (playlist != null)
		{
			// Switching to shuffle reshuffles this list. The service's list is reshuffled only
			// when hasSameOrder reports a different order from this list, or when there is no
			// local list.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			audioSvcPlaylist = audioService.getPlaylist();
		}
		if (audioSvcPlaylist != null)
		{
			audioSvcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!audioSvcPlaylist.hasSameOrder(playlist))
					{
						audioSvcPlaylist.shuffle();
					}
				}
				else
				{
					audioSvcPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		// Stored under PLAYLIST_MODE, which loadPlaylistMode, the options menu and the indicator
		// button read back.
		SharedPreferences prefs = getSharedPreferences("com.dradario.musiksholawatoffline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((optionalToastMessage != null) && (optionalToastMessage.length() > 0))
		{
			showToast(optionalToastMessage);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				// ONE_TRACK gets its own icon; ALL_TRACKS and OFF share the plain repeat icon and
				// differ only in color.
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
		
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String optionalToastMessage)
	{
		// The service and this list both receive the mode, so the next track choice follows it
		// whether or not this list is playing.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.dradario.musiksholawatoffline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((optionalToastMessage != null) && (optionalToastMessage.length() > 0))
		{
			showToast(optionalToastMessage);
		}
	}
	
	private Playlist.ShuffleMode loadPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dradario.musiksholawatoffline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The default is SEQUENTIAL. valueOf throws on a stored name that is not a constant,
			// and the fallbacks below apply only when no preferences object exists.
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dradario.musiksholawatoffline.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Same lookup as the shuffle mode, with OFF as default and the same fallbacks.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Example: title "Song", artist "Ann", no album and year "2001" give "Song (Ann, 2001)". When
	 * shouldShareUri is true, a space and the uri follow. Without a title, the uri alone is used, or ""
	 * when that is empty too. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{			
		String songTitle = "";
		if (item != null)
		{
			songTitle = item.title;
			if ((songTitle != null) && (songTitle.length() > 0))
			{
				String artistName = item.artist;
				String albumName = item.album;
				String yearNum = item.year;
				boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
				boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
				boolean hasYear = ((yearNum != null) && (yearNum.length() > 0));
				// Further example: no artist, album "Live" and year "1999" give "Song (Live,
				// 1999)"; a title alone gets no brackets.
				if (hasArtist || hasAlbum || hasYear)
				{
					songTitle += " (";
					if (hasArtist)
					{
						songTitle += artistName;
						if (hasAlbum)
						{
							songTitle += ", " + albumName;
						}
						if (hasYear)
						{
							songTitle += ", " + yearNum;
						}
					}
					else if (hasAlbum)
					{
						songTitle += albumName;
						if (hasYear)
						{
							songTitle += ", " + yearNum;
						}
					}
					else if (hasYear)
					{
						songTitle += yearNum;
					}
					songTitle += ")";
				}
				if (item.shouldShareUri())
				{
					if (songTitle.length() > 0)
					{
						songTitle += " ";
					}
					songTitle += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if ((uri == null) || (uri.length() == 0))
				{
					songTitle = "";
				}
				else
				{
					songTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, songTitle);
	}

	private void setItemAsSound(int position, int soundType)
	{
		// External storage must be mounted, because the sound file is prepared there by
		// SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// Live streams are refused, and on a device without a phone radio so is the
					// ringtone type; each case gets a toast naming the sound type.
					if (item.type.isLiveStream())
					{
						// Live streams can't be set as ringtone/alarm/notification
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						// A Wifi only device cannot use phone ringtone setting
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service gets the item, the playlist folder needed to locate assets,
						// and the RingtoneManager type; its result comes back as a broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// External storage not available
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isCachedFile(Audio167392 owner, String uri)
	{
		// Static, taking the activity as an argument, so CacheSyncTask can call it from its
		// background thread. Null or empty uris count as not cached.
		return (owner.cacheService != null) && (uri != null) && (uri.length() > 0)
			&& new File(owner.cacheService.getPath(uri)).exists();
	}

	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types are valid; callers pass nothing else.
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}
	
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio167392_PlaylistManager.class);
		// An empty list with this screen's id and modes becomes the manager's current playlist
		// before the expand request; the manager builds the tracks from the resource ids passed
		// below.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio167392/playlist_640092_417767_167392";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = loadPlaylistMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio167392_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio167392_track_files);
		intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio167392_track_titles);
		intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio167392_track_descriptions);
		intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio167392_track_types);
		intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", "Audio167392_playlist.json");
		// The manager saves the file itself after expanding, which is why the expanded receiver
		// does not.
		intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// The Refresh item is swapped for an indeterminate progress view. Without the item,
			// showProgress makes onCreateOptionsMenu start it later.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			showProgress = false;
		}
		else
		{
			showProgress = true;
		}
 	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Restores the normal Refresh icon; showProgress is cleared either way so no spinner
			// is replayed.
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		showProgress = false;
 	}

	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.action.SAVE", null, this, Audio167392_PlaylistManager.class);
		intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", "Audio167392_playlist.json");
		// The list is handed over through the manager's static current playlist, since the intent
		// carries only the file name.
		Audio167392_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
		// expand.
		Intent intent = new Intent("com.dradario.musiksholawatoffline.Audio167392.PlaylistManager.action.LOAD",
			null,
			this,
			Audio167392_PlaylistManager.class);
		intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", "Audio167392_playlist.json");
		intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void refreshPlaylistView()
	{
		if (trackList != null)
		{
			// The adapter is created once; later calls only swap its playlist, so the rows keep
			// their listeners.
			if (trackList.getAdapter() == null)
			{
				trackList.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio167392));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Returns to the row saved by savePlaylistState, or the top when none was saved.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsRefresh && (playlist != null) && (audioService != null))
			{
				boolean sameListPlaying = playlist.matches(audioService.getPlaylist());
				// With needsRefresh set, track 0 starts when the service is stopped, or paused on
				// a different list.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !sameListPlaying))
				{
					playTrackAtIndex(0);
				}
				needsRefresh = false;
			}
		}
	}
	
	private void playTrackAtIndex(int index)
	{
		if (playlist != null)
		{
			// The list's current index is set before the item is read, so the row marker moves
			// even when no service is bound.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the title view makes the next updateSeekBar fetch the new track's title
				// from the service.
				trackTitleView = null;
				
				// Binds with the play intent if the connection is not up yet; otherwise the seek
				// bar is refreshed at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private TextView trackTitleView;
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	private Toast toast = null;
	private View trackInfoView;
    /**
     * Non-null only while a metadata fetch for this item is pending; it is saved across
     * recreation.
     */
    AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * volatile so a value written on another thread is seen by isNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * Held so the progress dialog's cancel and onDestroy can cancel a running fetch.
	 */
	TrackInfoTask trackInfoTask;
	private String statusText;
	boolean showingTrackInfo;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private CacheSyncTask cacheSyncTask;
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// On connect, three cases apply. A non-empty service playlist that matches this one
		// replaces the activity's list, so the rows show the service's current track. A missing or
		// empty service list is replaced by this one. A different non-empty list is left alone.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service object comes from the LocalBinder's reference, so this works only for a
			// service in the same process.
			audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// The blink timer is started on connect when playback of this list is paused, matching
			// the Paused broadcast.
			if ((audioService.getState() == AudioService.PlaybackState.Paused) && isPlayingCurrentPlaylist())
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			Playlist audioServicePlaylist;
			if (playlist != null)
			{
				if (audioService != null)
				{
					audioServicePlaylist = audioService.getPlaylist();
					// A non-empty list from the service that matches this one replaces the
					// activity's list, so rows show the service's current track; a missing or
					// empty one is given this list.
					if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
					{
						if (playlist.matches(audioServicePlaylist))
						{
							playlist = audioServicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// When needsRefresh is set, playback of track 0 starts once the service is
					// available.
					if (needsRefresh)
					{
						playTrackAtIndex(0);
						needsRefresh = false;
					}
				}
			}

			updateShuffleIndicator(loadPlaylistMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache service is pointed at this screen's own cache file as soon as it connects.
			cacheService.switchCache("Audio167392_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Any pending cache load is dropped along with the connection.
			pendingCacheLoad = null;
		}
	};
	
	private CacheLoadTask pendingCacheLoad;
	/**
	 * Toggles the current-time view on each tick. The receiver starts the timer for Paused and
	 * stops it for Preparing, Playing and Stopped, where setting VISIBLE right after the stop
	 * leaves the view shown.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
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
				// The flag flips after each tick, so the view alternates between shown and hidden.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Created with the activity, so posted runnables run on the thread that built it.
	 */
	private final Handler handler = new Handler();
}

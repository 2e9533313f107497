/*
 * Runs a playlist screen that lists audio tracks, drives a bound AudioService for playback and
 * keeps the on-screen controls, seek bar and status text in step with the service's broadcasts.
 * The playlist is either built straight from array resources or, when it is expandable, obtained
 * from Audio167389_PlaylistManager. The manager is asked to load, expand or save it through
 * intents and answers through PlaylistManagerReceiver. onStart binds the audio service and
 * registers the receivers, and onStop unbinds and unregisters them. Shuffle and repeat choices are
 * stored in a private preferences file and applied to both the local and the service's playlist. A
 * per-track context menu can set a track as ringtone, notification or alarm sound after the needed
 * permissions, share it, or show an info dialog whose content survives recreation through the
 * saved instance state.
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

public class Audio167389 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.AudioListItemClickListener,
        PlaylistAdapter.AudioListContextMenuListener {

    /**
     * File name handed to the playlist manager in every LOAD, EXPAND and SAVE intent, so all three
     * address the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio167389_playlist.json";
    /**
     * Passed to AudioCacheService.switchCache as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio167389_cache.dat";
    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; getShuffleMode and
     * getRepeatMode read it, so the chosen modes outlive the activity.
     */
    private static final String AUDIO_PREFS_NAME = "com.dradario.musiksholawatoffline.AudioActivity";

    private static boolean autoResumeEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context-menu group ids. onCreateContextMenu puts the track index in the item id and one of
     * these in the group id, and onContextItemSelected switches on the group to pick the action.
     */
    private static final int MNU_GRP_RINGTONE = 1;
    private static final int MNU_GRP_NOTIF_TONE = 2;
    private static final int MNU_GRP_ALARM_TONE = 3;
    private static final int MNU_GRP_SHARE = 4;
    private static final int MNU_GRP_INFO = 6;

    /**
     * Ids of the managed dialogs built in onCreateDialog and refilled in onPrepareDialog before
     * every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission; they double as pendingRequestType values, and
     * onRequestPermissionsResult maps each back to a RingtoneManager sound type.
     */
    private static final int PERM_REQUEST_RINGTONE = 1;
    private static final int PERM_REQUEST_NOTIFICATION = 2;
    private static final int PERM_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * stored sound request.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    private int toolbarSwatchColor;
    /**
     * Last text given to setStatus; kept even when the title view is missing so
     * onSaveInstanceState can store it, and compared with the no-track string when playback stops.
     */
    private String statusText;
    /**
     * Taken from the binder on connect and cleared only in onDestroy; serviceBound, not this
     * field, tells whether the connection is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view inflated for the track info dialog; loadTrackInfoIntoTrackInfoDialog and
     * onSaveInstanceState look up its children.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved across recreation and applied again after layout;
     * each new lookup result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. showTrackInfo sets them from a lookup result and onCreate
     * restores them from the saved state; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * cleared when a result arrives or the lookup is cancelled, and saved across recreation so
     * onPrepareDialog can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream url kept across recreation; onPrepareDialog skips the network lookup for a live
     * stream whose url equals it. Volatile, so a value written on one thread is seen by the
     * others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist the manager must load or expand; it
     * decides whether onStop saves the playlist and onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupListAdapter call starts track 0 and then
     * clears the flag.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Menu item kept to show the progress indicator while the playlist is refreshed
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can show
     * the spinner once the refresh item is there.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. Its OK button and cancel clear it,
     * onPrepareDialog fills the dialog only while it is set, and it is saved so the dialog is
     * filled again after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask pendingCacheLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet read; onCreate then loads the color from AppPrefs, and the share fallback
     * passes it on to AppPrefs.getAppName.
     */
    int themeColor = -1;
    // Pending action (when requesting permission)
    private int pendingRequestType = -1;
    /**
     * Track index waiting for a permission result; -1 means no request is pending. Reset together
     * with pendingRequestType whenever a request finishes or is declined.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the toast already made.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons until applyThemeColors works them out from the theme or the
     * toolbar swatch.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback. serviceBindRequested marks a bindService
     * call whose callback may not have come yet, so onStart does not bind twice and onStop knows
     * it must unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu and share entries; each is checked both when the menu is built
     * and again when its item is handled.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareMenuItem = true;
    /**
     * Current phase of the blinking time label, flipped by each timer tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connection for the audio service, bound from onStart or playTrack. On connect it adopts the
     * service's playlist if it has the same content, or else gives the service this playlist
     * without starting playback, then refreshes the seek bar and the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a LocalBinder whose serviceRef yields the running AudioService, so
            // later queries call the service directly while play, pause and stop still go through
            // intents.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is paused on this playlist starts the blinking of the current time
            // again, as the Paused broadcast may have come while the activity was stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                startBlinking();
            }

            // A non-empty service list with matching content wins over the local one, so both
            // sides share one object and one current index; an empty or missing service list gets
            // the activity's playlist instead.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        // From here on, index changes made by either the service or the list are
                        // seen by both, since they hold the same Playlist object.
                        playlist = serviceList;

                        audioService.startIndex = 0;

                        // prevent auto play
                        audioService.setAutoPlay(false);

                        // The adapter must be pointed at the adopted object, or its rows would
                        // show the replaced list's state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // give service the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // prevent auto play
                    audioService.setAutoPlay(false);
                }

                // A refresh that finished before the service connected starts its first track now.
                if (refreshPending) {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            // Icons are drawn from the stored modes, which may differ from the adopted service
            // list's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same LocalBinder pattern as the audio service connection.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending cache load cannot finish without the service, so it is dropped.
            pendingCacheLoad = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick sets the visibility from blinkOn and then flips it, so ticks alternate
            // visible and invisible; stopBlinking forces the label visible again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time, then posts itself again one second later only while
     * the service reports playing, so the loop ends by itself once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position, and the label falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);  // 1sec
                    }
                }
            }
        }
    };

    /**
     * Builds a sharing line for one track. With a title, any artist, album and year follow in
     * parentheses joined by ", ", and a shareable uri is appended after a space; without a title
     * the uri is used alone. Example: title "A", no artist, album "B", year "2001" gives "A (B,
     * 2001)". A null item or one with neither title nor uri gives an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                trackText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    trackText += " (";

                    if (haveArtist) {
                        trackText += artist;

                        if (haveAlbum) {
                            trackText += (", " + album);
                        }

                        if (haveYear) {
                            trackText += (", " + year);
                        }
                    }
                    else if (haveAlbum) {
                        trackText += album;

                        if (haveYear) {
                            trackText += (", " + year);
                        }
                    }
                    else if (haveYear) {
                        trackText += year;
                    }

                    trackText += ")";
                }

                // The uri is only added here when there is a title; the no-title branch already
                // uses the uri as the whole text.
                if (item.shouldShareUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += item.uri;
                }
            }
            else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        // The assembled text, possibly empty, is formatted into the listening_to string resource.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Sets a track as a system sound once WRITE_EXTERNAL_STORAGE is granted. The request type and
     * index are stored first because the permission result only carries the request code. They are
     * reset when the sound is set directly here, when the user declines the explanation, or by
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an alert dialog with an explanation of why the permission is needed.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request type doubles as the request code, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio167389.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        // Any other button value is treated like a refusal and
                                        // clears the pending request.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the explanation with back or a tap outside also drops
                                // the request.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted

            switch (requestType) {
                // Each request code maps to its RingtoneManager type; an unknown code does nothing
                // but still clears the pending state below.
                case PERM_REQUEST_RINGTONE:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_REQUEST_NOTIFICATION:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_REQUEST_ALARM:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // reset pending params
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist; maxAge goes along as
     * MAX_AGE_MILLISECS. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.action.LOAD", null,
                this, Audio167389_PlaylistManager.class);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a lookup result, which may come from a background callback, and posts the work to
     * the main thread. There it closes the progress dialog, fills the trackInfo fields and shows
     * DIALOG_TRACK_INFO, whose onPrepareDialog copies the fields into the views.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Clearing these at once marks the lookup as finished, so cancelling the progress dialog
        // afterwards finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by reference and stands for no metadata,
                    // which onPrepareDialog passes when the stream lookup is skipped; any other
                    // result adds the stream's song title and listener statistics.
                    if (info != null && info != TrackMetadata.empty()) {
                        String streamTitle = info.getSongTitle();

                        // Example: item title "Radio" and stream title "Song" give "Radio", a
                        // blank line, then "Song".
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; the lines after it give current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (info.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    // Results here never carry artist, album or year, so those sections are hidden
                    // by the empty values.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Every new result opens the dialog scrolled to the top; only a restore after
                    // recreation keeps a saved scroll.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;  // closing the dialog clears this.

                    // The first call builds the dialog in onCreateDialog; every call runs
                    // onPrepareDialog, which fills the views because showingTrackInfo was just
                    // set.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup, so cancel() is not called on a task that has ended.
     */
    void clearPendingState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Ends the loading step: the info dialog that follows opens scrolled to the top.
     */
    void dismissTrackInfoLoading() {
        trackInfoScrollY = 0;
    }

    /**
     * Only SHUFFLE gets the active tint. The SHUFFLE branch keeps whatever drawable is set and
     * changes only the tint, while the other modes also reset the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, retints the
     * icon, stores the mode under PLAYLIST_MODE and shows message when it is not empty. Choosing
     * SHUFFLE reorders the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            // The service's list is shuffled separately only when there is no local playlist or
            // hasSameOrder reports it differs from it. A list shared with the service is then shuffled
            // just once, by the call above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value on the very
                // next call.
                editor.commit();
            }
        }

        // The options-menu path passes null, so no toast is shown for it.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable with
     * the active tint; OFF and any other mode are tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tells the service through setRepeatMode rather than by editing its playlist, then mirrors
     * the mode on the local list, retints the icon and stores it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Shows only one of play and pause when both exist. Pause appears only when playing is true
     * and the service plays this playlist, so playback from another list leaves play visible here.
     * Both buttons are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, url is not empty and the file at the cache path
     * for url exists.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Null counts as not different, so a live stream without a uri skips the network lookup.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the request, then explains the write-settings need. On OK it opens the system
     * settings page for this package; onActivityResult then continues with setSoundWithPermission,
     * which may still ask for storage permission.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradario.musiksholawatoffline"));
                                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the new playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepareComparison();

                // When the service holds a list that is not equal to the activity's, the new list
                // must still match that service list, or nothing is handed over at all. The
                // service's current position is then carried into the new list.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if it points at the item the service
                    // is actually on.
                    int index = serviceList.getCurrentIndex();

                    // Example: the service list says index 3 but its current item is a different
                    // object; the item is then searched in the new list, first as an object, then
                    // by uri.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            // With no current item the index stays -1 and is skipped below.
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's state lets saveListState store the real player state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service has no list yet, so the new list is always handed over
            // in that case.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are skipped.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Works out the active icon color from the argument or, when it is -1, from the toolbar
     * theme's text color, then the inactive color as the theme's secondary text color. Play,
     * pause, previous, next, the title and both time labels get the active color; shuffle and
     * repeat start inactive until updateShuffleIcon or updateRepeatIcon tint them again.
     */
    private void applyThemeColors(int colorActive) {
        // -1 means no color was given: take it from the toolbar theme
        if (colorActive == -1) {
            int activeIconThemeResId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (activeIconThemeResId != 0) {
                activeIconColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, activeIconThemeResId));
            }
        }
        else {
            activeIconColor = colorActive;
        }

        // Starts equal to the active color and stays so when the theme attribute is missing.
        inactiveIconColor = activeIconColor;
        int inactiveIconThemeResId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        if (inactiveIconThemeResId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, inactiveIconThemeResId),
                    activeIconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);

        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        iv = (ImageView) findViewById(R.id.prev);

        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);

        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // inactive icons - shuffle mode and repeat mode
        iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and that a ringtone is not being set on a device without a phone
     * radio; each failure shows a long toast. On success SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // make sure sdcard is mounted, otherwise can't write file
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // get selected item out of playlist
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this one.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks index as current, then, if the adapter has a track there and the service is known,
     * gives the service this playlist and sends the play intent with the index. Without a service
     * only the local index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar look it up again and write the
            // now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                // The play intent is reused for binding, so onServiceConnected later refreshes the
                // seek bar; when already bound it is refreshed right away.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Starts an expansion in the playlist manager. A builder with the stored shuffle and repeat
     * modes is registered as the manager's current playlist, the four track arrays go along by
     * resource id, and SAVE_AFTER_EXPANDING is set. The spinner stays until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio167389_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id string as the builder in onCreate uses for a fixed playlist.
        builder.id = "Audio167389/playlist_640092_417767_167389";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio167389_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio167389_track_files);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio167389_track_titles);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio167389_track_descriptions);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio167389_track_types);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Stores text even when the view is missing, so onSaveInstanceState can keep it.
     */
    private void setStatus(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then scrolls to the
     * row saved by saveListState, 0 by default. A pending refresh then decides whether to start
     * track 0.
     */
    private void setupListAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio167389));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean sameContent = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||: a stopped service always starts track 0, while a
                // paused one does so only when its list has different content.
                if (audioService.isStopped() || audioService.isPaused() && !sameContent) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Returns the stored REPEAT_MODE, OFF by default. The fallback to the playlist, then the
     * service, then OFF is used only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns the stored PLAYLIST_MODE, SEQUENTIAL by default; the fallback chain is used only
     * when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
     * preferences, along with the playlist's player state and current index. setupListAdapter
     * reads listIndex back to restore the scroll.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares by content through matches, not by identity; most updates driven by the service
     * check it so playback of another list does not touch this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE counts as lacking a phone radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item's view for the indeterminate progress layout.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        }
        else {
            // the menu isn't created yet; start when it is
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The label is forced visible because the timer may stop right after an invisible tick.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pending flag is cleared too, so an options menu created afterwards does not start a
     * spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Looks up the seek bar each call. When the service plays this playlist and a track is loaded,
     * it sets max to the duration, shows position and total time and starts progressUpdater if
     * playing; the seek listener and button states are set in the same branch. Otherwise the bar
     * is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setStatus(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // A service on this list with no track loaded shows an empty bar.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act, so progress set by the updater or broadcasts does
                        // not seek.
                        if (fromUser && audioService != null) {
                            // Seeking reaches the service only for this playlist, while the label
                            // follows the thumb in both cases.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Unlike updateSeekBar, it reuses a cached seek bar and does not check the service.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Registers the current playlist with the manager before the SAVE intent starts, so that
     * object is the one saved.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.action.SAVE", null,
                this, Audio167389_PlaylistManager.class);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio167389_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Both icons are drawn from the stored modes, not from any playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * Builds the menu for one row. The item id carries the track index for onContextItemSelected;
     * the info entry needs an item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // context menu for selected track
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MNU_GRP_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasPhoneRadio()) {
                menu.add(MNU_GRP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(MNU_GRP_NOTIF_TONE, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(MNU_GRP_ALARM_TONE, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(MNU_GRP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is
     * pending, it continues through setSoundWithPermission; otherwise the pending request is
     * dropped. Other codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop send intents with the action strings the
     * service supplies. Previous and next steer the service only while it plays this playlist;
     * otherwise they move the local current index and redraw the list. Shuffle and repeat cycle
     * the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the play intent asks for index 0.
                    intent.putExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradario.musiksholawatoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE by the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles the stored mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;

        // The item id is the track index given in onCreateContextMenu, and the group id selects the
        // action.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case MNU_GRP_RINGTONE:
                    if (showRingtoneMenu) {
                        // When writing settings is already allowed, break leaves the switch, so
                        // requestWriteSettingsPermission runs only when that check fails.
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_REQUEST_RINGTONE, itemId);
                            break;
                        }

                        requestWriteSettingsPermission(PERM_REQUEST_RINGTONE, itemId);
                    }
                    break;
                case MNU_GRP_NOTIF_TONE:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_REQUEST_NOTIFICATION, itemId);
                            break;
                        }

                        requestWriteSettingsPermission(PERM_REQUEST_NOTIFICATION, itemId);
                    }
                    break;
                case MNU_GRP_ALARM_TONE:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERM_REQUEST_ALARM, itemId);
                            break;
                        }

                        requestWriteSettingsPermission(PERM_REQUEST_ALARM, itemId);
                    }
                    break;
                case MNU_GRP_SHARE:
                    if (showShareMenu) {
                        Intent intent;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // An empty track text falls back to the app name in the
                                // listening_to string.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppPrefs.getAppName(this, themeColor))
                                        : text;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MNU_GRP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Set before showDialog because onPrepareDialog reads it to choose and
                            // start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:  // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent starts AudioCacheService with the uri and AUTOPLAY
                            // set to true.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                                break;
                            }

                            Intent intent = new Intent("com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradario.musiksholawatoffline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:  // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same as above, with AUTOPLAY false and false as the last
                            // startDownload argument.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradario.musiksholawatoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                case 16:  // pause
                    // Pauses only when the service plays this list and the chosen row is its
                    // current track.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:  // stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:  // back to the start of the track
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        // When the row is the track in play, the service seeks to 0 and its cached
                        // progress is reset; otherwise only the cached progress is reset, which
                        // needs the cache service. The list is redrawn only if one of these
                        // happened.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:  // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // carries the uri.
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                                break;
                            }

                            Intent intent = new Intent("com.dradario.musiksholawatoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass and skip the handled flag below.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            // An item id of -1 carries no track index, so the superclass handles it.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores dialog, status
     * and menu state. It then obtains the playlist: an expandable one is loaded through the
     * manager, a fixed one is built here from resources. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio167389_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated view with the id from its own layout.
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppPrefs.getThemeColor(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // A showing info dialog or a pending lookup both count as restoring track info; either
            // one makes the load below pass a max age of 0.
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatus(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Cleared on every creation, so a refresh never carries over from a destroyed instance.
        refreshPending = false;

        // While the manager is idle, the expandable check decides between loading and building.
        // The max age is one day (86400000 ms), or 0 when track info is being restored.
        if (!Audio167389_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio167389_track_types,
                    R.array.Audio167389_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built here from the four track arrays, so the list appears
                // without waiting for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio167389/playlist_640092_417767_167389";
                Playlist.PlaylistBuilder filledBuilder = builder.withResources(this, R.array.Audio167389_track_files,
                        R.array.Audio167389_track_titles,
                        R.array.Audio167389_track_descriptions,
                        R.array.Audio167389_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                setupListAdapter();
            }
        }
        else {
            // The manager is still loading or expanding. Without saved state the expandable flag is
            // worked out again, and it also decides whether the refresh action is offered.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio167389_track_types,
                        R.array.Audio167389_track_files);
            }

            // A running expansion shows its spinner again after recreation.
            if (Audio167389_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(3);  // music stream

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Theme-based colors apply until onToolbarSwatchReady passes a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once; the framework keeps it and runs onPrepareDialog before each
     * showing. The info dialog keeps trackInfoView for later filling, and both its OK and cancel
     * clear showingTrackInfo. Cancelling the progress dialog stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // After a result trackInfoTask is already null, so a late cancel does
                            // nothing; removeDialog makes the next showing build a fresh progress
                            // dialog.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as an action with its icon or removes it. The refresh item stays only when
     * needRefreshAction is set, and a refresh started before the menu existed starts its spinner
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself was released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu; items not handled here, and the shuffle items, also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share:
                {
                    String text = "";

                    // Prefers the service's now-playing text when a track is loaded, skipping the
                    // no-track placeholder, and appends the uri when the item allows sharing it.
                    if (audioService != null && audioService.isTrackLoaded()) {
                        String nowPlaying = audioService.getNowPlayingText();

                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null && currentItem.shouldShareUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }

                            text = text + currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a loaded track, the playlist's current item is described
                        // instead.
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppPrefs.getAppName(this, themeColor))
                            : text;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            // handled stays false so the superclass also receives the shuffle items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are saved on every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while the info dialog is meant to be showing.
            if (showingTrackInfo) {
                loadTrackInfoIntoTrackInfoDialog();
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The pending item is set before showDialog and survives rotation through
            // onSaveInstanceState. This step starts the matching info task, and its callback
            // shows the result.
            final AudioItem item = this.pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream url equal to lastBadHtml shows the dialog with an empty result,
                    // without starting a network task.
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackItem = item;

                        StreamMetadataTask task = new StreamMetadataTask(new TrackMetadataLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    this.pendingTrackItem = item;

                    DialogCallback listener = new TrackInfoDialogCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch then shows the item's own info.
                            task.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            this.pendingTrackItem = null;

                            if (handler != null) {
                                // The item's own info is shown from a posted runnable, so it runs
                                // after the current dialog preparation has finished.
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Files that are neither assets nor live streams are looked up by their
                        // uri.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // There is no item to look up, for example after a restore without one, so the
                // progress dialog is closed and the user is told.
                handler.post(new UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void loadTrackInfoIntoTrackInfoDialog() {
        if (trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title shows the no-title text instead of hiding the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section has a heading, a divider and a text; all three are shown
                // together when the text is non-empty and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * mode ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;

                switch (repeatMode) {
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

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the stored sound request with pendingTrackIndex, since the result carries only the
     * request code. A denial or an empty result array does nothing, and the pending state is
     * cleared for every code, unknown ones included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERM_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from a stop, an expandable playlist is refreshed by the manager's stored status:
     * EXPANDED expands again, SAVED reloads with a one-day max age, and any other status leaves it
     * as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio167389_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being handed over for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending lookup item, the info texts, dialog scroll, menu
     * flags and status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the info dialog shows; otherwise no
        // TrackInfoScrollY key is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the service with a START intent unless a bind is done or
     * pending, registers the three receivers once each, then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.dradario.musiksholawatoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dradario.musiksholawatoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice; onStop unregisters each one
        // and nulls it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradario.musiksholawatoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradario.musiksholawatoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradario.musiksholawatoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, stops blinking, unregisters the receivers, forgets cached views and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio167389_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when bound or still binding; both flags are reset so the next onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            // Unbinding while bound or still binding; both flags are reset so the next onStart
            // binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopBlinking();

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are dropped so later updates look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls bar as it is; the icon color is applied in every
     * case, and -1 there makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dradario.musiksholawatoffline.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current playlist,
     * apply the stored modes, sync it to the service and refresh the list; NOT_LOADED starts an
     * expansion; an ERROR with status ERROR_EXPANDING hides the spinner; SAVED does nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean assignToService = true;
            String action = intent.getAction();

            if ("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list only if
                // it is known and holds either no list or one matching the old local playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    assignToService = false;
                }

                // Read before the switch so the stored modes override whatever the loaded list
                // carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio167389_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupListAdapter();
                    updateModeIcons();
                    // The loaded list is saved right back through the manager.
                    savePlaylist();

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist starts the time label blinking again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so the playlist is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio167389_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupListAdapter();
                    updateModeIcons();

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            }
            else if (!"com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dradario.musiksholawatoffline.Audio167389.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Acts on service broadcasts only while the service plays this playlist, so playback of
     * another list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dradario.musiksholawatoffline.extra.STATE");

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause at once and resets the time to 0:00 before the
                        // track starts.
                        case Preparing:
                            if (audioService != null) {
                                setStatus(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // On stop the seek bar and time reset; any status other than the no-track
                        // text is cleared.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setStatus("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the position and blinks the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their state shows the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.dradario.musiksholawatoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.dradario.musiksholawatoffline.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string; a non-empty text is blanked while
                    // the service is stopped, unless the status already reads no-track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }

                    setStatus(text);
                }
                else if (!"com.dradario.musiksholawatoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dradario.musiksholawatoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dradario.musiksholawatoffline.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setStatus(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;

            if (playlist != null && cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isNetworkAvailable();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is AudioItem.empty()
                    // rather than the service's item.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // Example: a downloaded entry is reset when storage is
                                // unavailable, even if its file still exists.
                                if (cacheItem.downloaded && !(storageAvailable && isCachedFileAvailable(url))) {
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Downloads start only for queued items that can be downloaded and
                                // are not live streams, and only when a network is available.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state is written on each run while it plays or is
                            // paused, and counted as a change every time.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the downloaded marks are checked.
                    int count = playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.contains(url) && cacheService.getItem(url).downloaded
                                    && !(storageAvailable && isCachedFileAvailable(url))) {
                                cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only for a run that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

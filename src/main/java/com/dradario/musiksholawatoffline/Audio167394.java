/*
 * Runs a track-list screen that plays audio through a bound AudioService and shows play, pause,
 * previous and next buttons, shuffle and repeat indicators, a seek bar and a per-track context
 * menu. onStart binds the service and registers three receivers, and onStop undoes both. Playback
 * commands go out as intents through startService, and the service's broadcasts come back through
 * AudioServiceReceiver to update the title, seek bar and buttons. The playlist is either built
 * from resource arrays or loaded and expanded by Audio167394_PlaylistManager, which returns it
 * through its static current playlist and a broadcast that PlaylistManagerReceiver handles.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both the activity's list
 * and the service's list. Track info goes through progress dialog 3, then a background metadata
 * task, then info dialog 2.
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
 * The activity is its own click listener for the control buttons. refreshList also passes it to
 * PlaylistAdapter three times: as the context, the row-click listener and the context-menu
 * listener.
 */
public class Audio167394
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.AudioListItemClickListener,
               PlaylistAdapter.AudioListContextMenuListener {

    // <editor-fold desc="Member Variables">

    private static boolean firstRun = true;

    /**
     * Static, so every instance shares one checker. isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * hasNewHtml compares a stream uri against this value, and a match skips the network fetch for
     * that stream's metadata. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is kept across
     * onStop, so code running after an unbind can still reach the last service; that is why most
     * uses null-check it rather than checking serviceBound.
     */
    private AudioService audioService;

    /**
     * Set by cacheServiceConnection. When it is null, the download and delete context actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    /**
     * Registered in onStart only while null, then unregistered and nulled in onStop, so at most
     * one registration exists per start/stop cycle. The same pattern applies to the next two
     * receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created in onCreate. Its adapter is a PlaylistAdapter built in refreshList, and several
     * handlers cast it back to that type.
     */
    protected RecyclerView recyclerView;

    /**
     * Used to restore the first visible row in refreshList and to record it in
     * savePlaylistPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * The activity's list. It may become the very object the service holds, through
     * onServiceConnected, or stay a separate copy, so many checks use matches rather than
     * identity.
     */
    private Playlist playlist;

    private CacheLoadTask pendingCacheService;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding. It decides
     * whether onCreate loads the saved JSON, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * When true, refreshList or onServiceConnected starts track 0 and clears the flag. onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Created lazily and reused by showToast, so quick toggles replace the text of one toast
     * object instead of creating new ones.
     */
    private Toast toast = null;

    /**
     * Becomes true in onServiceConnected and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set before each bindService call. onStop unbinds when either flag is set, because a binding
     * that was requested but has not connected yet still has to be released.
     */
    private boolean serviceBindRequested = false;

    private boolean cacheServiceBound;

    /**
     * These flags gate both which items onCreateContextMenu adds and whether onContextItemSelected
     * acts on the matching group.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned as an action or removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * Null before onCreateOptionsMenu runs and when the refresh item was removed, so the spinner
     * methods check it before use.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * later. It is saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinnerPending;

    /**
     * Set true when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Nulled after a track starts and in onStop, so the view is looked up again. updateSeekBar
     * treats null as a sign that the title should be refreshed from the service.
     */
    private TextView trackTitleView;

    /**
     * Inflated once per creation of dialog 2. loadTrackInfoIntoTrackInfoDialog and
     * onSaveInstanceState read views from it.
     */
    private View trackInfoView;

    /**
     * True while the info dialog is open and cleared by its OK button or by cancelling it. After
     * recreation it makes onPrepareDialog refill the views, and it makes onCreate load the
     * playlist with no cache age.
     */
    boolean showingTrackInfo;

    /**
     * These strings hold the info dialog's contents. showTrackInfo and the fetch callbacks fill
     * them, and they are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it from the live view, and a
     * posted scrollTo applies it after layout.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. Context group 6 sets it before showDialog(3),
     * startTrackInfoFetch reads it, and it is saved as a Parcelable so a rotation during the fetch
     * can restart it.
     */
    AudioItem gettingTrackInfo;

    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity. Fetch results
     * are posted through it before they touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;

    /**
     * Default tint until applyToolbarColors replaces it from the theme or the toolbar swatch.
     */
    private int toolbarIconColor = 0xDFFFFFFF;

    private int secondaryIconColor = 0xDFFFFFFF;

    /**
     * -1 means not loaded yet; onCreate then reads it from AppPrefs. It is also passed to
     * AppPrefs.getAppName for the share fallback text.
     */
    int themeColor = -1;

    /**
     * Codes 1, 2 and 3 mean ringtone, notification and alarm; -1 means nothing is pending. The
     * code and pendingPosition survive the permission dialogs and the system settings screen so
     * the request can finish afterwards.
     */
    private int pendingRequestCode = -1;

    private int pendingPosition = -1;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The runnable flips the current-time label between visible and invisible on each tick. The
     * Paused state starts it, and Preparing, Playing, Stopped and onStop stop it and force the
     * label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily, so a tick can arrive before it exists.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Flipping after applying makes ticks alternate: a tick with blinkVisible true
                // shows the label and the next one hides it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // </editor-fold>

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the share text as title, then "(artist, album, year)" with the empty parts left
        // out, then the uri when the item asks for it, all wrapped in listening_to. For example,
        // title "Song" with only album "Live" set gives "Song (Live)".
        String trackText = "";
        // A null item leaves the text empty, but it still goes through listening_to.
        if (audioItem != null) {
            trackText = audioItem.title;
            if (trackText != null && trackText.length() > 0) {
                String sArtist = audioItem.artist;
                String sAlbum = audioItem.album;
                String sYear = audioItem.year;

                boolean hasArtist = sArtist != null && sArtist.length() > 0;
                boolean hasAlbum = sAlbum != null && sAlbum.length() > 0;
                boolean hasYear = sYear != null && sYear.length() > 0;

                // The parentheses appear only when at least one of the three fields is present.
                // The chain keeps artist, album, year order with ", " between the parts present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += sArtist;
                        if (hasAlbum)
                            trackText += ", " + sAlbum;
                        if (hasYear)
                            trackText += ", " + sYear;
                    }
                    else if (hasAlbum) {
                        trackText += sAlbum;
                        if (hasYear)
                            trackText += ", " + sYear;
                    }
                    else if (hasYear) {
                        trackText += sYear;
                    }
                    trackText += ")";
                }

                // The uri is appended after a space only when shouldShareUri is true.
                if (audioItem.shouldShareUri()) {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += audioItem.uri;
                }
            }
            else {
                // Without a title the uri stands in for it; with neither, the text is empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    trackText = audioItem.uri;
                else
                    trackText = "";
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    private void setAsWithPermission(int reqCode, int position) {

        // Stored first so the dialog listeners, onRequestPermissionsResult and onActivityResult
        // can complete the request later.
        pendingRequestCode = reqCode;
        pendingPosition = position;

        // Setting a sound is gated on WRITE_EXTERNAL_STORAGE. A caller that has already been
        // through requestWriteSettingsPermission can still end up here asking for storage access.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog explains the request.
            // Its OK button then asks again, using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio167394.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            // Cancel, any other button, and the cancel listener below clear the
                            // pending state, so a late result cannot act on a stale position.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                this.showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // Direct request. The answer arrives in onRequestPermissionsResult with the same
                // code, which maps it to a sound type.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    reqCode);
            }
        }
        else {
            // Permission is already held: codes 1, 2 and 3 map to ringtone, notification and
            // alarm, other codes do nothing, and the pending state is cleared either way.
            switch (reqCode) {

                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio167394_PlaylistManager to load the saved playlist file. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long cacheAge) {
        Intent playlistMgr = new Intent(
            "com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.action.LOAD",
            null,
            this,
            Audio167394_PlaylistManager.class);
        playlistMgr.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", "Audio167394_playlist.json");
        // The callers pass 0 or 86400000, which is 24 × 60 × 60 × 1000 milliseconds, one day.
        playlistMgr.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
        startService(playlistMgr);
    }

    void showTrackInfo(final AudioItem trackItem, final TrackMetadata tmData) {
        // Cleared first so that cancelling a later progress dialog does not cancel a task that has
        // already delivered its result.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            // Dialog work is posted to the handler, which runs it on the thread that created the
            // activity, whichever thread delivered the metadata.
            handler.post(new Runnable() {
                public void run() {
                    // Removes progress dialog 3 so the next request builds a fresh one and starts
                    // a new fetch.
                    removeDialog(3);

                    String lineSeparator = java.lang.System.getProperty("line.separator");
                    // This is a reference comparison: metadata counts as absent only when it is
                    // null or is the object TrackMetadata.empty() returns.
                    if (tmData != null && tmData != TrackMetadata.empty()) {
                        // A stream song title goes below the item title after a blank line.
                        if (tmData.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title
                                + lineSeparator
                                + lineSeparator
                                + tmData.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }

                        // A nonzero status reads as online. Listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        trackInfoShoutcast = (tmData.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, tmData.currentListeners, tmData.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, tmData.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, tmData.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, tmData.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Blank strings hide the artist, album and year sections in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog(2) so onPrepareDialog sees it and copies these fields
                    // into the views.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });

        }
    }

    /**
     * Forgets the finished fetch and its item, so cancel() is not called on a finished task.
     */
    void clearPendingState() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Takes the progress dialog 3 away. The info dialog shown next starts at the top.
     */
    void dismissTrackInfoLoading() {
        removeDialog(3);
        trackInfoScrollY = 0;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgValue) {
        // The activity's playlist and the service's playlist may be different
        // objects, so the change must be made to both.

        if (playlist != null)
        {
            // The activity's list takes the mode, and it is reshuffled each time SHUFFLE is
            // chosen.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcList = null;
        if (audioService != null)
            svcList = audioService.getPlaylist();

        if (svcList != null)
        {
            svcList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when hasSameOrder says its order differs
                // from the activity list, so the two lists keep one common order.
                boolean newShuffle = true;
                if (playlist != null)
                    newShuffle = !svcList.hasSameOrder(playlist);
                if (newShuffle)
                    svcList.shuffle();
            }
        }

        // Updates the indicator before persisting, so the icon changes even if the preference
        // write fails.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.dradario.musiksholawatoffline.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back
                // with valueOf. commit writes the change synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The menu callers pass null and get no toast; the indicator button passes a message.
        if (msgValue != null && msgValue.length() > 0) {
            showToast(msgValue);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            // SHUFFLE keeps the current drawable and uses the main icon tint. Other modes reset
            // the drawable and use the dimmer secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon, and
            // ALL_TRACKS the plain icon in the main tint.
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgValue) {
        // Both the service and the activity list get the mode, because the two may be separate
        // objects.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.dradario.musiksholawatoffline.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE and read back by getRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msgValue != null && msgValue.length() > 0) {
            showToast(msgValue);
        }
    }

    private void showConfirmDialog(String msgValue,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so each listener switches on the button constant it
        // receives.
        new AlertDialog.Builder(this)
            .setMessage(msgValue)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and its list matches this
        // screen's. For example, while another screen's list plays, this screen keeps the play
        // button.
        boolean isMine = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isMine)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isMine)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean hasNewHtml(String url) {
        // A null uri, or the uri recorded in lastBadHtml, makes startTrackInfoFetch show empty
        // metadata without starting a fetch.
        if ( url == null || url.equals(lastBadHtml) )
            return false;

        return true;
    }

    private void requestWriteSettingsPermission(int reqCode, int position) {

        // Stored before the dialog so onActivityResult can resume the same request.
        pendingRequestCode = reqCode;
        pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Opens the system screen for this package's write-settings permission.
                        // The result returns with code 50 and is handled in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dradario.musiksholawatoffline"));
                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        this.showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the track it is playing.
     * With no service or a null list, nothing happens. If the service list neither equals the
     * activity's current list nor is the same playlist, the method returns without touching the
     * service. In every other case the new list replaces the service list and startIndex is
     * reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Called before the isEqualTo and matches comparisons below.
                Playlist.prepareComparison();

                // When the service still holds the activity's old list, the index the new list
                // already carries is kept.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist))
                        return;

                    // Find the track the service is actually playing in the new playlist.
                    int oldPosition = serviceList.getCurrentIndex();
                    // The saved index is trusted only if it still points at the item the service
                    // reports as current. Otherwise the item is looked up in the new list, first
                    // by item and then by uri.
                    if (oldPosition == -1 || !AudioItem.areSame(serviceList.getItem(oldPosition), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            oldPosition = newPlaylist.indexOf(serviceItem);
                            if (oldPosition == -1)
                                oldPosition = newPlaylist.indexOf(serviceItem.uri);
                        }
                        else
                            oldPosition = -1;
                    }

                    // A position that is not found, -1, leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(oldPosition))
                        newPlaylist.setCurrentIndex(oldPosition);
                }

                // Copies the service's playback state so the rows draw the right state for the
                // current track.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String msgValue) {
        // Null and empty messages are ignored.
        if (msgValue == null || msgValue.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(msgValue);
            toast.show();
        }
    }

    private void applyToolbarColors(int textColor) {
        // -1 means the caller has no text color, so the icon color comes from the toolbar theme.
        // If the theme has no toolbar_theme attribute, the previous color stays.
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            toolbarIconColor = textColor;

        // The secondary color starts as the icon color and is replaced by the theme's secondary
        // text color when a toolbar theme exists. The icon color is passed in as well.
        secondaryIconColor = toolbarIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarIconColor);

        ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null)
            imagePlay.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause != null)
            imagePause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(toolbarIconColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(toolbarIconColor);

        ImageView imagePrev = (ImageView) findViewById(R.id.prev);
        if (imagePrev != null)
            imagePrev.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView imageNext = (ImageView) findViewById(R.id.next);
        if (imageNext != null)
            imageNext.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat icons get the dimmer color here; updateShuffleIndicator and
        // updateRepeatIndicator later set the tint that matches the mode.
        ImageView imageShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null)
            imageShuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

        ImageView imageRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageRepeat != null)
            imageRepeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(toolbarIconColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and telephony for the ringtone type. The first failed check shows a long toast and stops.
     */
    private void setAsRingtone(int position, int soundType){
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                Audio167394.this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSetAsLabel(soundType)),
                Toast.LENGTH_LONG
            ).show();
        }
        else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Live streams have no finite file to install as a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                            Audio167394.this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSetAsLabel(soundType)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                Audio167394.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                        else {
                            // The item, the playlist folder and the sound type go to
                            // SetRingtoneService, which reports back through the RINGTONE_SET or
                            // ERROR broadcast.
                            Intent setRingtoneIntent = new Intent(Audio167394.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                        Audio167394.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                    Audio167394.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    private void setTotalTime(String value) {
        // The view is looked up on first use and kept.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * Points the list at the position, hands the list to the service, and starts playback of that
     * index through a play intent.
     */
    private void playTrackAt(int position) {

        // Set the playlist position even if the track isn't played.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter, so a position the adapter cannot resolve starts
        // nothing, even though the list index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(position);

        if (audioItem != null && audioService != null) {
            // The service gets this screen's list before the intent, so TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);

            // Don't preserve seek position if we play a track.
            audioService.startIndex = 0;
            // Turns auto-play off and sends the play command as an explicit intent with the track
            // index.
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());

            playIntent.putExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Make sure the title view gets reloaded now that a track's playing.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected then refreshes the seek bar. Otherwise the bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String value) {
        // The view is looked up on first use and kept.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private String getSetAsLabel(int soundType) {
        String setAsLabel;
        // Maps the RingtoneManager type to the label used in error toasts. Any other type throws
        // IllegalArgumentException, but the callers here pass one of the three constants.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                setAsLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                setAsLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                setAsLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return setAsLabel;
    }

    private void expandPlaylist() {

        Intent playlistMgr = new Intent(
            "com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio167394_PlaylistManager.class);

        // An empty playlist shell carrying this screen's id, modes and owner class is handed to
        // the manager through its static slot before the EXPAND intent is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio167394/playlist_640092_417767_167394";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio167394_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager builds tracks from these resource arrays and saves to the same JSON file
        // that loadPlaylist reads.
        playlistMgr.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167394_track_files);
        playlistMgr.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167394_track_titles);
        playlistMgr.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167394_track_descriptions);
        playlistMgr.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167394_track_types);

        playlistMgr.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", "Audio167394_playlist.json");
        playlistMgr.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistMgr);

        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshSpinner();
    }

    private void setTrackTitle(String value) {
        // The text is stored before the view lookup so it survives in statusText and in the saved
        // state even when the view is not there yet.
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call builds the adapter with this activity as context and as both
            // listeners; later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                int resId = R.layout.audio_list_row_audio167394;
                PlaylistAdapter audioListAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    resId);

                recyclerView.setAdapter(audioListAdapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restores the row saved by savePlaylistPosition, or row 0 on a first run.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different list. A paused track of this list is left alone.
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean alreadyPlaying = playlist.matches(serviceList);
                if (audioService.isStopped())
                    playTrackAt(0);
                else if (audioService.isPaused() && !alreadyPlaying)
                    playTrackAt(0);
                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Stored names are read back with valueOf, which throws IllegalArgumentException for a
        // name the enum does not have. OFF is the default when nothing is stored.
        SharedPreferences settings = getSharedPreferences("com.dradario.musiksholawatoffline.AudioActivity", MODE_PRIVATE);
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
        SharedPreferences settings = getSharedPreferences("com.dradario.musiksholawatoffline.AudioActivity", MODE_PRIVATE);
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaylistPosition() {

        if (layoutManager != null) {
            // Uses the first fully visible row and stores 0 when none is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are stored only when a playlist exists; the
                    // row index is stored either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // Several controls check this so they do not drive or display a track from another
        // screen's playlist that the shared service is playing.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API level 23 there is no write-settings grant to check, so the result stays true.
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    private boolean hasTelephony() {
        // Counts as true unless a TelephonyManager reports PHONE_TYPE_NONE, so a device without
        // that service still gets ringtone options.
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }

        return hasTelephony;
    }

    private void showRefreshSpinner() {
        // Before the menu exists the request is only remembered; onCreateOptionsMenu replays it
        // once refreshMenuItem is set.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinnerPending = false;
        }
        else
            refreshSpinnerPending = true;
    }

    private void hideRefreshSpinner() {
        // The refresh menu item may not exist yet.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        // The pending flag is cleared even without a menu item, so a later menu creation does not
        // show the spinner.
        refreshSpinnerPending = false;
    }

    private void updateSeekBar() {
        // Looked up on every call and nulled in onStop, so the bar belongs to the current layout.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Check that this playlist is the one playing, since the service
            // may be playing another activity's playlist.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // With a track loaded, the bar's maximum is the duration, and progress, the
                // current time and the total time are read from the service. A position or
                // duration of -1 shows "0:00".
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    // Starts the one-second progressUpdater loop only while playing; the loop
                    // keeps posting itself until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

                        // Only user drags seek, and only while this list is playing; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Refreshes play and pause from the service state once the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    private void savePlaylist() {
        Intent playlistMgr = new Intent(
            "com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.action.SAVE",
            null,
            this,
            Audio167394_PlaylistManager.class);

        playlistMgr.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", "Audio167394_playlist.json");

        // The manager reads the list from its static slot, so it must be set before the SAVE
        // intent is started.
        Audio167394_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistMgr);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // The group id chooses the action and the item id carries the track position;
        // onContextItemSelected reads both back. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the item exists. The sound and share
                // items are added either way.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone item also needs telephony, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // <editor-fold desc="Virtual and Override Methods">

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
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // </editor-fold>

    // <editor-fold desc="Activity Overrides">

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Code 50 is the write-settings screen. If the grant now exists and a request is
            // pending, setAsWithPermission resumes it, which may still ask for storage access;
            // otherwise the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1)
                        setAsWithPermission(pendingRequestCode, pendingPosition);
                }
                else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this list to the service and plays its current index, or 0 without a
            // list, with PLAYER_TYPE 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    // Don't preserve seek position if we play a track.
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                    int position = 0;
                    if (playlist != null)
                        position = playlist.getCurrentIndex();
                    playIntent.putExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.dradario.musiksholawatoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // With this list playing, previous goes to the service. Otherwise only the list's
                // cursor moves and the rows are redrawn, with no playback.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(
                            Audio167394.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: next goes to the service or just advances the cursor
                // with a MANUAL reason.
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(
                            Audio167394.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, with the toast confirming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id holds the track position; -1 means the item isn't one of ours.
        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {

                case 1: {
                    // Groups 1 to 3 check the write-settings grant first; without it the settings
                    // screen is requested and the codes 1 to 3 carry over.
                    if (ringtoneMenuEnabled) {

                        if (canWriteSettings())
                            setAsWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }

                    handled = true;
                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {

                        if (canWriteSettings())
                            setAsWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }

                    handled = true;
                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {

                        if (canWriteSettings())
                            setAsWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }

                    handled = true;
                    break;
                }

                case 4: {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Shares the same "listening to" text that buildNowPlayingText
                                // builds for the options-menu share, with the app name as the
                                // fallback.
                                String trackText = buildNowPlayingText(audioItem);
                                if (trackText.length() == 0)
                                    trackText = getString(R.string.listening_to, AppPrefs.getAppName(this, themeColor));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    trackText);
                            }
                            else {
                                Toast.makeText(
                                    Audio167394.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                Audio167394.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    handled = true;
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Records the item and shows progress dialog 3; onPrepareDialog then
                            // starts the fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Groups 11 and 12 download a downloadable, non-stream item; 11 passes
                        // auto-play true and 12 false, either to the bound cache service or in a
                        // DOWNLOAD intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                downloadIntent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dradario.musiksholawatoffline.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                downloadIntent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dradario.musiksholawatoffline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;
                }

                // Groups 14 and 15 both start the track at the position.
                case 14: {
                    playTrackAt(position);
                    handled = true;
                    break;
                }

                case 15: {
                    playTrackAt(position);
                    handled = true;
                    break;
                }

                case 16: {
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        // Pause and stop (16 and 17) act only when the position is the current
                        // track of the list the service is playing.
                        if (playlist.matches(serviceList) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    handled = true;
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.matches(serviceList) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                            startService(stopIntent);
                        }
                    }

                    handled = true;
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean sameList = false;
                        Playlist serviceList = audioService.getPlaylist();
                        // Restart: for the current track of the playing list it seeks to 0 and
                        // clears the cached progress. For other rows only the cached progress is
                        // reset, and only when the cache service is bound.
                        if (playlist.matches(serviceList) && playlist.isCurrentIndex(position))
                            sameList = true;

                        if (sameList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes the cached file through the bound service, or with a
                                // DELETE intent when it is not bound.
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else {
                                Intent removeFileIntent = new Intent(
                                    "com.dradario.musiksholawatoffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                removeFileIntent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
                                startService(removeFileIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }

            }
        }

        // Unknown groups and an item id of -1 fall through to the base class.
        if (!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio167394_activity_title);

        // Inflate the music controls into their stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file,
            // which onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(-1);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here but looked up again later if cleared.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not change with the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppPrefs.getThemeColor(this);

        boolean needProgress = false;

        // Restores dialog and refresh state. needProgress is true when a fetch or the info dialog
        // was in progress at save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            needProgress = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No automatic play on creation.
        pendingRefresh = false;

        // When the manager is not already loading or expanding, an expandable list is loaded from
        // the saved file; otherwise the list is built straight from the resource arrays.
        if (!Audio167394_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio167394_track_types, R.array.Audio167394_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxCacheAgeMillis = 0;
                // While dialog state is being restored the cache age is 0; otherwise one day,
                // 86400000 milliseconds.
                if (!showingTrackInfo && !needProgress)
                    maxCacheAgeMillis = 86400000L;
                loadPlaylist(maxCacheAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio167394/playlist_640092_417767_167394";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio167394_track_files, R.array.Audio167394_track_titles, R.array.Audio167394_track_descriptions, R.array.Audio167394_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // The manager is busy: on a fresh start the flags are computed here, because no saved
            // state supplies them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio167394_track_types, R.array.Audio167394_track_files);
            }
            // The playlist manager is already expanding the playlist.
            if (Audio167394_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Lets the volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the icon colors from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 shows track info in the inflated layout; OK or cancel clears
            // showingTrackInfo so a recreated activity does not reopen it.
            case 2: {

                LayoutInflater li = LayoutInflater.from(this);

                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder = builder.setTitle(R.string.audio_context_menu_track_info);
                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {

                // Dialog 3 is the indeterminate "getting track info" spinner.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task, forgets the item, and removes the
                        // dialog so the next showDialog(3) builds it again and starts a fresh
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon, or removed.
        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a spinner request made before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending)
                showRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a running fetch so its result does not arrive for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // The row position is saved before expanding so refreshList can scroll back to it.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share: {
                String trackText = "";

                // Prefers the service's now-playing text, unless it is empty or the no_track
                // string, with the item uri added when the item allows it. Without a loaded track
                // it uses the list's current item, and the app name is the last fallback.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                        trackText = getString(R.string.listening_to, serviceTitle);

                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null && serviceTrack.shouldShareUri()) {
                        if (trackText.length() > 0)
                            trackText += " ";
                        trackText += serviceTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackText = buildNowPlayingText(playlist.getCurrentItem());

                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, AppPrefs.getAppName(this, themeColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    trackText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat choices count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the row position and player state on every pause.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Dialog 2 is refilled from the fields only while showingTrackInfo is set.
            if (showingTrackInfo) {
                loadTrackInfoIntoTrackInfoDialog();
            }
        }

        else if (id == 3) {
            // Each preparation of dialog 3 starts a fetch. The dialog is removed when the fetch
            // ends, so the next show prepares it again.
            startTrackInfoFetch();
        }
    }

    /**
     * Copies the track-info fields into the info dialog's views. Before the dialog has been
     * created there are no views, and nothing happens.
     */
    void loadTrackInfoIntoTrackInfoDialog() {
                // The title falls back to track_has_no_title. The artist, album, year, stream and
                // description sections show heading, divider and text only when their text is
                // non-empty.
                if (trackInfoView != null) {
                    View v;
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; before layout the
                                // view has no content height to scroll into.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                }
    }

    /**
     * Starts the metadata fetch for gettingTrackInfo. The tasks get this screen's helper
     * callbacks.
     */
    private void startTrackInfoFetch() {
            if (gettingTrackInfo != null) {

                final AudioItem trackItem = gettingTrackInfo;
                // Live streams use StreamMetadataTask on the uri, unless hasNewHtml refuses the
                // uri, in which case empty metadata is shown at once.
                if (trackItem.type.isLiveStream()) {
                    if (hasNewHtml(trackItem.uri)) {
                        gettingTrackInfo = trackItem;
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(new Audio167394TrackMetadataCallback(this, trackItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(trackItem.uri);
                    }
                    else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = trackItem;
                    DialogCallback callback = new Audio167394TrackInfoDialogCallback(this, trackItem);

                    // Assets are read through a file descriptor from the asset manager; other
                    // items use FileMetadataTask on the uri.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String audioPath = trackItem.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are relative to playlist.folder when one is set.
                            // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder))
                                audioPath = audioFolder + "/" + audioPath;
                            // openFd throws IOException when the path cannot be opened as an
                            // asset, for example when it does not exist.
                            assetMetadataTask.execute(getAssets().openFd(audioPath));
                        }
                        catch (IOException ioException) {
                            // On failure the task and item are dropped and a runnable for this
                            // item is posted to the handler.
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio167394ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(trackItem.uri);
                    }
                }
            }
            else {
                // With no item to fetch, for example a progress dialog restored without
                // gettingTrackInfo, the dialog is removed and a toast tells so.
                if (handler != null) {
                    handler.post(new Audio167394UnableToGetTrackInfoRunnable(this));
                }
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu item that matches the stored shuffle mode and then the stored repeat
        // mode, so the radio state follows the preferences.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu sub = shuffleMode.getSubMenu();
            if (sub != null) {
                MenuItem item;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    item = sub.findItem(R.id.shuffle_mode_off);
                else
                    item = sub.findItem(R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu sub = repeatMode.getSubMenu();
            if (sub != null) {
                MenuItem item;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        item = sub.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = sub.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = sub.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null)
                    item.setChecked(true);
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // Codes 1 to 3 set the matching sound type for pendingPosition when the first result
            // is granted; a denial just falls through.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed. EXPANDED expands again from the resources, SAVED
        // reloads the file with a one-day cache age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio167394_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxCacheAge = 86400000L;

                loadPlaylist(maxCacheAge);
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every second while the service plays. It stops when playback
            // stops, the seek bar is cleared or the service reference is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained before delegating; onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so onCreate can restore the item and the restored dialog 3
        // fetches again.
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the previously stored value, if any, is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read in case it changed while stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if not already bound or requested. The START action and PLAYER_TYPE 0 go in
        // the bind intent, and onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent(
                    "com.dradario.musiksholawatoffline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("com.dradario.musiksholawatoffline.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts are filtered to state, text, position, track and error actions in
            // the default category.
            IntentFilter filter = new IntentFilter("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradario.musiksholawatoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradario.musiksholawatoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dradario.musiksholawatoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            // Playlist manager results for this screen's actions.
            IntentFilter filter = new IntentFilter("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Updates the bar from any service reference still held.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio167394_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds whether the connection completed or was only requested, then clears both flags
        // so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Stops blinking and leaves the time visible.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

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

        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {

        // -1 means no swatch color, so the control bar keeps its background; the text color is
        // applied either way.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // </editor-fold>

    // <editor-fold desc="Runnable and Callback Classes">

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The service instance is read through the binder's serviceRef.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            // A paused track of this list shows its elapsed time blinking. The Paused case in
            // AudioServiceReceiver starts the same blinker.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistPlaying()) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches is adopted as this screen's list, so both
                // share one object. An empty or missing service list receives this screen's list
                // instead. A different non-empty list is left playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts track 0 once the service is available.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are drawn from the stored modes after the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            // Points the cache service at this screen's own cache file.
            cacheServiceBound = true;
            cacheService.switchCache("Audio167394_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the pending cache handle along with the bound flag.
            pendingCacheService = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dradario.musiksholawatoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;

            String action = intent.getAction();
            if ("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the service update is skipped when there is no
                // service or the service holds a list that does not match the current one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;

                // The stored modes are read before the list is replaced and reapplied to the
                // loaded list, so preferences win over what the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio167394_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service on its playing track within the new list, then updates
                    // rows, indicators and the saved file.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // The service gets the list again when it held this screen's list or no list.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Setting the playlist resets the position display, so show
                    // the paused state again.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }
            else if ("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rule as for a loaded list; the file is not saved here because the expand
                // request already asked the manager to save.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio167394_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion finished, so the spinner goes away whether or not a list came back.
                hideRefreshSpinner();
            }
            else if (!"com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradario.musiksholawatoffline.Audio167394.PlaylistManager.broadcast.ERROR".equals(action)) {

                // An error status names what failed; only ERROR_EXPANDING changes the screen, by
                // ending the spinner. valueOf throws for an unknown status name.
                String statusValue = intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    switch (PlaylistStatus.valueOf(statusValue)) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }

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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list.
            if (isPlaylistPlaying()) {

                if ("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED".equals(action)) {

                    String stateValue = intent.getStringExtra("com.dradario.musiksholawatoffline.extra.STATE");

                    // valueOf maps the state name sent by the service to the enum.
                    switch (AudioService.PlaybackState.valueOf(stateValue)) {

                        // Preparing shows the new title and the pause button and resets the time
                        // to "0:00".
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {

                            // Playing re-runs updateSeekBar, which also restarts the one-second
                            // updates.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused: {

                            updatePlayPauseButtons(false);

                            if (progressBlinker != null)
                                progressBlinker.start();
                            break;
                        }
                        // Stopped resets the bar and time. It blanks the title unless the title is
                        // missing or is already the no_track string.
                        case Stopped: {

                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText == null || statusText.equals(getString(R.string.no_track)))
                                break;

                            setTrackTitle("");
                            break;
                        }
                    }

                    // Rows are redrawn after every state change so the current track's state
                    // shows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progressValue = intent.getIntExtra("com.dradario.musiksholawatoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progressValue);
                        setCurrentTime(TimeFormatter.format(progressValue));
                    }
                }
                else if ("com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String titleValue = intent.getStringExtra("com.dradario.musiksholawatoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. A real text that arrives while stopped and a
                    // real title is shown becomes blank instead, matching the Stopped case.
                    if (titleValue == null || titleValue.length() == 0) {
                        titleValue = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                titleValue = "";
                            }
                        }
                    }
                    setTrackTitle(titleValue);
                }
                else if ("com.dradario.musiksholawatoffline.broadcast.ERROR".equals(action)) {

                    // Service errors replace the title text.
                    String errorMessage = intent.getStringExtra("com.dradario.musiksholawatoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background, bringing cache flags and states in line with the files
     * on disk and the service's playback. It returns true when it changed anything, so
     * onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio167394 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Boolean result = false;

            if (activity.playlist != null && activity.cacheService != null) {

                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean networkAvailable = CacheSettings.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared against
                    // AudioItem.empty() instead of a service item.
                    AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int maxIndex = activity.playlist.size();
                    for (int i = 0; i < maxIndex; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(serviceItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.downloaded) {
                                    // Clear the cached flag when the file is no longer on disk.
                                    if (!storageAvailable || activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getPath(uri)).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;
                                // With the network available, items the cache has queued start
                                // downloading. Streams and items that are not downloadable are
                                // skipped.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.startDownload(audioItem.uri, false, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Items still marked playing or streaming that are not the
                                    // service's current track are set back to STOPPED.
                                    if (!sameList || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a service only the missing-file check runs.
                    int maxIndex = activity.playlist.size();
                    for (int i = 0; i < maxIndex; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.downloaded) {
                                    if (!storageAvailable || activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getPath(uri)).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didSomething = (Boolean) result;
            // Redraws only when not cancelled and something changed.
            if (!isCancelled() && didSomething) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // </editor-fold>

}

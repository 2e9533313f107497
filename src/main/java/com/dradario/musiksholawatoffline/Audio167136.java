/*
 * Runs a music player screen. It binds to an audio playback service and a cache service, shows a
 * playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat controls, and
 * keeps a seek bar and time labels in step with playback through broadcasts and a one-second poll.
 * The playlist is either built directly from resource arrays or, when expandable, loaded, expanded
 * and saved as a JSON file by a playlist manager service that answers with broadcasts. Shuffle and
 * repeat choices persist in shared preferences and are pushed to both the screen's playlist and
 * the service's playlist. Context menu entries set a track as a system sound after permission
 * checks, share it, manage cache downloads or open a track-info dialog filled by background
 * metadata tasks.
 */
package com.dradario.musiksholawatoffline;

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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the player buttons, and its own item-click and
 * context-menu listener for the playlist adapter, which is why refreshPlaylistView passes this
 * three times when it creates the adapter.
 */
public class Audio167136 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioListItemClickListener, PlaylistAdapter.AudioListContextMenuListener {
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it live from the
     * dialog's scroll view, onCreate restores it, loadTrackInfoIntoTrackInfoDialog applies it with
     * a posted scrollTo, and showTrackInfo and dismissTrackInfoLoading reset it to 0 so a newly
     * opened dialog starts at the top.
     */
    int trackInfoScrollY;
    /**
     * -1 means the theme color has not been read yet; onCreate then replaces it with
     * AppPrefs.getThemeColor. The value is later passed to AppPrefs.getAppName when share text
     * falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved and
     * restored with the instance state, and compared with the no_track string by the audio
     * receiver to decide whether the title should be blanked.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBindRequested records a bindService call that has not been undone, so onStart does
     * not bind twice and onStop still unbinds when the connection callback has not arrived yet.
     */
    private boolean serviceBound=false;
    private boolean serviceBindRequested=false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the last service after onStop; callers check it for null before each use.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareMenuVisible=true;


    /**
     * Gates both the ringtone context menu entry and its handler; the entry also needs
     * hasTelephony to be true.
     */
    private boolean ringtoneEnabled=true;


    /**
     * Whether the toolbar keeps the refresh item. onCreate sets it for expandable playlists, and
     * it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * A spinner request that arrived before the refresh menu item existed. showProgressIndicator
     * sets it when refreshMenuItem is null, and onCreateOptionsMenu shows the spinner once the
     * item is found.
     */
    private boolean progressPending;
    /**
     * True when the playlist is built by the manager service from the track arrays. It decides
     * whether onStop saves the playlist file and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has no refresh action; the
     * spinner helpers swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reads the repeat mode stored under REPEAT_MODE in the PREFS_NAME file, OFF when the key is
     * absent. valueOf either returns a constant or throws IllegalArgumentException for a stored
     * name that is not a RepeatMode, so the fallback chain through the playlist, the service and
     * OFF is reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode=null;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default; the playlist, service and SEQUENTIAL fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode=null;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * True while the track-info dialog is up. showTrackInfo sets it before showing the dialog, the
     * OK button and cancel clear it, onPrepareDialog refills the dialog only while it is true, and
     * onCreate uses it to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The screen's playlist. After onServiceConnected adopts a matching service playlist, this
     * field and the service refer to the same object, so index and mode changes made by either are
     * seen by both.
     */
    private Playlist playlist;
    /**
     * Sound type awaiting permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same value
     * is used as the storage permission request code, which lets onRequestPermissionsResult map
     * the result back to a RingtoneManager type.
     */
    private int pendingSoundType=-1;

    /**
     * Playlist index of the track waiting to become a system sound, -1 when nothing is pending;
     * cleared together with pendingSoundType.
     */
    private int pendingTrackIndex=-1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType=PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queueing another toast.
     */
    private Toast toast=null;
    private int toolbarColor;

    /**
     * Tints as ARGB colors: primaryTint for active controls and indicators, secondaryTint for
     * inactive indicators. applyToolbarTheme replaces both with theme or swatch colors.
     */
    private int primaryTint=0xDFFFFFFF;
    private int secondaryTint=0xDFFFFFFF;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; null until the dialog is
     * first created, and loadTrackInfoIntoTrackInfoDialog does nothing while it is null.
     */
    private View trackInfoView;
    /**
     * Item whose info lookup is under way. It is saved under GettingTrackInfo, so after recreation
     * startTrackInfoLookup can run again for it; showTrackInfo, clearPendingState, cancel and
     * onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running metadata lookup, kept so that cancelling the wait dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text shown in the track-info dialog. populateTrackInfo fills these fields,
     * onSaveInstanceState and onCreate carry them across recreation, and empty or null values hide
     * the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static boolean sFirstLaunch=true;
    /**
     * Cache service from cacheConnection. When it is null, download and delete requests fall back
     * to intents sent to AudioCacheService, while cancelling and progress resets are skipped.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Background pass that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    private CacheLoadTask trackLoader;
    /**
     * Builds the share text for an item. With title "Song", artist "Band", no album and year "Y",
     * the text becomes "Song (Band, Y)"; the parentheses appear only if at least one of the three
     * fields is non-empty, and commas join only the fields present. The item's uri follows after a
     * space when shouldShareUri is true. Without a title the uri alone is used, and a null item
     * gives an empty text. The result is always wrapped in the listening_to format string.
     */
    private String getListeningToText(AudioItem item) {
        String text="";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;

                String albumArtist = item.artist;

                String album = item.album;

                String year = item.year;

                boolean hasAlbumArtist=albumArtist != null && albumArtist.length() > 0;
                boolean hasAlbum=album != null && album.length() > 0;
                boolean hasYear=year != null && year.length() > 0;

                if (hasAlbumArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasAlbumArtist) {
                        text += albumArtist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The title branch always leaves text non-empty, so the space is always added
                // before the uri here.
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }
    /**
     * Stores type and index first, because the rationale dialog, the permission result and
     * onActivityResult all read them back later. Without storage permission it either explains and
     * then requests, or requests directly, using type as the request code. With permission it maps
     * 1, 2 and 3 to the ringtone, notification and alarm types, calls setItemAsSound, and clears
     * both pending fields; any other type only clears them.
     */
    private void setSoundWithPermission(int type, int selectedItem) {
        pendingSoundType = type;
        pendingTrackIndex = selectedItem;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK requests the permission with the pending type as request
                                // code; Cancel and any other button clear both pending values so a
                                // later result cannot act on a stale track.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio167136.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is the sound type, 1 to 3, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (pendingSoundType) {
                case 1: {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings page for this app's own package with
     * WRITE_SETTINGS_REQUEST_CODE. onActivityResult rechecks canWriteSettings and continues
     * through setSoundWithPermission with the stored type and index, so both must stay set until
     * the user returns; declining or cancelling the dialog clears them.
     */
    private void requestWriteSettingsPermission(int type, int selectedItem) {
        pendingSoundType = type;
        pendingTrackIndex = selectedItem;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradario.musiksholawatoffline"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Last step before a system sound is set. It requires mounted external storage, a playlist and
     * a valid index, refuses live streams, and refuses ringtones on devices without telephony.
     * Otherwise it hands the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. type must be one of the three RingtoneManager types, because
     * getSoundTypeName throws for any other value.
     */
    private void setItemAsSound(int selectedItem, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                // An invalid index leads to the could-not-get-item toast instead of an exception
                // from getItem.
                if (playlist.isValidIndex(selectedItem)) {
                    audioItem = playlist.getItem(selectedItem);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Inflates the options menu, then pins or removes the share item and keeps the refresh item
     * only when needRefreshAction is true. A spinner requested before the menu existed is shown
     * here, because showProgressIndicator needs refreshMenuItem to swap in the progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem=menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem=menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            this.refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Applies the mode to the screen's playlist, shuffling it when SHUFFLE is chosen. The
     * service's playlist gets the same mode, and is shuffled too only when there is no screen
     * playlist or hasSameOrder returns false against it. The icon is then updated, the mode is
     * committed synchronously under PLAYLIST_MODE, and the toast is shown only for a non-empty
     * msg; the menu handlers pass null and so show none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in secondaryTint, ONE_TRACK the repeat-one
     * icon in primaryTint, and ALL_TRACKS the plain icon in primaryTint. OFF and ALL_TRACKS
     * therefore differ only by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView=(ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service receives the mode through setRepeatMode instead of a
     * playlist field. The screen's playlist, the indicator icon and the REPEAT_MODE preference are
     * then updated, and a toast is shown only for a non-empty msg.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Returns true for items handled here; otherwise the base activity gets the item. Both shuffle
     * items leave handled false and so also reach the base class. The repeat items count as
     * handled only when a playlist exists, and without one nothing changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled=false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to the same row when the new playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Commands go to the service through startService with the action string the
                    // service itself supplies, not through a method call on the bound instance.
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text when a track is loaded and the text is
                // not the no_track placeholder, adding the item's uri when the item allows sharing
                // it. Otherwise the screen's current item is described with getListeningToText,
                // and an empty result falls back to the app name.
                String statusText="";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String text=audioService.getNowPlayingText();
                    if (text != null && text.length() > 0) {
                        if (!text.equals(getString(R.string.no_track))) {
                            statusText = getString(R.string.listening_to, text);
                        }
                    }

                    AudioItem audioItem=audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.shouldShareUri()) {
                            if (statusText.length() > 0) {
                                statusText += " ";
                            }
                            statusText += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        AudioItem audioItem=playlist.getCurrentItem();
                        statusText = getListeningToText(audioItem);

                    }
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppPrefs.getAppName(this, themeColor));
                }
                Intent sendIntent=new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // Short-circuits, so the base class sees only items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu is about to show, checking the submenu entries that match the saved
     * shuffle and repeat modes; a repeat mode outside the three known ones checks the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId;
                switch (mode) {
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
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back or a tap outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder=(new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog=builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when playback is playing or preparing and the service holds this
     * screen's playlist; in every other case the play button shows. Both buttons are looked up
     * lazily because onStop does not clear them but the layout may not have them.
     */
    private void updatePlayControls(boolean playingOrPreparing) {
        boolean buttonVisibilitySwapped=false;
        if (playingOrPreparing) {
            if (isPlayingThisPlaylist()) {
                buttonVisibilitySwapped = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonVisibilitySwapped) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonVisibilitySwapped) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is younger than the given age.
     * onCreate and onRestart pass 24 * 3600 * 1000 = 86,400,000 ms, one day; onCreate passes 0
     * instead when track-info state is being restored. The answer comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long expiryTimeMilliseconds) {
        Intent intent = new Intent("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.action.LOAD", null,
                this, Audio167136_PlaylistManager.class);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", "Audio167136_playlist.json");
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMilliseconds);
        this.startService(intent);
    }

    private void savePlaylistFile() {

        Intent intent=new Intent("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.action.SAVE", null,
                this, Audio167136_PlaylistManager.class);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", "Audio167136_playlist.json");

        // The intent carries only the file name, so the playlist itself is handed to the manager
        // through the static setter, which has to happen before startService.
        Audio167136_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(intent);
    }


    /**
     * Reconciles a playlist from the manager with the service. Callers assign the playlist field
     * to receivedPlaylist before calling, so isEqualTo compares the service copy with the received
     * one. If they differ and do not match, the service is left alone. Otherwise the received
     * playlist takes over the playing position: the service's own index if it still points at the
     * service's current item, else that item looked up in the received playlist by item and then
     * by uri. The service's player state is copied before the handover.
     */
    private void mergePlaylist(Playlist receivedPlaylist) {
        if (audioService != null && receivedPlaylist != null) {
            Playlist servicePlaylist=audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepareComparison() is called before any comparison. It is called even
                // on the early return below.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(receivedPlaylist)) {
                        return;
                    }
                    int newIndex=servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 but item 3 is not the item the service is
                    // playing, perhaps because the order changed; the playing item is then
                    // searched for in receivedPlaylist, and if both lookups give -1 the received
                    // playlist keeps its own index.
                    if (newIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = receivedPlaylist.indexOf(audioItem);
                            if (newIndex == -1)
                            {
                                newIndex = receivedPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (receivedPlaylist.isValidIndex(newIndex)) {
                        receivedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                receivedPlaylist.playerState = audioService.getState();
            }
            // The service now holds the received playlist, and its startIndex restarts from
            // zero.
            audioService.setPlaylist(receivedPlaylist);
            audioService.startIndex = 0;
        }

    }

    /**
     * Only non-empty messages are shown; the single Toast is created on first use and then reused.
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
     * Empty body that does not call the base method, so leaving the screen through the home button
     * runs nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Toggles the current time label on every tick while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // INVISIBLE rather than GONE keeps the label's space, so the time row does not shift
            // while blinking; blinkVisible then flips for the next tick.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Leaves the label visible, so stopping in the hidden half of a blink never strands it hidden.
     * Nothing happens before the label has been looked up by setCurrentTime.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Puts the seek bar at 0 and the current time at "0:00"; used when the service reports
     * Stopped.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar =(SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Sets both indicators from the saved preferences, so they agree with what
     * onPrepareOptionsMenu checks.
     */
    private void refreshModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * primaryColor -1 means no swatch color, and the primary tint then comes from the toolbar
     * theme's text color; opaque white has the int value -1, so it is treated as no color here.
     * The secondary tint comes from the theme's secondary text color for that primary, or equals
     * the primary when no toolbar theme is set. Buttons and time labels get the primary tint and
     * both mode indicators the secondary one, which updateShuffleIcon and updateRepeatIcon later
     * raise to primary for active modes.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme=ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryTint = primaryColor;
        }

        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }


    /**
     * Negative indices from the adapter are ignored; any other index starts that track through
     * playTrack.
     */
    @Override
    public void onItemClick(int idx) {
        if (idx >= 0) {
            playTrack(idx);
        }
    }

    /**
     * Each entry stores the track index as its item id and the action as its group id, and
     * onContextItemSelected decodes both. Only the track-info, ringtone, notification, alarm and
     * share entries are added here, each behind its own flag; the ringtone entry also needs
     * telephony. Invalid indices produce no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int selectedItem) {
        if (playlist != null && playlist.isValidIndex(selectedItem)) {
            AudioItem audioItem = playlist.getItem(selectedItem);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, selectedItem, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, selectedItem, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, selectedItem, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_GROUP_ID, selectedItem, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, selectedItem, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The item id is the track index. An id of -1, and any group not listed here, go straight to
     * the base class; every listed group reports handled even when its guard stopped it from doing
     * anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int selectedItem = item.getItemId();
        if (selectedItem != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            Intent intent;
            switch (groupId) {
                case CONTEXT_MENU_TRACK_INFO_GROUP_ID: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                pendingTrackInfoItem = audioItem;
                            } else {
                                pendingTrackInfoItem = audioItem;
                            }
                            // Only the wait dialog is shown here; onPrepareDialog then starts the
                            // lookup for pendingTrackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RINGTONE_GROUP_ID: {
                    if (ringtoneEnabled) {
                        // The system settings permission is checked first and storage permission
                        // second inside setSoundWithPermission, so a track may pass through the
                        // settings screen and a permission prompt before SetRingtoneService is
                        // started.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, selectedItem);
                        } else {
                            requestWriteSettingsPermission(1, selectedItem);

                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_GROUP_ID: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, selectedItem);
                        } else {
                            requestWriteSettingsPermission(2, selectedItem);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM_GROUP_ID: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, selectedItem);
                        } else {
                            requestWriteSettingsPermission(3, selectedItem);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE_GROUP_ID: {
                    if (shareEnabled) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem sharedItem=playlist.getItem(selectedItem);
                            if (sharedItem != null) {

                                String statusText = getListeningToText(sharedItem);
                                if (statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, AppPrefs.getAppName(this, themeColor));
                                }
                                sendIntent=new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Live streams and items that are not downloadable are skipped. A bound cache
                // service starts the download directly; otherwise a DOWNLOAD intent carries the
                // uri and the autoplay flag, true here and false in the no-play variant below.
                case CONTEXT_MENU_DOWNLOAD_CACHE_GROUP_ID: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if ( cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradario.musiksholawatoffline.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DOWNLOAD_NO_PLAY_CACHE_GROUP_ID: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if ( cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.dradario.musiksholawatoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradario.musiksholawatoffline.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_QUEUE_CACHE_GROUP_ID: {
                    // Cancelling needs a bound cache service. Unlike download and delete, there is
                    // no intent fallback.
                    if (playlist != null &&  cacheService != null) {
                        audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deleting works with or without a bound cache service; without one a DELETE
                // intent with the item's uri goes to AudioCacheService.
                case CONTEXT_MENU_DELETE_FROM_CACHE_GROUP_ID: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            if ( cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent("com.dradario.musiksholawatoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradario.musiksholawatoffline.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY_NO_CACHE_GROUP_ID: {
                    playTrack(selectedItem);
                    break;
                }
                case CONTEXT_MENU_PLAY_GROUP_ID: {
                    playTrack(selectedItem);
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; for any other row the entry does nothing.
                case CONTEXT_MENU_PLAY_PAUSE_GROUP_ID: {
                    if (audioService != null && playlist != null) {

                        boolean isPlaylistLoaded=playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        if (isPlaylistLoaded) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY_STOP_GROUP_ID: {
                    if (audioService != null && playlist != null) {

                        boolean isPlaylistLoaded=playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        if (isPlaylistLoaded) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // For the loaded current track the service seeks to 0 and the cached progress is
                // reset. For any other row only the cached progress is reset, and only when a
                // cache service is bound. The list is redrawn only when something changed.
                case CONTEXT_MENU_RESTART_GROUP_ID: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean isPlaylistLoaded=playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                        if (isPlaylistLoaded) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if ( cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedItem), 0);
                            }
                            changed = true;
                        } else if ( cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedItem), 0);
                            changed = true;
                        } else {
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
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Connection to AudioService. On connect it grabs the service from the LocalBinder, binds the
     * seek bar, resumes blinking for paused playback of this playlist and reconciles playlists: a
     * non-empty matching service playlist replaces the screen's own, so both share one object,
     * while a null or empty one is replaced by the screen's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is cast to LocalBinder and serviceRef.get() yields the service instance;
            // bindSeekBar right after this needs audioService set.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            bindSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                startBlink();
            }

            if ( playlist != null && audioService != null) {
                Playlist servicePlaylist=audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts track 0 once the service is known, then the flag is
                // cleared so it cannot fire again.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            refreshModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    protected LinearLayoutManager layoutManager;

    private boolean refreshPending;
    private boolean retainingInstance;
    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");

    }


    /**
     * Builds a playlist shell with the same id as onCreate's direct build, plus the saved modes
     * and this class as owner, and hands it to the manager through the static setter before asking
     * it to EXPAND the four resource arrays. With SAVE_AFTER_EXPANDING the manager also writes the
     * JSON file. The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
     * ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio167136_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio167136/playlist_640092_417767_167136";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio167136_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio167136_track_files);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio167136_track_titles);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio167136_track_descriptions);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio167136_track_types);
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.FILENAME", "Audio167136_playlist.json");
        intent.putExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showProgressIndicator();
    }

    /**
     * statusText is updated even when the title view is missing, so onSaveInstanceState can save
     * it and onCreate can reapply it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =(TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist. The scroll
     * position comes from listIndex in the activity's own preferences file, which is separate from
     * PREFS_NAME. A pending refresh starts track 0 only when the service is stopped, or paused on
     * a different playlist, so playback of this playlist is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio167136));
            } else {
                PlaylistAdapter adapter =(PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            int scrollIdx=0;
            SharedPreferences prefs=getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                scrollIdx = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIdx);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlaylistLoaded=playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistLoaded)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private boolean blinkVisible=false;
    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, together with the
     * player state and current index, in the activity's own preferences. Nothing is written before
     * the layout manager exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int idx=layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs=getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor=prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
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
     * Created on the main thread with the activity, so posted runnables run on the UI thread;
     * showTrackInfo and startTrackInfoLookup route dialog work through it.
     */
    private final Handler handler=new Handler();

    /**
     * True whenever the service holds a playlist matching this screen's, whatever the playback
     * state; receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaylistPlaying=false;
        if (audioService != null) {
            isPlaylistPlaying = (playlist != null && playlist.matches(audioService.getPlaylist()));
        }
        return isPlaylistPlaying;
    }

    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private static AndromoActivity.ParentChecker parentChecker=new AndromoActivity.ParentChecker();

    /**
     * Maps a RingtoneManager type to its display name for toasts, and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        String name="";
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Settings.System.canWrite exists only from Android 6.0 (API 23); older versions grant the
     * right at install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Assumes telephony when no TelephonyManager is available; only a phone type of
     * PHONE_TYPE_NONE, as on devices with no phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony=true;
        TelephonyManager telephony=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType=telephony.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Swaps an indeterminate progress view into the refresh item. If the menu is not built yet the
     * request is kept in progressPending and honoured by onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a spinner cannot appear later for a
     * finished operation.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Polls the service position once per second while it is playing and stops reposting as soon
     * as it is not; bindSeekBar starts the chain. A position of -1 shows "0:00", and the seek bar
     * clamps the negative progress to its minimum.
     */
    private Runnable progressUpdater=new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos=audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on each call, because onStop clears it. The bar is enabled only
     * when the service holds this playlist. With a loaded track it gets max, position and total
     * time from the service and starts the one-second poll while playing. User drags seek the
     * service only for this playlist but always update the time label.
     */
    private void bindSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        final SeekBar seekBar=this.seekBar;
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is copied from the service only when the title view is not cached;
                    // playTrack and onStop clear the cache to force this.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position=audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration=audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }


                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only raises the tint to primary; SEQUENTIAL and
     * unknown modes reset the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton=(ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView =(TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Does nothing beyond setting the local index until the service is connected. The item comes
     * from the adapter, so the adapter must already exist. The service receives the playlist and a
     * play command with the track index. Clearing trackTitleView makes the next bindSeekBar read
     * the now-playing text. If not yet bound, bindService is used, and onServiceConnected calls
     * bindSeekBar later.
     */
    private void playTrack(int selectedItem) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedItem);
        }
        AudioItem item=null;
        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(selectedItem);
        }
        if (item != null) {
            if (audioService != null) {
                // startIndex and auto-play are reset on every explicit play, so this track starts
                // from its beginning.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", selectedItem);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBar();
                }
            }
        }
    }

    /**
     * Binds the audio service once per start, guarded by both flags, and registers each receiver
     * only when it is not already registered. bindSeekBar runs at the end; while audioService is
     * still null the bar stays disabled until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dradario.musiksholawatoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradario.musiksholawatoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dradario.musiksholawatoffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dradario.musiksholawatoffline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dradario.musiksholawatoffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dradario.musiksholawatoffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        bindSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache-state pass and unbinds. Both bind flags are cleared so onStart binds again.
     * Blinking stops, receivers are unregistered, cached views are dropped for lookup after
     * restart, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {

            if (!Audio167136_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopBlink();
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

    private int displayRotation = -1;

    /**
     * The scroll position and current track are saved on every pause, so they survive even if the
     * activity is killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();
        retainingInstance=false;
    }

    /**
     * For expandable playlists, reads the manager's last status: after an expansion the playlist
     * is expanded again, and after a save it is reloaded if the file is older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio167136_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is torn down for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected RecyclerView recyclerView;
    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }


    /**
     * The pending item is saved so the lookup can start again after recreation. The scroll offset
     * is read live from the dialog's scroll view, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView=trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(PROGRESS_PENDING, progressPending);
        savedInstanceState.putBoolean(REFRESH_ACTION_NEEDED, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * resultCode is not consulted; canWriteSettings is checked again instead. With the right
     * granted and both pending values set, the flow continues with the storage permission step;
     * without it both values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 &&
                            pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setSoundWithPermission. Both pending values
     * are cleared after every result, granted, denied or unrelated, so a later result cannot reuse
     * them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Views without an id match none of the cases and are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }
            // Hands the screen's playlist to the service and plays its current index, 0 when no
            // playlist exists.
            case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.dradario.musiksholawatoffline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dradario.musiksholawatoffline.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                    }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            // When the service holds this playlist the command goes to the service; otherwise only
            // the screen's cursor moves back and the list is redrawn, so nothing starts playing.
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Toggles from the saved mode, not from the playlist field, so the indicator stays in
            // step with the preference even before a playlist exists.
            case R.id.indicator_shuffle: {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode mode=getSavedRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }

        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the player controls, wires the buttons to onClick, restores saved state and chooses
     * where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio167136_activity_title);

        ViewStub viewStub=(ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of an id
            // assigned here; onToolbarSwatchReady later looks up music_controls to color it.
            viewStub.setInflatedId(View.NO_ID);
            View inflated=viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button=(ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {

            themeColor = AppPrefs.getThemeColor(this);
        }
        boolean wasGettingTrackInfo=false;
        // Restoring a pending lookup marks wasGettingTrackInfo, which later forces a max age of 0
        // for the playlist load. The saved title is reapplied at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.lastBadHtml =savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending=savedInstanceState.getBoolean(PROGRESS_PENDING);
            needRefreshAction=savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }


        // When the manager is idle, an expandable playlist is loaded from its file, while a fixed
        // one is built straight from the four track arrays and shown. When the manager is busy,
        // the flags are recomputed only on a fresh start, the spinner shows during an expansion,
        // and the playlist arrives later through PlaylistManagerReceiver.
        refreshPending = false;
        if (!Audio167136_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio167136_track_types,
                    R.array.Audio167136_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: on a fresh start the max age is 86,400,000 ms; with the track-info
                // dialog showing or a lookup pending it is 0.
                loadPlaylistIfStale((!showingTrackInfo && !wasGettingTrackInfo ? 24 * 3600 * 1000 : 0));
            } else {
                Playlist.PlaylistBuilder builder  = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio167136/playlist_640092_417767_167136";
                builder = builder.withResources(this,
                        R.array.Audio167136_track_files,
                        R.array.Audio167136_track_titles,
                        R.array.Audio167136_track_descriptions,
                        R.array.Audio167136_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio167136_track_types,
                        R.array.Audio167136_track_files);
            }
            if (Audio167136_PlaylistManager.isExpanding(this)) {
                this.showProgressIndicator();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Starts with theme-derived tints; onToolbarSwatchReady may replace them once swatch
        // colors are known.
        applyToolbarTheme(-1);
    }

    /**
     * A toolbarColor of -1 leaves the controls' background alone; the primary color goes to
     * applyToolbarTheme, where -1 also means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(primaryColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates a fresh view each time it is
     * created, and both OK and cancel clear showingTrackInfo. Cancelling the wait dialog cancels a
     * running lookup, forgets the item and removes the dialog so the next showDialog builds a new
     * one; with no task running, cancelling does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog. For the wait dialog this is where the lookup
     * starts, so each showDialog(DIALOG_GETTING_TRACK_INFO) starts one lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                loadTrackInfoIntoTrackInfoDialog();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            startTrackInfoLookup();
        }
    }

    /**
     * Copies the track-info fields into the info dialog's views. Before the dialog has been
     * created there are no views, and nothing happens.
     */
    void loadTrackInfoIntoTrackInfoDialog() {
            // Each optional field shows or hides its heading, divider line and text together, and
            // empty or null text hides the section with GONE so no gap is left; the title is
            // always shown, with a placeholder when empty.
            if (trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling before layout would be limited by the old content height.
                            // The saved offset is applied only when a description exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
     * Starts the lookup for pendingTrackInfoItem. The task gets this screen's helper callbacks.
     */
    private void startTrackInfoLookup() {
            // Live streams get a stream metadata task only when the uri differs from lastBadHtml;
            // otherwise the dialog opens at once with empty metadata. Asset items open a file
            // descriptor in the playlist folder, for example folder "audio" and uri "track.mp3"
            // give "audio/track.mp3", and a null or empty folder uses the uri alone. Other items
            // get a file metadata task on the uri. Without a pending item a no-info runnable is
            // posted.
            AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        ShoutcastInfoListener listener = new ShoutcastInfoListener(this, audioItem);
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    TrackTagListener listener = new TrackTagListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // AssetManager.openFd throws IOException when the asset cannot be
                            // opened as a descriptor, for example when it is stored compressed.
                            // The catch below then shows the info dialog without tags.
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileMetadataTask urlTask = new FileMetadataTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new NoTrackInfoRunnable(this));
            }
    }

    /**
     * Cancels any running lookup and drops the service reference; the base onDestroy runs first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;


        audioService = null;
    }



    /**
     * volatile, so a read on the UI thread sees a write made on any other thread; saved and
     * restored under LAST_BAD_HTML.
     */
    volatile String lastBadHtml;
    /**
     * False for a null url, so startTrackInfoLookup opens the dialog with empty metadata instead
     * of starting a task.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew=false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * False without a cache service or for a null or empty uri; otherwise checks the file at the
     * path the cache service gives. CacheStateTask calls it from its background thread.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Can be called from a lookup callback, so it clears the task and item at once and posts the
     * UI work. showingTrackInfo is set before showDialog because onPrepareDialog fills the dialog
     * only while it is true.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup and its item, so cancel() is not called on a finished task.
     */
    void clearPendingState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Takes the wait dialog away. The info dialog shown next starts scrolled to the top.
     */
    void dismissTrackInfoLoading() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        trackInfoScrollY = 0;
    }

    /**
     * Only metadata other than null and the shared empty instance counts; the identity comparison
     * means another object with empty fields still takes the metadata branch. A song title is
     * added below the item title after two line separators, so "Radio" and "Song" give "Radio", a
     * blank line, then "Song". Artist, album and year are always cleared, and the description
     * comes from the item.
     */
    private void populateTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status shows the online text, and 0 the offline text. Each
            // statistic goes on its own line, using the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection to AudioCacheService. Right after connecting it switches the service to this
     * screen's own cache file, so later contains, getItem and setStatus calls see this playlist's
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("Audio167136_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackLoader = null;
        }
    };


    /**
     * Ignores every broadcast unless the service holds this screen's playlist. The STATE extra
     * must name a PlaybackState constant, because valueOf throws for any other name. After any
     * state change the list is redrawn so row states follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();


            if (isPlayingThisPlaylist()) {
                if ("com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString=intent.getStringExtra("com.dradario.musiksholawatoffline.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Playing: {
                            // bindSeekBar also restarts the one-second poll, which stopped when
                            // playback last paused or stopped.
                            bindSeekBar();
                            updatePlayControls(true);
                            stopBlink();
                            break;
                        }
                        case Paused: {
                            updatePlayControls(false);
                            startBlink();
                            break;
                        }
                        case Stopped: {
                            // The title is blanked unless it already shows the no_track
                            // placeholder.
                            resetProgress();
                            updatePlayControls(false);
                            stopBlink();
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing counts as playing for the buttons, and the progress restarts
                        // at "0:00" for the new track.
                        case Preparing: {
                            if ( audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int seekPos=intent.getIntExtra("com.dradario.musiksholawatoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText=intent.getStringExtra("com.dradario.musiksholawatoffline.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. While the service is
                    // stopped, a new non-empty text is replaced by an empty title unless the title
                    // already shows the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.dradario.musiksholawatoffline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dradario.musiksholawatoffline.broadcast.ERROR".equals(action)) {
                    String errorMsg=intent.getStringExtra("com.dradario.musiksholawatoffline.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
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
     * Handles the manager's answers. PLAYLIST_SAVED takes no action, and PLAYLIST_NOT_LOADED
     * starts an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before the playlist field is replaced, so it compares
                // the service's playlist with the screen's previous one; a service holding a
                // non-matching playlist is not handed the new one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Saved modes are read before the swap and reapplied to the loaded playlist, so
                // the preferences override whatever modes the file held.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio167136_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIcons();
                    // The merged playlist is written back so the file holds the merged state.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED, except the playlist is not saved here and the
                // spinner started by expandPlaylist is hidden.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio167136_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgressIndicator();
            } else if (!"com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dradario.musiksholawatoffline.Audio167136.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; other statuses take no action, and a
                // missing status extra is ignored.
                String statusExtra = intent.getStringExtra("com.dradario.musiksholawatoffline.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheStateTask extends AsyncTask {
        Audio167136 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean networkAvailable = CacheSettings.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is the comparison
                    // target, and isCurrentItem is acted on only together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked downloaded is downgraded when storage is
                                // unavailable or its cached file is gone. The row then no longer
                                // claims an offline copy.
                                if (cacheItem.downloaded && !(storageAvailable && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Resuming a queued download does not set changed, so on its own
                                // it does not redraw the list.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // changed comes back boxed from doInBackground; the list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks up the current-time label on first use; onStop does not clear it, so the cached view
     * is reused after a restart.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView =(TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean shareEnabled=true;

    private boolean notificationEnabled=true;


    private boolean alarmEnabled=true;


    /**
     * Group ids for context menu entries, decoded in onContextItemSelected. The ringtone,
     * notification and alarm ids 1 to 3 equal the sound type codes, but the handlers pass the
     * literals 1 to 3 rather than these constants.
     */
    private static final int CONTEXT_MENU_PLAY_NO_CACHE_GROUP_ID=14;

    private static final int CONTEXT_MENU_DOWNLOAD_NO_PLAY_CACHE_GROUP_ID=12;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO=2;

    private static final int DIALOG_GETTING_TRACK_INFO=3;


    private static final int CONTEXT_MENU_ALARM_GROUP_ID=3;

    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID=2;


    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID=1;


    private static final int CONTEXT_MENU_SHARE_GROUP_ID=4;

    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID=6;

    private static final int CONTEXT_MENU_PLAY_PAUSE_GROUP_ID=16;

    private static final int CONTEXT_MENU_PLAY_STOP_GROUP_ID=17;

    private static final int CONTEXT_MENU_PLAY_GROUP_ID=15;



    private static final int CONTEXT_MENU_QUEUE_CACHE_GROUP_ID=13;

    private static final int CONTEXT_MENU_RESTART_GROUP_ID=18;


    private static final int CONTEXT_MENU_DOWNLOAD_CACHE_GROUP_ID=11;

    private static final int CONTEXT_MENU_DELETE_FROM_CACHE_GROUP_ID=19;

    /**
     * Request code for the write-settings screen, handled in onActivityResult; storage permission
     * results arrive in a different callback with codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE=50;

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position and player state
     * go into the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME="com.dradario.musiksholawatoffline.AudioActivity";

    /**
     * Bundle keys for the instance state written in onSaveInstanceState and read in onCreate; each
     * pair must use the same key or the saved value is lost.
     */
    private static final String SHOWING_TRACK_INFO="ShowingTrackInfo";
    private static final String LAST_BAD_HTML="LastBad7Html";
    private static final String TRACK_INFO_TITLE="TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM="TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST="TrackInfoArtist";
    private static final String TRACK_INFO_YEAR="TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST="TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION="TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y="TrackInfoScrollY";
    private static final String PROGRESS_PENDING="StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED="NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE="PlaylistIsExpandable";

    private final static String STATUS_TEXT="StatusText";
}

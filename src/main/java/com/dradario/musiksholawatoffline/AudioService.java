/*
 * Runs playback of one shared Playlist in a service that is both started and bound. Commands
 * arrive as start intents and go through play or playTrack, which release the old MediaPlayer,
 * broadcast Preparing and the track text, and prepare a new player asynchronously. MediaPlayer
 * callbacks then move things on: onPrepared starts the track, onCompletion asks the playlist for
 * the next one, and onError goes through fail and stop. Every state change passes through
 * setState, which mirrors it into the playlist and broadcasts it with the current item, while
 * bound screens read position, duration and modes through the getters.
 */
package com.dradario.musiksholawatoffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Screens bind to it through a LocalBinder to
 * read its state and hand it their playlist, and start it with its play, pause, stop, next and
 * previous actions; binding alone plays nothing. Every change is broadcast with
 * CATEGORY_DEFAULT to the screens' AudioServiceReceivers and InterstitialHelperBase.
 * <p/>
 * The service shares the Playlist object with the screen that handed it over: it keeps the
 * playlist's current index on the track it plays and its playerState equal to its own state,
 * and it follows the playlist's repeat mode and (shuffled) order when a track ends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcast as its name() in the STATE extra; the screens read it back with valueOf.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.dradario.musiksholawatoffline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dradario.musiksholawatoffline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dradario.musiksholawatoffline.audio.action.STOP";
    private static final String ACTION_NEXT = "com.dradario.musiksholawatoffline.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.dradario.musiksholawatoffline.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "com.dradario.musiksholawatoffline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dradario.musiksholawatoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dradario.musiksholawatoffline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dradario.musiksholawatoffline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dradario.musiksholawatoffline.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.dradario.musiksholawatoffline.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.dradario.musiksholawatoffline.extra.PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = "com.dradario.musiksholawatoffline.extra.CURRENT_ITEM";
    private static final String EXTRA_TRACK_INDEX = "com.dradario.musiksholawatoffline.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_POSITION = "com.dradario.musiksholawatoffline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dradario.musiksholawatoffline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.dradario.musiksholawatoffline.extra.ERROR_MESSAGE";

    /**
     * The track a PLAY starts when its TRACK_INDEX is -1 (or out of range) and the playlist has no
     * current track. Screens set it to 0 whenever they play or hand over a playlist.
     */
    int startIndex;

    /**
     * Shared with the screen that handed it over; the service writes its current index, its
     * playerState and, through setRepeatMode, its repeatMode.
     */
    private Playlist playlist;
    /**
     * Used only while there is no playlist; the playlist's own mode rules otherwise.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * Set by onPrepared and cleared by releasePlayer; the getters check it through isTrackLoaded
     * before asking the player for position or duration.
     */
    private boolean prepared;
    /**
     * Assigned only in setState, so every change after the initial value is broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Sent back unchanged in every state broadcast.
     */
    private int playerType;
    /**
     * True from a pause until the track changes or a screen clears it: a PLAY of the paused
     * track then continues it where it was paused instead of starting it over.
     */
    private boolean autoPlay;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new LocalBinder around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            // An absent extra keeps the previous type, and an absent index of -1 lets play choose
            // the track.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track is paused; a PAUSE during Preparing or while stopped is
            // ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                autoPlay = true;
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // next and previous move the playlist's current index first; playTrack then starts
                // whatever track that index holds.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // resume playback.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the final Stopped broadcast, which is skipped when already
        // stopped so no duplicate is sent.
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * Plays the track at the given index; an invalid one falls back to the playlist's current
     * track, then to startIndex. The paused current track is resumed unless setAutoPlay(false)
     * was called since the pause.
     */
    private void play(int index) {
        if (playlist != null) {
            if (!playlist.isValidIndex(index)) {
                // Example: play(-1) with the playlist on track 3 plays track 3; with no current
                // track (-1) it plays startIndex.
                index = (playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : startIndex;
            }
            // All four checks are needed: a different index, or a different item at that index
            // (for example after the playlist was replaced), starts the track over.
            if (state == PlaybackState.Paused && autoPlay && playlist.isCurrentIndex(index)
                    && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                // start() continues from the paused position because the same prepared player is
                // still held.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                playTrack(index);
            }
        }
    }

    /**
     * Starts the track at the given index from its beginning; nothing happens for an invalid
     * index. Assets are opened at folder/uri (the bare uri when the playlist has no folder),
     * everything else from its uri.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player goes first, which also clears prepared, so the getters report no loaded
        // track until the new one is prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // Compared before currentItem is replaced; replaying the same track sends no
        // TRACK_CHANGED.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        // A new track is never resumed, so a pause marker left by an earlier track is dropped.
        autoPlay = false;
        // The text is set before Preparing is broadcast, because the screens read it then.
        nowPlayingText = (item.title != null) ? item.title : "";
        // The Preparing broadcast already carries the new currentItem, and the playlist already
        // points at the new index.
        setState(PlaybackState.Preparing);
        if (changed) {
            sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        }
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendBroadcast(textIntent);

        // The listeners are set before preparing so that onPrepared, onCompletion and onError
        // reach this service.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3" in the assets.
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                // openFd throws an IOException for a missing asset or one stored compressed, which
                // ends in fail().
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed right after setDataSource, which the player allows
                    // once that call has returned.
                    afd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // prepareAsync returns at once; the outcome arrives later through onPrepared or
            // onError.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // From here getPosition, getDuration and seekTo work on this player.
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist picks the next track by its repeat mode and order; when it has none (the end
     * of the list with repeat off) playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null) {
            // A null playlist skips straight to stop, so playback ends after the track.
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        }
        if (playlist != null && playlist.getCurrentIndex() != -1) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then reports the error; in that order, so the screens' Stopped handling does not
     * blank the message.
     */
    private void fail() {
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        // nowPlayingText still holds the title of the track that failed, so the message names it.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nowPlayingText));
        sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        // Clearing autoPlay makes a later PLAY start the track over, since the player that held
        // the position is gone.
        autoPlay = false;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started part of the service; it keeps running while screens stay
        // bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so that screens reading the shared playlist see the same state as the
            // broadcasts.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem may still be null before the first track, which leaves the extra null.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // A broadcast matches a receiver's filter only if the filter lists every category the
        // intent has, so receivers must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The playlist last handed over, the same object; null before any.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist to play from; playing goes on until the next command. A playlist
     * that is replaced no longer plays here, so its state becomes Stopped.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            // Handing over the same playlist again keeps its state.
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * The track playing, paused or last played; null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * Position in milliseconds, or -1 when no track is loaded.
     */
    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in milliseconds, or -1 when no track is loaded.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public boolean isTrackLoaded() {
        return player != null && prepared;
    }

    /**
     * The current track's title, "" before any.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track comes from the network (a web file or a live stream).
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null
                && (currentItem.type == AudioItem.TrackType.URL || currentItem.type == AudioItem.TrackType.STREAM);
    }

    /**
     * Moves the loaded track to the given position in milliseconds and broadcasts it; nothing
     * happens while no track is loaded.
     */
    public void seekTo(int position) {
        if (isTrackLoaded()) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Both are written, so the mode set last still applies after setPlaylist(null) drops the
        // playlist.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * The playlist's mode; screens change it on the playlist itself.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * False makes the next PLAY of the paused track start it over instead of resuming it.
     */
    public void setAutoPlay(boolean autoPlay) {
        // Only matters while a track is paused; playTrack and stop reset it anyway.
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        // The action strings stay private; these getters let bound screens build the start
        // intents.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}

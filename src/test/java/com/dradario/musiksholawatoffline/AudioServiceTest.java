/*
 * Drives AudioService and SetRingtoneService under Robolectric and checks what they broadcast and
 * how the playlist moves. setUp registers the screen's bundled asset tracks with
 * ShadowMediaPlayer, builds the playlist from the screen's resource arrays, records every matching
 * broadcast into received, and binds the service through its LocalBinder. Tests then send start
 * commands with send, advance the main looper's clock with playFor so tracks reach their end, and
 * read the recorded broadcasts back through states and last. Since tests clear received partway,
 * later assertions on states cover only the broadcasts sent after the last clear.
 */
package com.dradario.musiksholawatoffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService and SetRingtoneService driven with the calls and intents the screens use (here
 * those of Audio167136). MediaPlayer is Robolectric's ShadowMediaPlayer: the screen's three
 * bundled tracks are registered as 3 s long, so the main looper's clock plays them to their end.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Length in milliseconds that every registered track reports, so playFor(DURATION) runs one
     * track from position 0 to its end and two such calls run through two tracks.
     */
    private static final int DURATION = 3000;
    /**
     * Prefixes joined to short names to form the extra keys, broadcast actions and ringtone
     * service keys; a misspelt key makes getStringExtra return null rather than the value the
     * service put there.
     */
    private static final String EXTRA = "com.dradario.musiksholawatoffline.extra.";
    private static final String BROADCAST = "com.dradario.musiksholawatoffline.broadcast.";
    private static final String RINGTONE = "com.dradario.musiksholawatoffline.SetRingtoneService.";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Every broadcast the filter matches, in arrival order; states and last read it, and tests
     * clear it to look only at what follows.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Incremented before each startCommand, so every command gets a new start id as it would from
     * the system.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Every openFd gives a new FileDescriptor, so asset sources are told apart by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each track file is opened from the audio asset folder and registered under the
        // offset-based key the transform above produces, so ShadowMediaPlayer finds a MediaInfo of
        // DURATION ms for that source.
        for (String file : app.getResources().getStringArray(R.array.Audio167136_track_files)) {
            AssetFileDescriptor afd = app.getAssets().openFd("audio/" + file);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            // Closed once registered, since the data source key already holds the offset and
            // length it needs.
            afd.close();
        }
        // Built from the same four arrays as the screen, so indices 0 to 2 here match the screen's
        // rows.
        playlist = build(new Playlist.PlaylistBuilder(app).withResources(app,
                R.array.Audio167136_track_files, R.array.Audio167136_track_titles,
                R.array.Audio167136_track_descriptions, R.array.Audio167136_track_types));

        // The filter of the screens' AudioServiceReceiver and SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter();
        // Each name is prefixed with BROADCAST, so the filter matches only the service's own
        // broadcasts, and the two ringtone actions below are added beside them.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addAction(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only records the intent; nothing is removed, so a test sees the full ordered
                // list until it clears it.
                received.add(intent);
            }
        }, filter);

        // Bound as in the screens' onStart.
        controller = Robolectric.buildService(AudioService.class).create();
        // The START action and PLAYER_TYPE 0 copy the screens' bind intent; onBind is called
        // directly on the created service and the binder is unwrapped to reach the service.
        Intent bind = new Intent("com.dradario.musiksholawatoffline.audio.action.START", null, app, AudioService.class);
        bind.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // The service is read once from the binder's serviceRef and kept in a field, so every test
        // uses the same instance directly.
        service = (AudioService) ((LocalBinder) controller.get().onBind(bind)).serviceRef.get();
    }

    /**
     * Gives every playlist built here the same id before building, including the one with a
     * missing asset.
     */
    private static Playlist build(Playlist.PlaylistBuilder builder) {
        builder.id = "Audio167136/playlist";
        return builder.build();
    }

    /** A row tap: the screen's playTrack. */
    private void playRow(int index) {
        // Reads the playlist field on each call, so a test that nulls or replaces the field first
        // changes what the service is given.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        // The play action carries the tapped index as TRACK_INDEX, after the start index is set to
        // 0 and autoPlay is turned off as the screen does.
        send(service.getPlayAction(), index);
    }

    private void send(String action) {
        send(action, null);
    }

    /**
     * With a null trackIndex no extras are added, which is how pause, next and previous are sent.
     */
    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        // startCommand hands the intent to the service as a start command; idling the main looper
        // afterwards runs posted work and delivers the broadcasts it caused, so received is up to
        // date when send returns.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int millis) {
        // idleFor moves the main looper's clock forward, which is the clock ShadowMediaPlayer
        // plays by, so idling 3000 ms finishes a track started at position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in order, skipping every other
     * action.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest recorded broadcast with that action, or null if none arrived since the
     * last clear.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * A tap on the row of a paused track must prepare it again from position 0 rather than resume
     * it; received is cleared after the pause so only the second tap's states are compared.
     */
    @Test
    public void rowTapOnThePausedTrackStartsItOver() {
        playRow(0);
        playFor(1000);
        send(service.getPauseAction());
        received.clear();

        playRow(0);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void atTheEndOfTheListRepeatOffStopsOneReplaysAndAllWraps() {
        // Started at row 1, one track length moves on to index 2 and keeps playing; the next
        // length ends the last track, and with repeat off the service stops and the current index
        // drops to -1.
        playRow(1);
        playFor(DURATION);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playFor(DURATION);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());

        // With ONE_TRACK, the end of track 2 prepares and plays it again, with no TRACK_CHANGED
        // broadcast and the index still 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playRow(2);
        received.clear();
        playFor(DURATION);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(2, playlist.getCurrentIndex());
        assertNull(last(BROADCAST + "TRACK_CHANGED"));
        // Next and previous still step on, wrapping at both ends.
        send(service.getNextAction());
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS, the end of track 2 wraps to index 0 and playback goes on.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(DURATION);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleFollowsThePlaylistsShuffledOrder() {
        // As the screen's setShuffleMode does.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The expected order is taken from the playlist itself: from index 1, three manual nexts
        // give the indices the service should reach as each track ends.
        List<Integer> expected = new ArrayList<>();
        playlist.setCurrentIndex(1);
        for (int i = 0; i < 3; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            expected.add(playlist.getCurrentIndex());
        }
        // The row tap starts at index 1, the same start from which the expected order was worked
        // out.
        playRow(1);

        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            playFor(DURATION);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(expected, played);
        // The three played indices must also be exactly 0, 1 and 2, so the shuffled order reaches
        // every track once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(played));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws IOException {
        // Track 0's bytes are read straight from the assets to compare with what the service
        // writes through the content resolver.
        AudioItem item = playlist.getItem(0);
        byte[] audio = readAsset("audio/" + item.uri);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};

        // All three sound types run in one test, so inserts pile up: pass i owns the i-th insert
        // statement and content id i+1, so pass 0 gives .../1 and pass 2 gives .../3.
        for (int i = 0; i < types.length; i++) {
            received.clear();
            // The shadow resolver numbers its inserts from 1.
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Registering an output stream for the uri lets the shadow resolver capture the bytes
            // the service writes to the new row.
            resolver.registerOutputStream(uri, copy);

            // As the screens' setItemAsSound starts it.
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
            intent.putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder);
            intent.putExtra(RINGTONE + "RINGTONE_TYPE", types[i]);
            // handleIntent runs the intent service's work at once on the test thread, and idling
            // then delivers its broadcast.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            // received was cleared at the start of the pass, so index 0 is this pass's first
            // broadcast.
            assertEquals(RINGTONE + "RINGTONE_SET", received.get(0).getAction());
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(i);
            assertEquals(item.title, insert.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(folders[i], insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertTrue(insert.getContentValues().getAsBoolean(flags[i]));
            assertArrayEquals(audio, copy.toByteArray());
            // The system default for this sound type must now point at the row just inserted.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    /**
     * Reads the whole asset in 4096-byte chunks, stopping when read returns -1.
     */
    private byte[] readAsset(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = app.getAssets().open(path);
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void commandsWithoutAPlaylistDoNothing() {
        // With a null playlist, play, next and previous must leave the service stopped and
        // broadcast nothing.
        playlist = null;

        playRow(0);
        send(service.getNextAction());
        send(service.getPreviousAction());

        assertTrue(service.isStopped());
        assertTrue(received.isEmpty());
    }

    @Test
    public void aMissingAssetStopsAndReportsAnError() {
        // One asset track whose file is not among the bundled assets.
        playlist = build(new Playlist.PlaylistBuilder(app).addTracks(new String[] {"missing.ogg"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}));

        playRow(0);

        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        // ERROR comes last, so the screens' Stopped handling does not blank the message.
        Intent error = received.get(received.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        // The message is built from the track's title, Missing.
        assertEquals("Unable to play Missing", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The stopped state is also kept on the playlist.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void aMissingAssetCannotBeSetAsRingtone() {
        // The item is built directly, with no playlist, and points at the same missing file.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", "audio");
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast, the ringtone service's ERROR, and no default ringtone afterwards.
        assertEquals(1, received.size());
        assertEquals(RINGTONE + "ERROR", received.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}

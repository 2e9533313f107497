package com.dradario.musiksholawatoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' jobs, started with the Intents the screens send, and the rules of the
 * playlist model they rest on. EXPAND (then SAVE) is started by the screens themselves in
 * ScreenJobsTest (refresh) and Audio167393Test (nothing saved yet).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.dradario.musiksholawatoffline.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final long DAY = 86400000L;

    private Application app;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shared playlists are static and outlive a test.
        Audio167136_PlaylistManager.setCurrentPlaylist(null);
        Audio167386_PlaylistManager.setCurrentPlaylist(null);
        Audio167389_PlaylistManager.setCurrentPlaylist(null);
        Audio167392_PlaylistManager.setCurrentPlaylist(null);
        Audio167393_PlaylistManager.setCurrentPlaylist(null);
        Audio167394_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- jobs, as the screens start them -------------------------------------------------------

    @Test
    public void load_freshSavedPlaylist_isLoadedAndBroadcastWithDradarioNames() throws Exception {
        saveFile(screenPlaylist("Audio167394"), "Audio167394_playlist.json", 0);

        run(Audio167394_PlaylistManager.class, load("Audio167394", DAY));

        assertEquals(PlaylistStatus.FRESH, Audio167394_PlaylistManager.readStatus(app));
        // The status lives in the com.dradario prefs file the screen reads, not a com.example one.
        assertEquals("FRESH", app.getSharedPreferences(PKG + "Audio167394.PlaylistManager", 0)
                .getString("STATUS", null));
        Intent loaded = lastBroadcast();
        assertEquals(PKG + "Audio167394.PlaylistManager.broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio167394_playlist.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        Playlist playlist = Audio167394_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio167394/playlist", playlist.id);
        assertEquals(3, playlist.size());
        assertEquals("audio167394_1.ogg", playlist.getItem(0).uri);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void load_stalePlaylist_isNotLoaded() throws Exception {
        saveFile(screenPlaylist("Audio167136"), "Audio167136_playlist.json", DAY + 3600000L);

        run(Audio167136_PlaylistManager.class, load("Audio167136", DAY));

        assertEquals(PlaylistStatus.STALE, Audio167136_PlaylistManager.readStatus(app));
        assertNotLoaded("Audio167136", "STALE");
        assertNull(Audio167136_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void load_missingFile_isNotFound() {
        run(Audio167392_PlaylistManager.class, load("Audio167392", DAY));

        assertEquals(PlaylistStatus.NOT_FOUND, Audio167392_PlaylistManager.readStatus(app));
        assertNotLoaded("Audio167392", "NOT_FOUND");
        assertNull(Audio167392_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void save_currentPlaylist_writesStampedFile() throws Exception {
        Audio167389_PlaylistManager.setCurrentPlaylist(screenPlaylist("Audio167389"));
        Intent save = job("Audio167389", Audio167389_PlaylistManager.class, "SAVE");
        save.putExtra(EXTRA + "FILENAME", "Audio167389_playlist.json");
        long before = System.currentTimeMillis();

        run(Audio167389_PlaylistManager.class, save);

        assertEquals(PlaylistStatus.SAVED, Audio167389_PlaylistManager.readStatus(app));
        Intent saved = lastBroadcast();
        assertEquals(PKG + "Audio167389.PlaylistManager.broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("Audio167389_playlist.json", saved.getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(app, "Audio167389_playlist.json");
        assertTrue(reader.timestamp >= before && reader.timestamp <= System.currentTimeMillis());
        assertEquals("Audio167389/playlist", reader.toPlaylist(app).id);
        assertFalse(app.getFileStreamPath("Audio167389_playlist.json.tmp").exists());
    }

    @Test
    public void cancel_stopsTheQueuedLoad() throws Exception {
        Playlist shell = new Playlist.PlaylistBuilder("Audio167393/playlist", null).build();
        Audio167393_PlaylistManager.setCurrentPlaylist(shell);
        saveFile(screenPlaylist("Audio167393"), "Audio167393_playlist.json", 0);
        Intent cancel = job("Audio167393", Audio167393_PlaylistManager.class, "CANCEL");
        Audio167393_PlaylistManager service =
                Robolectric.buildService(Audio167393_PlaylistManager.class, cancel).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());

        service.onHandleIntent(load("Audio167393", DAY));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio167393_PlaylistManager.readStatus(app));
        Intent error = lastBroadcast();
        assertEquals(PKG + "Audio167393.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio167393_playlist.json", error.getStringExtra(EXTRA + "FILENAME"));
        // The cancelled load did not replace the shared playlist.
        assertTrue(Audio167393_PlaylistManager.getCurrentPlaylist() == shell);
    }

    @Test
    public void cancelThenExpand_reportsTheCancelOnceInEveryManager() {
        Playlist shell = new Playlist.PlaylistBuilder("shell", null).build();
        Audio167136_PlaylistManager.setCurrentPlaylist(shell);
        Audio167386_PlaylistManager.setCurrentPlaylist(shell);
        Audio167389_PlaylistManager.setCurrentPlaylist(shell);
        Audio167392_PlaylistManager.setCurrentPlaylist(shell);
        Audio167393_PlaylistManager.setCurrentPlaylist(shell);
        Audio167394_PlaylistManager.setCurrentPlaylist(shell);
        for (String screen : new String[] {"Audio167136", "Audio167386", "Audio167389", "Audio167392",
                "Audio167393", "Audio167394"}) {
            Class<? extends IntentService> manager = manager(screen);
            IntentServiceController<? extends IntentService> expand =
                    Robolectric.buildIntentService(manager, job(screen, manager, "EXPAND")).create();
            expand.get().onStartCommand(job(screen, manager, "CANCEL"), 0, 1);
            int before = broadcasts().size();

            expand.handleIntent();

            assertEquals(screen, before + 1, broadcasts().size());
            assertEquals(screen, "CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, "shell", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(screen, "CANCELLED_EXPANDING",
                    app.getSharedPreferences(PKG + screen + ".PlaylistManager", 0).getString("STATUS", null));
        }
    }

    // ---- rules ---------------------------------------------------------------------------------

    @Test
    public void staleness_futureStampIsStale_andMaxAgeZeroAcceptsAnyAge() throws Exception {
        saveFile(screenPlaylist("Audio167386"), "Audio167386_playlist.json", -3600000L);
        run(Audio167386_PlaylistManager.class, load("Audio167386", DAY));
        assertEquals(PlaylistStatus.STALE, Audio167386_PlaylistManager.readStatus(app));

        saveFile(screenPlaylist("Audio167386"), "Audio167386_playlist.json", 30 * DAY);
        run(Audio167386_PlaylistManager.class, load("Audio167386", 0));
        assertEquals(PlaylistStatus.FRESH, Audio167386_PlaylistManager.readStatus(app));
        assertEquals(3, Audio167386_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void unreadableFile_isErrorLoading() throws Exception {
        OutputStream out = app.openFileOutput("Audio167389_playlist.json", 0);
        out.write("{\"timestamp\": 1, \"tracks\": [".getBytes(StandardCharsets.UTF_8));
        out.close();
        run(Audio167389_PlaylistManager.class, load("Audio167389", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio167389_PlaylistManager.readStatus(app));
        assertNotLoaded("Audio167389", "ERROR_LOADING");
    }

    @Test
    public void cancelDuringExpansion_stopsTheFetch() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        startServer();
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            reply(exchange, 200, "#EXTM3U\nhttp://127.0.0.1/a.mp3\nhttp://127.0.0.1/b.mp3\n");
        });
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "n");
        Thread worker = new Thread(() -> builder.addTracks(
                new String[] {url("/slow.m3u"), "audio167136_1.ogg"}, new String[] {"", ""},
                new String[] {"", ""}, new String[] {"playlist", "asset"}));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(builder.isRunning());

        builder.cancel();
        release.countDown();
        worker.join(10000);

        assertFalse(worker.isAlive());
        assertTrue(builder.isCancelled());
        assertFalse(builder.isRunning());
        assertEquals(0, builder.build().size());
    }

    @Test
    public void playlistEntries_areExpandedFromM3uAndPls() throws Exception {
        startServer();
        server.createContext("/lists/radio.m3u", exchange -> reply(exchange, 200,
                "#EXTM3U\n#EXTINF:-1,Live Radio\nhttp://127.0.0.1:1/live\n\n#EXTINF:120,Song\nsong.mp3\n"));
        server.createContext("/station.pls", exchange -> reply(exchange, 200,
                "[playlist]\nNumberOfEntries=2\nFile2=http://127.0.0.1:1/two.mp3\nLength2=60\n"
                        + "File1=http://127.0.0.1:1/one\nTitle1=One\nLength1=-1\nVersion=2\n"));

        Playlist playlist = new Playlist.PlaylistBuilder("p", "n").addTracks(
                new String[] {url("/lists/radio.m3u"), url("/station.pls")},
                new String[] {"Radio", "Station"}, new String[] {"d1", "d2"},
                new String[] {"playlist", "PLAYLIST"}).build();

        assertEquals(4, playlist.size());
        assertItem(playlist.getItem(0), "http://127.0.0.1:1/live", "Live Radio", AudioItem.TrackType.STREAM);
        assertItem(playlist.getItem(1), url("/lists/song.mp3"), "Song", AudioItem.TrackType.URL);
        assertItem(playlist.getItem(2), "http://127.0.0.1:1/one", "One", AudioItem.TrackType.STREAM);
        assertItem(playlist.getItem(3), "http://127.0.0.1:1/two.mp3", "Station", AudioItem.TrackType.URL);
        assertEquals("d2", playlist.getItem(3).description);
    }

    @Test
    public void playlistEntryThatCannotBeFetched_failsTheBuild() throws Exception {
        startServer();
        server.createContext("/gone.m3u", exchange -> reply(exchange, 404, "gone"));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "n").addTracks(
                new String[] {url("/gone.m3u")}, new String[] {"t"}, new String[] {"d"},
                new String[] {"playlist"});

        assertNull(builder.build());
    }

    @Test
    public void indexQueries_giveNullOrMinusOneOutOfRange() {
        Playlist playlist = screenPlaylist("Audio167392");

        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertNull(playlist.getUri(3));
        assertFalse(playlist.isValidIndex(-1));
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isCurrentIndex(-1));
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(-1, playlist.indexOf("audio167392_9.ogg"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The list a non-expandable screen builds from its four resource arrays. */
    private Playlist screenPlaylist(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = screen + "/playlist";
        return builder.withResources(app, arrayId(screen + "_track_files"), arrayId(screen + "_track_titles"),
                arrayId(screen + "_track_descriptions"), arrayId(screen + "_track_types")).build();
    }

    private int arrayId(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /** Saves the playlist as a manager would, then dates the file back by ageMillis. */
    private void saveFile(Playlist playlist, String filename, long ageMillis) throws Exception {
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.save(app, filename);
        JSONObject json = new JSONObject(new String(
                java.nio.file.Files.readAllBytes(app.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        OutputStream out = app.openFileOutput(filename, 0);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private Intent job(String screen, Class<? extends IntentService> manager, String action) {
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    private static Class<? extends IntentService> manager(String screen) {
        try {
            return Class.forName(PKG + screen + "_PlaylistManager").asSubclass(IntentService.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen's loadPlaylist(maxAge). */
    private Intent load(String screen, long maxAge) {
        Intent intent = job(screen, manager(screen), "LOAD");
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** Starts the manager and runs the job as its worker thread would. */
    private <T extends IntentService> void run(Class<T> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = broadcasts();
        assertFalse("no broadcast", sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    private void assertNotLoaded(String screen, String status) {
        Intent notLoaded = lastBroadcast();
        assertEquals(PKG + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals(status, notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(screen + "_playlist.json", notLoaded.getStringExtra(EXTRA + "FILENAME"));
    }

    private static void assertItem(AudioItem item, String uri, String title, AudioItem.TrackType type) {
        assertNotNull(item);
        assertEquals(uri, item.uri);
        assertEquals(title, item.title);
        assertEquals(type, item.type);
    }

    private void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

/*
 * Robolectric tests of AudioCacheService's download, cancel, delete and cache-file switching, plus
 * its error paths. A local HttpServer serves a full track, an HTML page, a slow track held back by
 * two latches, and a 404. startService keeps one service instance. runNext pops the next started
 * intent, runs the matching IntentService on the test thread and then idles the main looper.
 * Broadcasts are checked through the shadow application's record, and lastBroadcast picks the
 * newest one with a given action. Only cancelsRunningDownload uses a second thread, because its
 * download blocks until the test releases the server.
 */
package com.dradario.musiksholawatoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.dradario.musiksholawatoffline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService started with its intents (or called through its LocalBinder, as a bound
 * screen does), with the services it starts driven as the system would: each started intent is
 * handed to a service built for it, and the broadcasts are delivered by idling the main looper.
 * Tracks come from an HTTP server on 127.0.0.1 that the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Filled with i cast to byte, a pattern repeating every 256 bytes, so a dropped or shifted
     * chunk makes assertArrayEquals fail.
     */
    private static final byte[] TRACK = new byte[40000];
    static {
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
    }

    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Counted down once /slow.mp3 has flushed its first 1000 bytes, so the test knows the download
     * is under way.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds /slow.mp3 back after its first part until the test releases it, or for 10 seconds at
     * most.
     */
    private final CountDownLatch sendRest = new CountDownLatch(1);
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted for every test except noDownloadWithoutStorage, which unmounts it
        // again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 makes the system pick a free port, and base reads that port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the Accept header the downloader sends, for the check in
        // downloadsRemoteTrackIntoCache.
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        // Answers 200 with an HTML body under a .mp3 path, so only the content type tells the
        // downloader that this is not audio.
        server.createContext("/page.mp3", exchange -> {
            byte[] html = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        // Declares the full length but sends only 1000 bytes, then waits. The download therefore
        // stays in progress until cancelled or released, and a write failing after the client
        // leaves is ignored.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, 1000);
                out.flush();
                firstPartSent.countDown();
                sendRest.await(10, TimeUnit.SECONDS);
                out.write(TRACK, 1000, TRACK.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.createContext("/gone.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Releases a /slow.mp3 handler that may still be waiting, so its thread does not stay
        // blocked for up to 10 seconds.
        sendRest.countDown();
        server.stop(0);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void downloadsRemoteTrackIntoCache() throws Exception {
        String uri = base + "/track.mp3";
        startService(download(uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
        // Right after the start command, before any downloader has run, the item is only QUEUED.
        assertEquals(CacheState.QUEUED, service.getStatus(uri));

        Intent toDownloader = runNext(FileDownloader.class);
        // Shows that the downloader asked for audio content.
        assertEquals("audio/*", acceptHeader);
        String path = service.getPath(uri);
        assertEquals(path, toDownloader.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The downloaded file lies inside the cache directory.
        assertTrue(path.startsWith(service.getCachePath() + File.separator));
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        Intent downloaded = lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The autoplay flag of the request is carried through to the DOWNLOADED broadcast.
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        Intent status = lastBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals(CacheState.DOWNLOADED.name(), status.getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    public void refusesAnswerOfRefusedType() throws Exception {
        String uri = base + "/page.mp3";
        startService(download(uri));
        runNext(FileDownloader.class);

        // The 200 answer is still refused, and neither the final file nor the temp file is left
        // behind.
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
        String message = lastBroadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        // The error message names the refused content type.
        assertTrue(message, message.contains("text/html"));
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        startService(download(uri));
        Intent toDownloader = nextStarted(FileDownloader.class);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, toDownloader).create();
        // A separate thread is needed because onHandleIntent blocks on the held-back server, and
        // the test must still send the cancel meanwhile.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(toDownloader));
        worker.start();
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // Delivers the progress broadcasts the downloader posted, which is what moves the status
        // to DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, service.getStatus(uri));

        // a bound screen cancels; its cancel intent reaches the running downloader
        bound().cancelDownload(uri);
        Intent cancel = nextStarted(FileDownloader.class);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // The cancel intent goes to the same downloader instance that is still running, with start
        // id 2, as the system would deliver a second start.
        downloader.withIntent(cancel).startCommand(0, 2);
        // Lets the server finish, so the worker's blocked read returns and it can notice the
        // cancel.
        sendRest.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        // After a cancel, no final file and no temp file remain.
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getTempPath(uri)).exists());
        downloader.destroy();
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = base + "/track.mp3";
        startService(download(uri));
        runNext(FileDownloader.class);
        String path = service.getPath(uri);
        assertTrue(new File(path).exists());

        startService(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // FileDeleter runs on a background thread and answers on the main looper
        for (int i = 0; i < 500 && service.isCached(uri); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // A deleted item stays in the map as READY rather than being removed.
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertEquals(path, lastBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void switchesToAnotherCacheFile() throws Exception {
        String uri = base + "/track.mp3";
        // ACTION_START creates the service before the test binds to it.
        startService(new Intent(AudioCacheService.ACTION_START));
        AudioCacheService bound = bound();
        // Switching to a cache file starts an AudioCacheLoader, which runNext runs at once.
        bound.switchCache("A_cache.dat");
        runNext(AudioCacheLoader.class);
        startService(download(uri));
        runNext(FileDownloader.class);
        // A progress value is stored so the round trip through files A and B can show it is kept.
        bound.setProgress(uri, 1234);
        String path = bound.getPath(uri);

        // A is saved, then B (not there yet) is loaded as an empty map
        bound.switchCache("B_cache.dat");
        // The current map is saved before the new one is loaded, so the saver is started first.
        runNext(AudioCacheSaver.class);
        assertTrue(new File(app.getFilesDir(), "A_cache.dat").exists());
        runNext(AudioCacheLoader.class);
        assertFalse(bound.contains(uri));
        assertEquals("B_cache.dat", lastBroadcast(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // and back: B is saved, A comes back as it was
        bound.switchCache("A_cache.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertTrue(bound.isCached(uri));
        assertEquals(path, bound.getPath(uri));
        // Progress, path and status all survive the save to A_cache.dat and the load back.
        assertEquals(1234, bound.getItem(uri).progress);
        assertEquals(CacheState.DOWNLOADED, bound.getStatus(uri));

        // the loaded map reports its status changes again
        bound.setStatus(uri, CacheState.PLAYING);
        assertEquals(CacheState.PLAYING.name(),
                lastBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    // ------------------------------------------------------------------ error paths

    @Test
    public void damagedMapFileKeepsCurrentMap() throws Exception {
        String uri = base + "/track.mp3";
        // Five bytes that are not a valid map, so the load must fail.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad_cache.dat"))) {
            out.write(new byte[] {0, 0, 0, 3, 1});
        }
        startService(download(uri));
        runNext(FileDownloader.class);

        startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "bad_cache.dat"));
        runNext(AudioCacheLoader.class);

        assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_ERROR));
        // The failed load leaves the map loaded earlier in place, so the downloaded track is still
        // cached.
        assertTrue(service.isCached(uri));
    }

    @Test
    public void httpErrorIsReported() throws Exception {
        String uri = base + "/gone.mp3";
        startService(download(uri));
        runNext(FileDownloader.class);

        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        String message = lastBroadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("404"));
    }

    @Test
    public void noDownloadWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String uri = base + "/track.mp3";
        startService(download(uri));

        // With storage unmounted, no downloader is started and the uri is not even added to the
        // map.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.contains(uri));
    }

    @Test
    public void cachedTrackIsNotDownloadedAgain() throws Exception {
        String uri = base + "/track.mp3";
        startService(download(uri));
        runNext(FileDownloader.class);
        String path = service.getPath(uri);

        startService(download(uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));

        // An already cached track starts no new download.
        assertNull(shadowOf(app).getNextStartedService());
        // The status becomes READY rather than staying DOWNLOADED.
        assertEquals(CacheState.READY, service.getStatus(uri));
        Intent already = lastBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertEquals(path, already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The ALREADY_IN_CACHE broadcast carries the cached path and the autoplay flag, so a
        // screen can play the file at once.
        assertTrue(already.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    }

    // ------------------------------------------------------------------ driving the services

    private static Intent download(String uri) {
        // The download request the screens send, with the remote uri as its only extra.
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /** Starts AudioCacheService (created once) with the intent, as the screens do. */
    private void startService(Intent intent) {
        // The service is built once and then reused, so its in-memory map carries over between
        // calls within a test. Later intents go straight to onStartCommand with start id 2.
        if (service == null) {
            service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
        } else {
            service.onStartCommand(intent, 0, 2);
        }
        // Delivers the broadcasts and posted work caused by the start command before the test
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service object a bound screen gets through the LocalBinder. */
    private AudioCacheService bound() {
        // The binder holds the service only through the serviceRef reference, so this returns the
        // same object the test already drives.
        return (AudioCacheService) ((LocalBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started", intent);
        // Fails with a clear message if a different service was started next.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands the next started intent to a new service of that class and delivers its broadcasts. */
    private <T extends IntentService> Intent runNext(Class<T> serviceClass) throws Exception {
        Intent intent = nextStarted(serviceClass);
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        // Reflection finds the onHandleIntent declared by the subclass, which cannot be called
        // through T because IntentService declares it protected in another package. Exceptions
        // arrive wrapped in InvocationTargetException.
        serviceClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(controller.get(), intent);
        controller.destroy();
        // Delivers the broadcasts the handler sent, so status checks right after runNext see their
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the end, so the newest broadcast with the action is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no broadcast " + action);
    }
}

/*
 * Drives the cache service with started intents against a local HTTP server on a free loopback
 * port. It then checks the broadcasts sent, the file on disk and the service's own record of each
 * URI. start() installs the host, makes the delete task run in place, and serves two paths: one
 * answers with audio/mpeg, the other with HTML. send() starts an intent and lets Host run it, so
 * every assertion after a send sees finished work. The requests counter shows whether a second
 * download reached the network at all.
 */
package com.mivoro.surahalbaqara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The cache service as a screen drives it: its intents, its broadcasts and the bound service. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body served for /track.mp3; the download test compares the cached file with it byte for
     * byte.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private HttpServer server;
    /**
     * Counts replies on either path; a value still at 1 after a second download proves the cache
     * answered it.
     */
    private int requests;
    /**
     * Scheme, loopback host and the port picked at start, so every URI built from it reaches this
     * server.
     */
    private String base;
    /**
     * The single instance Host keeps for this class, so direct calls see the same cache the
     * started intents changed.
     */
    private AudioCacheService service;

    @Before
    public void start() throws IOException {
        Host.install();
        // the delete task runs in place, its result on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", AUDIO));
        // Status 200 with an HTML body, so only the content type can tell the service that this
        // reply is not audio.
        server.createContext("/moved.mp3", exchange -> reply(exchange, "text/html; charset=UTF-8",
                "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8)));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Host creates the service on first use and reuses it for every intent sent below.
        service = Host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        // Delay 0 stops at once, freeing the port before the next test binds a new one.
        server.stop(0);
    }

    private void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        requests++;
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declaring the exact length sends a fixed-length body rather than a chunked one.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void send(String action, String extra, String value) {
        Host.app().startService(new Intent(action, null, Host.app(), AudioCacheService.class).putExtra(extra, value));
        // Runs the queued intent and idles the main looper, so the service's broadcasts exist
        // before the caller looks for them.
        Host.runStartedServices();
    }

    /** The last broadcast sent with this action, or null. */
    private Intent broadcast(String action) {
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // Walks from the end, so a repeated action yields its newest intent, such as the second
        // STATUS_CHANGE after two changes.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    private String download(String uri) {
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // Asked after the download ran; in the HTML case a path still comes back although no file
        // is written there.
        return service.getFilePath(uri);
    }

    @Test
    public void downloadCachesTheFileAndAnswersFromCacheAfter() throws IOException {
        String uri = base + "/track.mp3";
        String path = download(uri);

        Intent done = broadcast(AudioCacheService.BROADCAST_ITEM_DOWNLOADED);
        assertNotNull(done);
        assertEquals(uri, done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertNotNull(broadcast(AudioCacheService.BROADCAST_DOWNLOADING));
        assertEquals("DOWNLOADED", broadcast(AudioCacheService.BROADCAST_STATUS_CHANGE)
                .getStringExtra(AudioCacheService.EXTRA_STATUS));

        // A second download of the same URI leaves requests at 1, answers ALREADY_IN_CACHE with
        // the same path and moves the status from DOWNLOADED to READY.
        download(uri);
        assertEquals(1, requests);
        assertEquals(path, broadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void htmlReplyIsRefused() {
        String uri = base + "/moved.mp3";
        String path = download(uri);

        // The server was reached once, yet nothing is kept: no file, not cached, status ERROR and
        // no ITEM_DOWNLOADED broadcast.
        assertEquals(1, requests);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertNotNull(broadcast(AudioCacheService.BROADCAST_ERROR));
        assertNull(broadcast(AudioCacheService.BROADCAST_ITEM_DOWNLOADED));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/track.mp3";
        String path = download(uri);
        assertTrue(new File(path).exists());

        // The delete runs on the executor set in start(), so its result is posted to the main
        // looper, which send then idles.
        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheState.READY, service.getStatus(uri));
        Intent deleted = broadcast(AudioCacheService.BROADCAST_ITEM_DELETED);
        assertNotNull(deleted);
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void savedCacheLoadsBackTheSameMap() {
        // Builds entries of several kinds: a downloaded item with a path, progress and PAUSED
        // status, and an item b that has only a status.
        service.setDownloaded("a", true);
        service.setPath("a", "a.mp3");
        service.setProgressStatus("a", 1234, CacheState.PAUSED);
        service.setStatus("b", CacheState.QUEUED);
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        assertEquals("test_cache.dat", broadcast(AudioCacheService.BROADCAST_SAVED)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Holds the map that was saved, so the test can show that loading replaces the object
        // rather than updating it in place.
        PlayerLoader saved = service.cache;
        // Changes made after the save that the load must undo: a's progress, b's status and the
        // new item c.
        service.setProgress("a", 0);
        service.setStatus("b", CacheState.ERROR);
        service.setDownloaded("c", true);
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "test_cache.dat");

        assertNotNull(broadcast(AudioCacheService.BROADCAST_LOADED));
        assertNotSame(saved, service.cache);
        assertTrue(service.isCached("a"));
        // The stored path is relative, and getFilePath prefixes the cache folder, giving
        // getCacheFolder() + "a.mp3".
        assertEquals(service.getCacheFolder() + "a.mp3", service.getFilePath("a"));
        assertEquals(1234, service.getItem("a").progress);
        assertEquals(CacheState.PAUSED, service.getStatus("a"));
        assertEquals(CacheState.QUEUED, service.getStatus("b"));
        assertFalse(service.isCached("b"));
        // c was added after the save, so the loaded map has no entry for it.
        assertFalse(service.hasItem("c"));

        // the loaded map reports its changes too
        service.setStatus("b", CacheState.DOWNLOADING);
        // STATUS_CHANGE still carries the state name as its status extra after the swap.
        assertEquals("DOWNLOADING", broadcast(AudioCacheService.BROADCAST_STATUS_CHANGE)
                .getStringExtra(AudioCacheService.EXTRA_STATUS));
    }
}

package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache driven through AudioCacheService's intents, its helper services and a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by every action, extra and broadcast name the tests build.
     */
    private static final String X = "com.britero.ProverbiosArabes.";
    private static final String CURRENT = "audio_cache.dat";
    /**
     * Forty thousand bytes, all set to 7 in setUp; the slow reply sends 20000 of them, waits, then
     * sends the other 20000.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * Short class names without their leading dot; run() delivers intents for these services and
     * records every other one in others.
     */
    private static final List<String> RUN_HERE = Arrays.asList("AudioCacheService", "FileDownloader",
            "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater");
    private static final String OTHER = "other.dat";

    private final ServiceHost host = new ServiceHost();
    private final List<Intent> others = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service hands a downloader's error message on as ERROR_MESSAGE.
            String message = intent.getStringExtra(X + "extra.ERROR_MESSAGE");
            // Strips the broadcast prefix and appends any message, so an ERROR broadcast carrying
            // "Refused text/html" is stored as "ERROR Refused text/html" for seen() to match.
            events.add(intent.getAction().substring((X + "AudioCache.broadcast.").length())
                    + (message != null ? " " + message : ""));
        }
    };
    /**
     * Opened by the slow handler once its first half is flushed, so the test knows the transfer is
     * under way.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds the slow handler before its second half; tearDown also opens it so a handler still
     * waiting can finish before the server stops.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService svc;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", ex -> reply(ex, "audio/wav", AUDIO, false));
        server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.createContext("/slow.wav", ex -> reply(ex, "audio/wav", AUDIO, true));
        server.start();
        // The background part of async tasks now runs inline on the calling thread instead of a
        // pool, so the loader and saver finish inside deliver() and run().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        // Lets broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        svc = host.service(AudioCacheService.class);
        // As the audio screen's cache connection does.
        svc.setCurrentCache(CURRENT, false);
        // Lets the load started by setCurrentCache finish; the clear then drops its broadcasts so
        // each test sees only its own events.
        run();
        events.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.shutdown();
        resume.countDown();
        server.stop(0);
        for (String name : new String[]{CURRENT, OTHER}) {
            // The cache registry is static and outlives a single test, so both names are cleared
            // to keep one test's maps out of the next.
            AudioCacheService.putCache(name, null);
        }
    }

    // The slow reply sends half, then waits for the test.
    private void reply(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // The full length is announced even for the slow reply, so the client keeps reading for
        // the second half instead of ending after the first.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            int half = slow ? body.length / 2 : body.length;
            out.write(body, 0, half);
            out.flush();
            if (slow) {
                halfSent.countDown();
                // The ten-second limit keeps a test that never resumes from hanging; on timeout
                // the rest of the body is written anyway.
                resume.await(10, TimeUnit.SECONDS);
            }
            out.write(body, half, body.length - half);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Delivers started intents to the cache's services; the rest are only recorded.
    private void run() {
        while (true) {
            // Idling first runs posted work, which may start more services; the loop ends only
            // once a pass finds no started service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(host.app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // For classes in the app package the short name has a leading dot, e.g.
            // ".FileDownloader", which substring(1) removes before the lookup.
            if (RUN_HERE.contains(intent.getComponent().getShortClassName().substring(1))) {
                host.deliver(intent);
            } else {
                others.add(intent);
            }
        }
    }

    private Intent action(String name, String uri) {
        return new Intent(X + "AudioCache.action." + name, null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri);
    }

    private Intent autoplay(String uri) {
        Intent play = new Intent(X + "audio.action.PLAY", null, host.app, AudioService.class);
        // The PLAY intent for AudioService is wrapped as an immutable PendingIntent that the
        // service fires once the download ends.
        return action("DOWNLOAD", uri).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT",
                PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE));
    }

    // Whether an event starting with the text came since the last call.
    private boolean seen(String start) {
        // A prefix match lets "ERROR" checks include the message; the clear means each call looks
        // only at events since the previous one.
        boolean found = events.stream().anyMatch(event -> event.startsWith(start));
        events.clear();
        return found;
    }

    @Test
    public void downloadIsCachedSurvivesSaveAndLoadAndIsDeleted() throws Exception {
        String uri = url("/track.wav");
        host.deliver(autoplay(uri));
        run();
        File file = new File(svc.getFilePath(uri));
        assertEquals(svc.getCachePath(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // No ".part" file is left beside the finished download.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, svc.getCacheItem(uri).status);
        assertTrue(svc.getCacheItem(uri).saved);
        // AudioService is not in RUN_HERE, so the autoplay PLAY intent is only recorded, as the
        // first entry in others.
        assertEquals(X + "audio.action.PLAY", others.get(0).getAction());
        assertTrue(seen("DOWNLOADED"));

        // The file is there: no second download.
        host.deliver(action("DOWNLOAD", uri));
        run();
        assertTrue(seen("ALREADY_IN_CACHE"));
        // Answering from the cache shows no foreground notification.
        assertNull(shadowOf(svc).getLastForegroundNotification());

        svc.setPlaybackPosition(uri, 4321);
        host.deliver(action("SAVE_CACHE", null));
        run();
        assertTrue(seen("SAVED"));
        host.deliver(action("LOAD_CACHE", null));
        // Only the loader's intent is delivered and the looper is not idled, so the freshly read
        // map can be inspected before run() applies it.
        host.deliver(shadowOf(host.app).getNextStartedService());
        AudioCacheMap loaded = AudioCacheService.getCache(CURRENT);
        // The loaded map is a new object registered under CURRENT but not yet current.
        assertNotSame(svc.currentCache, loaded);
        CacheItem item = loaded.getItem(uri);
        // Read back from the file, the item is READY rather than DOWNLOADED, and keeps its file
        // name and the saved position 4321.
        assertEquals(CacheItem.ItemStatus.READY, item.status);
        assertTrue(item.saved);
        assertEquals(svc.getCacheItem(uri).fileName, item.fileName);
        assertEquals(4321, item.playbackPosition);
        run();
        assertTrue(seen("LOADED"));
        assertSame(loaded, svc.currentCache);

        host.deliver(action("DELETE", uri));
        run();
        assertTrue(seen("DELETED"));
        assertFalse(file.exists());
        assertFalse(svc.isReady(uri));
    }

    @Test
    public void htmlCancelledAndOfflineDownloadsLeaveNoFile() throws Exception {
        String page = url("/page.html");
        host.deliver(action("DOWNLOAD", page));
        run();
        assertEquals(CacheItem.ItemStatus.ERROR, svc.getCacheItem(page).status);
        assertTrue(seen("ERROR Refused text/html"));
        assertFalse(new File(svc.getFilePath(page)).exists());

        // Cancelled from the screen's menu while the worker is busy with it.
        String slow = url("/slow.wav");
        host.deliver(action("DOWNLOAD", slow));
        // The FileDownloader request is taken out before run() so a separate worker thread can run
        // it.
        Intent request = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        Thread worker = new Thread(() -> host.deliver(request));
        worker.start();
        // Waits until the server has sent half the body, so the cancel lands mid-transfer.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // CANCEL goes straight to onStartCommand on the test's thread while the worker is still
        // blocked reading.
        downloader.onStartCommand(new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", slow)
                .putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 1);
        resume.countDown();
        worker.join(10000);
        run();
        assertEquals(CacheItem.ItemStatus.CANCELLED, svc.getCacheItem(slow).status);
        assertFalse(new File(svc.getFilePath(slow)).exists());
        // Neither the final file nor the temporary file remains.
        assertFalse(new File(svc.currentCache.getTempFilePath(slow)).exists());

        // With no active network, DOWNLOAD starts no service, caches nothing and shows no
        // notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String track = url("/track.wav");
        host.deliver(action("DOWNLOAD", track));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(svc.isCached(track));
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }

    @Test
    public void downloadQueuedForAnotherFileIsRecordedThere() throws Exception {
        // Queued for the current file, which the screen's connection then trades for another.
        String uri = url("/track.wav");
        host.deliver(autoplay(uri));
        Intent request = shadowOf(host.app).getNextStartedService();
        // The current map is registered and saved under its name so it can be read back after the
        // switch.
        AudioCacheService.putCache(svc.currentFileName, svc.currentCache);
        svc.saveCache(svc.currentFileName);
        svc.setCurrentCache(OTHER, false);
        host.deliver(request);
        run();
        // The download is not recorded in OTHER, yet the PLAY intent and the DOWNLOADED broadcast
        // still come.
        assertFalse(svc.isCached(uri));
        assertEquals(X + "audio.action.PLAY", others.get(0).getAction());
        assertTrue(seen("DOWNLOADED"));
        // Clearing the registration makes setCurrentCache load CURRENT from its file, where the
        // item now shows as DOWNLOADED.
        AudioCacheService.putCache(CURRENT, null);
        svc.setCurrentCache(CURRENT, false);
        run();
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, svc.getCacheItem(uri).status);
        assertTrue(new File(svc.getFilePath(uri)).exists());
    }

    @Test
    public void aRefusedDownloadAndALoadEndingAfterASwitchAreReleased() throws Exception {
        // Both started for the current file; the screen then makes an already registered map current.
        String page = url("/page.html");
        host.deliver(action("DOWNLOAD", page));
        Intent download = shadowOf(host.app).getNextStartedService();
        // Saved while the page's item is still QUEUED; the following run() completes the save.
        svc.saveCache(CURRENT);
        run();
        svc.loadCache(CURRENT);
        Intent load = shadowOf(host.app).getNextStartedService();
        // A fresh map registered under OTHER becomes current without any load.
        AudioCacheService.putCache(OTHER, new AudioCacheMap(AudioCacheService.DEFAULT_SIZE, null));
        svc.setCurrentCache(OTHER, false);
        host.deliver(download);
        host.deliver(load);
        run();
        assertTrue(seen("ERROR Refused text/html"));
        // Both jobs were delivered after the switch; the refused download is no longer counted as
        // downloading and no foreground notification is left.
        assertFalse(svc.isDownloading(page));
        assertNull(shadowOf(svc).getLastForegroundNotification());
        // Back to the first file, which loads again.
        AudioCacheService.putCache(CURRENT, null);
        svc.setCurrentCache(CURRENT, false);
        run();
        assertTrue(seen("LOADED"));
        // The reload reads the file saved before the download ran, so the page's item is QUEUED
        // again.
        assertEquals(CacheItem.ItemStatus.QUEUED, svc.getCacheItem(page).status);
    }
}

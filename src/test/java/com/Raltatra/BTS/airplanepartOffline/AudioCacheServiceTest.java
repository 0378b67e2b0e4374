/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server. HostServices creates,
 * starts and destroys the services and runs queued work until a condition holds. Each test starts
 * from a cache attached to audio_cache.dat and waits either on a cache item's status or on a local
 * broadcast recorded in seen. The tests cover downloads, reloading, cancelling, deleting, merging
 * an old map file, and downloads recorded under another map file. slowRest lets one response stall
 * halfway, so a download can be caught while in progress.
 */
package com.Raltatra.BTS.airplanepartOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "com.example.BTS.airplanepartOffline.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private final List<String> seen = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The shared prefix X is stripped from each action, so assertions compare short names
            // such as AudioCache.broadcast.SAVED.
            seen.add(intent.getAction().replace(X, ""));
        }
    };
    private HttpServer server;
    private String base;
    private HostServices host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes a free port. The cached thread pool lets the stalled slow.mp3 response hold
        // a thread without blocking other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each map file the tests use is registered with null before the cache starts; the reload
        // test makes the same call between destroyAll and startCache.
        for (String name : new String[] {"audio_cache.dat", "old.dat", "other.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(X + "AudioCache.broadcast." + event);
        }
        filter.addAction(X + "AudioCacheUpdater.broadcast.SAVED");
        // A local broadcast matches only a filter holding all of its categories, so the filter
        // lists CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host = new HostServices(app);
        startCache();
    }

    @After
    public void tearDown() {
        // Released before the server stops, so a slow.mp3 response still parked in serve can
        // finish.
        slowRest.countDown();
        host.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** song.mp3 and slow.mp3 (its second half waits for slowRest) are audio; page.html is not. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.equals("/slow.mp3");
        if (!slow && !path.equals("/song.mp3") && !path.equals("/page.html")) {
            // A length of -1 sends no body, so missing.mp3 gets a bare 404.
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The declared 20000 bytes are written in two halves. Flushing the first half lets a
        // slow.mp3 download reach DOWNLOADING while the server waits on slowRest.
        exchange.sendResponseHeaders(200, 20000);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[10000]);
            out.flush();
            if (slow) {
                slowRest.await();
            }
            out.write(new byte[10000]);
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void startCache() {
        cache = host.service(AudioCacheService.class);
        cache.changeFile("audio_cache.dat");
        // Runs queued work until the loader service has stopped, so the map file has been read
        // before a test begins.
        host.runUntil(() -> !host.isRunning(AudioCacheLoader.class));
    }

    private void send(String action, String uri) {
        host.start(new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri));
    }

    private String download(String name, CacheItem.Status end) {
        String uri = base + name;
        send("DOWNLOAD", uri);
        // Drives the host loop until the item reaches the wanted status, such as DOWNLOADED, ERROR
        // or DOWNLOADING.
        host.runUntil(() -> cache.getCacheItem(uri).status == end);
        return uri;
    }

    @Test
    public void downloadIsSavedAndLoadedBackAndThenAlreadyInCache() {
        String uri = download("song.mp3", CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getLocalPath(uri));
        // The file holds both 10000 byte halves.
        assertEquals(20000, file.length());
        host.runUntil(() -> seen.contains("AudioCache.broadcast.SAVED"));

        host.destroyAll();
        // The map is registered with null again after the services are destroyed. The restarted
        // cache must then read it back from audio_cache.dat, which the LOADED broadcast and the
        // unchanged local path confirm.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        startCache();
        assertTrue(seen.contains("AudioCache.broadcast.LOADED"));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(file.getPath(), cache.getLocalPath(uri));

        send("DOWNLOAD", uri);
        host.runUntil(() -> seen.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // A second download request for a cached uri leaves the item READY and posts no download
        // notification.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedMimeTypeAndMissingFileEndInError() {
        // page.html is served as text/html and missing.mp3 as a 404. Both end in ERROR without
        // being marked as downloaded.
        assertFalse(cache.isDownloaded(download("page.html", CacheItem.Status.ERROR)));
        assertFalse(cache.isDownloaded(download("missing.mp3", CacheItem.Status.ERROR)));
    }

    @Test
    public void cancelDownloadEndsCancelled() {
        // Returns once the first half has arrived and the response is stalled, so the cancel lands
        // mid-download.
        String uri = download("slow.mp3", CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(uri);
        host.run();
        // The second half is released only after the cancel. The item must still end CANCELLED,
        // with no file left at its local path.
        slowRest.countDown();
        host.runUntil(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getLocalPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = download("song.mp3", CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getLocalPath(uri));
        send("DELETE", uri);
        host.runUntil(() -> seen.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillRecorded() {
        String uri = download("song.mp3", CacheItem.Status.DOWNLOADED);
        send("DELETE", uri);
        // The services are destroyed right after the delete is sent, so the outcome is checked
        // through the static getCacheMap rather than through a live service.
        host.destroyAll();
        host.runUntil(() -> !AudioCacheService.getCacheMap("audio_cache.dat").isDownloaded(uri));
        assertFalse(new File(AudioCacheService.getCacheMap("audio_cache.dat").getLocalPath(uri)).exists());
    }

    @Test
    public void mergeAndDeleteFoldsTheOldFileIn() throws Exception {
        // An old map with one downloaded entry, saved as old.dat to be folded into the current
        // map.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("http://host/a.mp3", true);
        old.setLocalPath("http://host/a.mp3", "/music/a.mp3");
        old.save(app, "old.dat");

        cache.mergeAndDelete("old.dat");
        // Waits for the old file to be removed; the entry and its local path must then be in the
        // audio_cache.dat map.
        host.runUntil(() -> !app.getFileStreamPath("old.dat").exists());
        assertTrue(cache.isDownloaded("http://host/a.mp3"));
        assertEquals("/music/a.mp3", AudioCacheService.getCacheMap("audio_cache.dat").getLocalPath("http://host/a.mp3"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "song.mp3";
        String path = new File(app.getFilesDir(), "song.mp3").getPath();
        // FileDownloader is started directly with another map file name. The entry should land in
        // other.dat, and the running cache should never see it.
        host.start(new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.TO_PATH", path).putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.runUntil(() -> seen.contains("AudioCacheUpdater.broadcast.SAVED"));
        AudioCacheMap other = AudioCacheMap.load(app, "other.dat");
        assertTrue(other.isDownloaded(uri));
        assertEquals(path, other.getLocalPath(uri));
        assertFalse(cache.isInCache(uri));
    }
}

package com.Raltatra.BTS.airplanepartOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Raltatra.BTS.airplanepartOffline.stubs.FileServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Both playlist managers answer their own intents as Robolectric starts them: onStartCommand on
 * the main thread, onHandleIntent on the IntentService's worker thread, broadcasts back through
 * the main looper. The M3U track is served by the stubs/ FileServer as the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast prefix of Audio528730_PlaylistManager. X is the prefix of its extras.
     */
    private static final String P = "com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.";
    private static final String X = "com.Raltatra.BTS.airplanepartOffline.PlaylistManager.extra.";
    /**
     * The same for Audio528726_PlaylistManager, whose names use another package prefix.
     */
    private static final String P6 = "com.exampledev.BTS.airplanepartOffline.Audio528726.PlaylistManager.";
    private static final String X6 = "com.exampledev.BTS.airplanepartOffline.PlaylistManager.extra.";
    private static final String FOLDER = "Audio528730/playlist_969206_417767_528730";
    /**
     * Static so one server serves every test. It is started and stopped by the class-level hooks.
     */
    private static final FileServer server = new FileServer();

    private final List<Intent> received = new ArrayList<Intent>();
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // start returns the port it bound, and the proxy properties below are built from it.
        int port = server.start(new File("stubs/www"));
        // With these properties set, plain http URL connections in this JVM go through the stub
        // server, whatever host their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so later test classes connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Every result broadcast of both managers reaches the one receiver, and run() tells them
        // apart by the action's suffix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
            filter.addAction(P6 + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Starts the intent and waits, idling the main looper, until a broadcast ending in name arrives. */
    private Intent run(ServiceController<? extends Service> manager, Intent intent, String name) throws Exception {
        // The manager may finish on a worker thread, so a single idle is not enough. The loop
        // below polls for the broadcast.
        manager.withIntent(intent).startCommand(0, 1);
        // Up to 1000 rounds with 10 ms sleeps, about ten seconds, before the AssertionError.
        for (int i = 0; i < 1000; i++) {
            // Idling runs the receiver on this thread, so received is only changed between the
            // scans below.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent r : received) {
                if (r.getAction().endsWith(name)) {
                    // Only the matched broadcast is removed, and the method returns at once, so
                    // the loop never continues over a changed list. Earlier broadcasts stay, which
                    // is why the expand tests can read PLAYLIST_EXPANDED at index 0.
                    received.remove(r);
                    return r;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " after " + intent.getAction());
    }

    private Intent intent(String action, String filename) {
        // The extra prefix follows the action's manager: P6 + "action.LOAD" gets X6 + "FILENAME",
        // and any other action gets X.
        return new Intent(action).putExtra((action.startsWith(P6) ? X6 : X) + "FILENAME", filename);
    }

    /**
     * The same five-track playlist AudioServiceTest builds, with folder FOLDER and id
     * "Audio528730".
     */
    private Playlist seed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storagePath = FOLDER;
        expander.id = "Audio528730";
        return expander.withTracks(app, R.array.Audio528730_track_files, R.array.Audio528730_track_titles,
                R.array.Audio528730_track_descriptions, R.array.Audio528730_track_types).build();
    }

    /**
     * Passes the four resource array ids and asks for a save after expanding, so an expand ends
     * with PLAYLIST_SAVED after PLAYLIST_EXPANDED.
     */
    private Intent expandIntent(String prefix, String filename) {
        String extras = prefix.equals(P6) ? X6 : X;
        return intent(prefix + "action.EXPAND", filename)
                .putExtra(extras + "FILES_RES_ID", R.array.Audio528730_track_files)
                .putExtra(extras + "TITLES_RES_ID", R.array.Audio528730_track_titles)
                .putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.Audio528730_track_descriptions)
                .putExtra(extras + "TRACK_TYPES_RES_ID", R.array.Audio528730_track_types)
                .putExtra(extras + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsFreshStaleAndMissingFiles() throws Exception {
        new Playlist.PlaylistLoader(seed()).save(app, "fresh.json");
        new Playlist.PlaylistLoader(seed()).save(app, "stale.json");
        File stale = app.getFileStreamPath("stale.json");
        // 25 hours before now. The test expects a save this old to load as STALE.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        // Only the savedTime number is rewritten, and the rest of the saved JSON stays as save
        // produced it.
        Files.write(stale.toPath(), new String(Files.readAllBytes(stale.toPath()), "UTF-8")
                .replaceFirst("\"savedTime\":\\d+", "\"savedTime\":" + dayAndHourAgo).getBytes("UTF-8"));
        ServiceController<?> manager = Robolectric.buildService(Audio528730_PlaylistManager.class).create();

        Intent loaded = run(manager, intent(P + "action.LOAD", "fresh.json"), "PLAYLIST_LOADED");
        assertEquals("Audio528730", loaded.getStringExtra(X + "PLAYLIST_ID"));
        // The manager records the outcome of each LOAD, and getStatus reads it back.
        assertEquals(PlaylistStatus.FRESH, Audio528730_PlaylistManager.getStatus(app));
        // A fresh load sets the shared playlist, with the five seeded tracks and the seed's
        // folder.
        assertEquals(5, Audio528730_PlaylistManager.getSharedPlaylist().size());
        assertEquals(FOLDER, Audio528730_PlaylistManager.getSharedPlaylist().folder);

        // A stale file is reported with PLAYLIST_NOT_LOADED and STATUS "STALE", not loaded.
        Intent notLoaded = run(manager, intent(P + "action.LOAD", "stale.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio528730_PlaylistManager.getStatus(app));

        // A file that does not exist gives PLAYLIST_NOT_LOADED with STATUS "NOT_FOUND".
        notLoaded = run(manager, intent(P + "action.LOAD", "missing.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio528730_PlaylistManager.getStatus(app));
        manager.destroy();
    }

    @Test
    public void expandsTheServedM3uSavesItAndLoadsItBack() throws Exception {
        // The expand starts from this five-track shared playlist.
        Audio528730_PlaylistManager.setSharedPlaylist(seed());
        ServiceController<?> manager = Robolectric.buildService(Audio528730_PlaylistManager.class).create();

        // An AudioService holding its own seeded playlist. After the expand it reports six tracks,
        // so the expansion reaches the playlist the player holds.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(seed());
        run(manager, expandIntent(P, "expanded.json"), "PLAYLIST_SAVED");
        // PLAYLIST_EXPANDED arrived before the PLAYLIST_SAVED that run() removed, and is still
        // first in received.
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(6, player.getPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio528730_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("expanded.json").isFile());

        // Cleared so the LOAD below has to rebuild the playlist from expanded.json.
        Audio528730_PlaylistManager.setSharedPlaylist(null);
        run(manager, intent(P + "action.LOAD", "expanded.json"), "PLAYLIST_LOADED");
        Playlist playlist = Audio528730_PlaylistManager.getSharedPlaylist();
        assertEquals(6, playlist.size());
        assertEquals(FOLDER, playlist.folder);
        // Tracks 4 and 5 come from the M3U the stub server served, and their URI, title and
        // REMOTE_FILE source survive the save and reload.
        assertEquals("http://audio.example.com/tracks/final_approach.mp3", playlist.getUri(4));
        assertEquals("Final Approach", playlist.getItem(4).title);
        assertEquals(AudioItem.Source.REMOTE_FILE, playlist.getItem(5).source);
        manager.destroy();
        // This player was built without keeping its controller, so it is destroyed directly.
        player.onDestroy();
    }

    @Test
    public void savesAndCancels() throws Exception {
        Audio528730_PlaylistManager.setSharedPlaylist(seed());
        ServiceController<?> manager = Robolectric.buildService(Audio528730_PlaylistManager.class).create();
        Intent saved = run(manager, intent(P + "action.SAVE", "saved.json"), "PLAYLIST_SAVED");
        // The saved broadcast echoes the file name it wrote.
        assertEquals("saved.json", saved.getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio528730_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("saved.json").isFile());

        // After CANCEL the next LOAD and EXPAND each end in ERROR with a cancellation status, not
        // in their usual results.
        manager.withIntent(new Intent(P + "action.CANCEL")).startCommand(0, 1);
        Intent error = run(manager, intent(P + "action.LOAD", "saved.json"), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio528730_PlaylistManager.getStatus(app));
        error = run(manager, expandIntent(P, "expanded.json"), "ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(X + "STATUS"));
        manager.destroy();
    }

    @Test
    public void audio528726ManagerLoadsAndExpandsByItsOwnIntents() throws Exception {
        // A file saved from the Audio528730 seed, loaded by the other manager. PLAYLIST_ID comes
        // from the file's playlist, not from the manager.
        new Playlist.PlaylistLoader(seed()).save(app, "audio528726.json");
        ServiceController<?> manager = Robolectric.buildService(Audio528726_PlaylistManager.class).create();
        Intent loaded = run(manager, intent(P6 + "action.LOAD", "audio528726.json"), "PLAYLIST_LOADED");
        assertEquals("Audio528730", loaded.getStringExtra(X6 + "PLAYLIST_ID"));
        assertEquals(5, Audio528726_PlaylistManager.getCurrentPlaylist().size());

        // Expands and saves back into the file it loaded. Results are read through
        // getCurrentPlaylist, since this manager keeps its playlist there.
        run(manager, expandIntent(P6, "audio528726.json"), "PLAYLIST_SAVED");
        assertEquals(P6 + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(6, Audio528726_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio528726_PlaylistManager.getStatus(app));
        manager.destroy();
    }
}

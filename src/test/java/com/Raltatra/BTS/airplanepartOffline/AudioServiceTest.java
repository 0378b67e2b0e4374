/*
 * Drives AudioService through the same start intents the app sends it, with a five-track playlist
 * built from resource arrays. setUp registers a local receiver that records every STATE_CHANGED
 * state in order. Each test then sends intents through start(), which delivers one start command
 * and idles the main looper so ShadowMediaPlayer's callbacks run. The tests assert on that
 * recorded state sequence and on the service's getters. tearDown destroys the service controller
 * after every test.
 */
package com.Raltatra.BTS.airplanepartOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven by its own intents. ShadowMediaPlayer plays every source as a one-second
 * track; onPrepared and onCompletion arrive as the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action and extra name prefixes the service reads, joined with a short name such as "PLAY" or
     * "TRACK_INDEX".
     */
    private static final String A = "com.Acme.BTS.airplanepartOffline.audio.action.";
    private static final String X = "com.Acme.BTS.airplanepartOffline.extra.";

    /**
     * STATE extras of the state broadcasts, in arrival order. The tests compare whole prefixes of
     * this list, so any extra broadcast breaks them.
     */
    private final List<String> states = new ArrayList<String>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source gets the same default MediaInfo, so no track needs its own
        // registration.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.Acme.BTS.airplanepartOffline.broadcast.STATE_CHANGED");
        // Only broadcasts that carry CATEGORY_DEFAULT match once the filter lists it, and a filter
        // without it would not receive them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(X + "STATE"));
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // storagePath and id are set directly before withTracks, so the built playlist carries
        // this folder and id.
        expander.storagePath = "Audio528730/playlist_969206_417767_528730";
        expander.id = "Audio528730";
        playlist = expander.withTracks(app, R.array.Audio528730_track_files, R.array.Audio528730_track_titles,
                R.array.Audio528730_track_descriptions, R.array.Audio528730_track_types).build();
        // The service is only created here. Each test sends its own start commands, and some call
        // setPlaylist first.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Sends one start command with start id 1. Actions that need no track pass -1 as the index.
     * The idle afterwards runs the prepare and state callbacks queued on the main looper, so
     * states is complete when this returns.
     */
    private void start(String action, int trackIndex) {
        controller.withIntent(new Intent(A + action, null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", trackIndex).putExtra(X + "PLAYER_TYPE", 0)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAnAssetThenPauses() {
        service.setPlaylist(playlist);
        start("PLAY", 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Cabin Chime", service.getTrackTitle());
        // 1000 ms is ShadowMediaPlayer's length for every source.
        assertEquals(1000, service.getDuration());
        assertTrue(service.hasTrack() && !service.isStreaming());
        start("PAUSE", -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), states);
        // The pause is also recorded on the playlist's own playerState.
        assertEquals(AudioService.State.Paused, playlist.playerState);
        start("PLAY", 0);
        // The second PLAY resumes, so the fourth recorded state is Playing again.
        assertEquals("Playing", states.get(3));
        start("STOP", -1);
        // After STOP the service reports position -1 and holds no current item.
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
    }

    /** From the live stream (the last playable track) to the track after it, by repeat mode. */
    @Test
    public void advancesAtATracksEndByRepeatMode() {
        // Each row gives a repeat mode, the index expected after track 3 ends, and the state
        // expected then. With OFF playback stops on track 3, ONE_TRACK replays track 3, and
        // ALL_TRACKS wraps to track 0.
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, 3, AudioService.State.Stopped},
                {Playlist.RepeatMode.ONE_TRACK, 3, AudioService.State.Playing},
                {Playlist.RepeatMode.ALL_TRACKS, 0, AudioService.State.Playing}};
        service.setPlaylist(playlist);
        for (Object[] c : cases) {
            service.setRepeat((Playlist.RepeatMode) c[0]);
            start("PLAY", 3);
            assertTrue(service.isPlaying() && service.isStreaming());
            // Advancing the clock by the track's one second lets onCompletion fire. The plain idle
            // that follows runs whatever the advance posted, such as preparing the next track.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0].toString(), c[1], playlist.getCurrentIndex());
            assertEquals(c[0].toString(), c[2], service.getState());
            // STOP between rows, so each case starts from a stopped service with only its own
            // repeat mode changed.
            start("STOP", -1);
        }
    }

    /** A PLAY from a finished download, for a playlist the service does not hold. */
    @Test
    public void loadsTheDownloadsPlaylistThenPlaysIt() {
        // The load intent a PendingIntent will fire. Its action is compared with what the service
        // starts.
        Intent load = Audio528730_PlaylistManager.createLoadIntent(app, "Audio528730_playlist.json");
        // No setPlaylist call here: the intent names playlist "Audio528730" and carries a
        // PendingIntent with which the service can load it.
        controller.withIntent(new Intent(A + "PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 2).putExtra(X + "PLAYLIST_ID", "Audio528730")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0))).startCommand(0, 1);
        // The start command fires the load intent rather than playing, since the service holds no
        // such playlist yet.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Stands in for the manager's answer. Handing over the loaded playlist lets the pending
        // PLAY of track 2 proceed once the looper idles.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals("Boarding Call", service.getTrackTitle());
        // Exactly one Preparing and Playing pair, so nothing played before the playlist arrived.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }
}

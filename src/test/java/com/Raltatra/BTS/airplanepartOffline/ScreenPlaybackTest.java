/*
 * Runs the audio screen as a user would, with AppHost launching it and running the real
 * AudioService and playlist manager behind it. Helpers drive it: row() brings a row into view,
 * tap() clicks and runs services until the player reaches a state, and select() fires a toolbar
 * menu item and lets services handle what follows. Assertions read the screen's views, the
 * player's getters, the activity's started intents, toasts and the screen's shared preferences.
 * tearDown closes the host after each test.
 */
package com.Raltatra.BTS.airplanepartOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The audio screen as its user runs it: opened from the launcher through AppHost, with the real
 * AudioService and playlist manager behind it; rows tapped, buttons clicked, the toolbar's own
 * options menu and the rows' long-press context menu used.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * The five seeded tracks followed by the one the launch's expansion adds, in list order.
     */
    private static final List<String> TITLES = Arrays.asList(
            "Cabin Chime", "Seatbelt Sign", "Boarding Call", "Tower Radio", "Final Approach", "Touchdown");
    private static final String PM = "com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.";

    private AppHost host;
    private ActivityController<Audio528730> controller;
    private Audio528730 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        controller = host.launch();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Fetched through the host on each call rather than cached in a field.
     */
    private AudioService player() {
        return host.services.service(AudioService.class);
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Reads every adapter position, scrolling to each row so that rows off screen can be read too.
     */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The play and pause buttons always show the opposite way: one is VISIBLE and the other GONE.
     */
    private void assertPlayShown(boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /**
     * The click only sends an intent, so services are run until the player reports the expected
     * state.
     */
    private void tap(View view, AudioService.State until) {
        view.performClick();
        host.services.runUntil(() -> player().getState() == until);
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int id) {
        // performIdentifierAction runs the item's handler as a menu click would, and run() then
        // lets the services act on it.
        menu().performIdentifierAction(id, 0);
        host.services.run();
    }

    private void assertShared(String text) {
        // Each call takes the next started activity, so consecutive shares are checked in order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listShowsTheTracksAndASecondLaunchLoadsTheSavedPlaylist() {
        assertEquals(TITLES, rowTitles());
        // The first launch left the expanded playlist saved under this name.
        assertTrue(new File(screen.getFilesDir(), "Audio528730_playlist.json").isFile());
        // The first screen is taken through its whole lifecycle, and settle() lets the host finish
        // before the relaunch.
        controller.pause().stop().destroy();
        host.settle();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_LOADED");
        filter.addAction(PM + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered only after the first screen is gone, so just the second launch's broadcasts
        // are heard. The status is read when each broadcast arrives.
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(PM.length()) + " "
                        + Audio528730_PlaylistManager.getStatus(host.application));
            }
        }, filter);
        controller = host.launch();
        screen = controller.get();
        // One fresh load and no expand: the second launch uses the saved file instead of fetching
        // the M3U again.
        assertEquals(Collections.singletonList("PLAYLIST_LOADED FRESH"), heard);
        assertEquals(TITLES, rowTitles());
    }

    @Test
    public void tappingARowPlaysPausesNextsAndAdvancesAtTheEnd() {
        tap(row(0), AudioService.State.Playing);
        assertPlayShown(false);
        assertEquals("Cabin Chime", text(R.id.track_title));
        // The one-second track shows as "0:01".
        assertEquals("0:01", text(R.id.time_total));
        tap(screen.findViewById(R.id.pause), AudioService.State.Paused);
        assertPlayShown(true);
        tap(screen.findViewById(R.id.next), AudioService.State.Playing);
        assertEquals("Seatbelt Sign", text(R.id.track_title));
        assertPlayShown(false);
        // Advancing the clock 1.1 s passes the end of the one-second second track, so the player
        // moves on to index 2 by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.services.runUntil(() -> player().isPlaying() && "Boarding Call".equals(player().getTrackTitle()));
        assertEquals("Boarding Call", text(R.id.track_title));
        assertEquals(2, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        // The screen keeps its shuffle and repeat modes in this preferences file, under
        // PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.Acme.BTS.airplanepartOffline.AudioActivity", Context.MODE_PRIVATE);
        // One click on each indicator turns shuffle on and sets repeat to ONE_TRACK. The toast,
        // the saved preference and the player are each checked.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // Rebuilding the menu makes it read the current modes, so the checked items show the saved
        // choices.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked() && menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesFromTheOptionsMenuAndATracksContextMenu() {
        tap(row(0), AudioService.State.Playing);
        select(R.id.share);
        assertShared("Listening to Cabin Chime");
        // The long press opens the context menu as a dialog. Its list is scanned for the entry of
        // group 4, which the test expects to read "Share".
        row(3).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int share = 0;
        while (((MenuItem) items.getItemAtPosition(share)).getGroupId() != 4) {
            share++;
        }
        assertEquals("Share", ((MenuItem) items.getItemAtPosition(share)).getTitle().toString());
        items.performItemClick(items.getChildAt(share), share, items.getItemIdAtPosition(share));
        // Sharing a row that is not playing still names it and appends the stream's URI.
        assertShared("Listening to Tower Radio http://radio.example.com:8000/stream");
    }

    @Test
    public void goToCurrentTrackToastsAndStopStops() {
        select(R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tap(row(1), AudioService.State.Playing);
        select(R.id.stop);
        host.services.runUntil(() -> player().getState() == AudioService.State.Stopped);
        assertPlayShown(true);
        // Stopping clears the track title and shows play again.
        assertEquals("No track", text(R.id.track_title));
    }
}

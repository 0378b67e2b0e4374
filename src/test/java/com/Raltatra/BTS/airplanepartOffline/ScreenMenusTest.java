/*
 * Exercises the audio screen's refresh action and the long-press context menus of its rows on a
 * screen launched by AppHost, whose services object runs the app's services until a condition
 * holds. pick() long-presses a row and clicks the entry whose group id is given and whose item id
 * equals the row, in the dialog that shows the context menu. A receiver registered in launch()
 * records the manager's expand and save broadcasts and the ringtone broadcast for the tests to
 * wait on. Network lookups go through an HTTP proxy port, which one test redirects to a closed
 * port.
 */
package com.Raltatra.BTS.airplanepartOffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's refresh action and its tracks' context menus (track info, set as ringtone, download
 * and delete), on the screen as AppHost starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenMenusTest {
    /**
     * Broadcast prefix of the Audio528730 playlist manager.
     */
    private static final String PM = "com.Raltatra.BTS.airplanepartOffline.Audio528730.PlaylistManager.broadcast.";
    /**
     * URI of row 2, used as the cache key in the download tests.
     */
    private static final String BOARDING = "http://audio.example.com/tracks/boarding_call.mp3";
    /**
     * The info dialog joins its lines with the platform separator, so expected texts are built
     * with it.
     */
    private static final String NL = System.lineSeparator();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Kept in a field so close() can unregister the same instance.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private AppHost host;
    private Audio528730 screen;


    @Before
    public void launch() throws Exception {
        host = new AppHost();
        // launch() returns the activity's controller, and only the activity is kept here.
        screen = host.launch().get();
        IntentFilter filter = new IntentFilter(PM + "PLAYLIST_EXPANDED");
        filter.addAction(PM + "PLAYLIST_SAVED");
        filter.addAction(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(receiver, filter);
    }

    @After
    public void close() {
        LocalBroadcastManager.getInstance(screen).unregisterReceiver(receiver);
        // The receiver is unregistered before the host is closed.
        host.close();
    }

    private View row(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list scrolls
        // and lays out first.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Long-presses the row and picks its context-menu entry of group, which must be there. */
    private void pick(int row, int group) {
        // performLongClick returns true only if the long press was handled, here by opening the
        // context menu.
        assertTrue(row(row).performLongClick());
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem) entries.getAdapter().getItem(i);
            // Entries are matched on both ids: the group picks the action and the item id carries
            // the row, so an entry built for another row is not taken.
            if (item.getGroupId() == group && item.getItemId() == row) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        fail("Row " + row + " offers no entry of group " + group);
    }

    /**
     * Gives null for a view that is not VISIBLE, so a test can assert that a dialog section is
     * hidden.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void refreshExpandsAndSavesWithProgressOnTheActionItem() throws Exception {
        File json = screen.getFileStreamPath("Audio528730_playlist.json");
        // The saved playlist must exist and is deleted, so the refresh has to expand and save
        // again.
        assertTrue(json.delete());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The action item shows an expanded action view while the refresh runs, and it is
        // collapsed again after the save.
        assertTrue(refresh.isActionViewExpanded());
        host.services.runUntil(() -> broadcasts.contains(PM + "PLAYLIST_SAVED"));
        // Exactly these two broadcasts in this order, with no second expand or save.
        assertEquals(List.of(PM + "PLAYLIST_EXPANDED", PM + "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio528730_PlaylistManager.getStatus(screen));
        assertFalse(refresh.isActionViewExpanded());
        String saved = Files.readString(json.toPath());
        // The new JSON holds the two tracks the expansion added, and rows 4 and 5 show their
        // titles.
        assertTrue(saved.contains("final_approach.mp3") && saved.contains("touchdown.mp3"));
        assertEquals("Final Approach", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Touchdown", ((TextView) row(5).findViewById(R.id.row_title)).getText().toString());
    }

    /** Track info for the row: the progress dialog, then the info dialog, returned. */
    private Dialog trackInfo(int row) {
        // Group 6 is the track-info entry. A progress dialog shows first while the info is
        // fetched.
        pick(row, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits until some dialog other than the progress one is the latest, that is, until the
        // info dialog has opened.
        host.services.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsMetadataTitle() {
        Dialog info = trackInfo(0);
        // The title line, a blank line, then the title from the file's metadata, which here
        // repeats the title.
        assertEquals("Cabin Chime" + NL + NL + "Cabin Chime", text(info, R.id.title_text));
        assertEquals("The chime before a cabin announcement.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsShoutcastStatus() {
        Dialog info = trackInfo(3);
        assertEquals("Tower Radio" + NL + NL + "Tower Radio - Night Traffic", text(info, R.id.title_text));
        // The live stream's status is shown in its own section, one value per line.
        assertEquals("Status: online" + NL + "Current listeners: 1 (3 unique)" + NL + "Peak listeners: 5" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    /** After a lookup the stream's host stops answering; the next one shows the item's own text. */
    @Test
    public void failedLookupStillShowsTitleAndDescription() throws Exception {
        ((AlertDialog) trackInfo(3)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Binds a free port and closes it at once, then points the proxy port there, so the next
        // lookup finds nothing listening and fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Dialog info = trackInfo(3);
        assertEquals("Tower Radio", text(info, R.id.title_text));
        assertEquals("Live radio from the tower.", text(info, R.id.description_text));
        // The failed lookup leaves the status section hidden, and the item's own title and
        // description are shown.
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    /**
     * Sets this app's WRITE_SETTINGS app-op on the shadow AppOpsManager, which the screen checks
     * before setting a ringtone.
     */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void ringtoneAsksWriteSettingsThenStorageThenSetsIt() {
        // Denied at first, so the ringtone entry leads to the settings screen.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work, which starts the settings activity for a result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // Allowed before the result is delivered, so the screen's recheck on return passes and it
        // moves on to the storage permission.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // grantPermissions only changes what permission checks return, so the request's callback
        // is invoked by hand.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.services.runUntil(() -> broadcasts.contains(SetRingtoneService.ACTION_RINGTONE_SET));
        // The track's copy in the public ringtones folder is non-empty, and a default ringtone URI
        // is now set.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "cabin_chime.mp3").length() > 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamCannotBeSetAsRingtone() {
        // Both permissions are granted up front, so only the live-stream rule can stop the
        // ringtone.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(3, 1);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadThenDeleteDownload() {
        AudioCacheService cache = host.services.service(AudioCacheService.class);
        pick(2, 12);
        // The download runs in AudioCacheService, and the test waits until its cache entry for the
        // URI reads DOWNLOADED.
        host.services.runUntil(() -> cache.getCacheItem(BOARDING).status == CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getLocalPath(BOARDING));
        // The local copy has the byte length of the file the stub server serves.
        assertEquals(new File("stubs/www/audio.example.com/tracks/boarding_call.mp3").length(), file.length());
        pick(2, 19);
        // Deletion is asynchronous as well, so the test waits for the file to disappear before
        // checking the cache.
        host.services.runUntil(() -> !file.exists());
        assertFalse(cache.isDownloaded(BOARDING));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        AudioService player = host.services.service(AudioService.class);
        pick(2, 11);
        host.services.runUntil(player::isPlaying);
        // The item still has its remote URI, while isStreaming shows that playback used the local
        // copy.
        assertEquals(BOARDING, player.getCurrentItem().uri);
        assertFalse(player.isStreaming()); // a remote file not streamed: its downloaded copy
    }
}

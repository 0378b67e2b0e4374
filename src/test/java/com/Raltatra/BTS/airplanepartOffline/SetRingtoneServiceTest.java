/*
 * Tests, under Robolectric, that the ringtone service copies an asset track into the public
 * ringtone, notification or alarm folder, records it in the media store with the matching flag and
 * makes it the default sound, or broadcasts an error when the track cannot be copied. Each test
 * runs the service through setSound, which also drains the main looper so the service's local
 * broadcast reaches the receiver registered in listen before any assertion.
 */
package com.Raltatra.BTS.airplanepartOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver; setSound removes each broadcast it checks, so the list is empty
     * again between calls.
     */
    private final List<Intent> broadcasts = new ArrayList<>();


    @Before
    public void listen() {
        // Both outcome actions share one filter, so a success and an error land in the same list
        // and setSound can read either.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Calls onHandleIntent directly instead of starting the service, so the work runs on the test
     * thread, and then demands exactly one broadcast per call.
     */
    private Intent setSound(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem(uri, "Cabin Chime", "", AudioItem.Source.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio528730/playlist_969206_417767_528730")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-looper handler, so without idling the list
        // would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.remove(0);
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() {
        // The three arrays are parallel: index i pairs a type with the folder and media-store flag
        // it must produce, e.g. index 2 is TYPE_ALARM, DIRECTORY_ALARMS and IS_ALARM.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setSound("cabin_chime.mp3", types[i]).getAction());
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "cabin_chime.mp3").length() > 0);
            // The shadow keeps every insert in order, so the last one belongs to the setSound call
            // just made in this pass of the loop.
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(Boolean.TRUE, values.getAsBoolean(flags[i]));
            assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // A media-store audio address proves the default points at the inserted row rather
            // than at the copied file.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(uri);
            assertTrue(uri.toString().startsWith("content://media/external/audio/media/"));
        }
    }

    @Test
    public void missingTrackBroadcastsError() {
        // No asset is named missing.mp3, so the copy fails; the expected message is built from the
        // item title that setSound gives.
        Intent error = setSound("missing.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ACTION_ERROR, error.getAction());
        assertEquals("Unable to copy Cabin Chime.", error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // A failed copy must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

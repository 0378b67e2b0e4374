/*
 * Runs each request on the IntentService worker thread, in order. onHandleIntent reads the track,
 * folder and type extras and builds the target file from the uri's last path segment. openTrack
 * and copy then write the track into the public folder that getDirectoryType picks. Only after the
 * copy succeeds is a media store row inserted whose DATA column points at that file, and only a
 * returned row uri lets the default be set. Each failure point calls broadcastError and returns
 * early, so RINGTONE_SET is sent only after the default has been set.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone (type 1), notification (2) or alarm sound (4), the
 * RingtoneManager.TYPE_* values. The track is copied into the matching public folder, added to the
 * media store and set as that default; then RINGTONE_SET is broadcast, or ERROR with a message when
 * it cannot be copied or added.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Callers must use these keys and actions. Both actions are sent with CATEGORY_DEFAULT, and a
     * local broadcast matches only a filter that holds all of its categories, so a receiver's
     * IntentFilter must list that category.
     */
    static final String EXTRA_AUDIO_ITEM = "com.Acme.BTS.airplanepartOffline.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.Acme.BTS.airplanepartOffline.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.Acme.BTS.airplanepartOffline.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.Acme.BTS.airplanepartOffline.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.Acme.BTS.airplanepartOffline.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.Acme.BTS.airplanepartOffline.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra, the request is handled as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The copy keeps the remote or asset file name: a uri ending in /music/song.mp3 gives
        // song.mp3, while a uri with no path segments gives null.
        String name = Uri.parse(audioItem.uri).getLastPathSegment();
        String title = audioItem.title;
        File file;
        try {
            // Thrown inside the try, so a nameless uri ends in the same unable-to-copy broadcast
            // as a failed copy.
            if (name == null) {
                throw new FileNotFoundException(audioItem.uri);
            }
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            // The result of mkdirs is not checked; a folder that cannot be made surfaces as an
            // IOException when copy opens its FileOutputStream.
            directory.mkdirs();
            // A file already there under this name is truncated and overwritten by copy.
            file = new File(directory, name);
            copy(openTrack(audioItem, folder), file);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(getString(R.string.set_ringtone_unable_to_copy, title));
            return;
        }
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag for the requested type is set true. A type outside the three leaves all
        // three false, while getDirectoryType still copies it into the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null row uri means the insert failed; the copied file stays in the public folder.
        if (uri == null) {
            broadcastError(getString(R.string.set_ringtone_unable_to_add, title));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        Intent broadcast = new Intent(ACTION_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * An asset is opened under the playlist folder, as the screen opens it; a remote file is
     * fetched over http. Live streams and playlist addresses cannot be copied.
     */
    private InputStream openTrack(AudioItem audioItem, String folder) throws IOException {
        // For example, folder music and uri a.mp3 open music/a.mp3. A null or empty folder opens
        // the uri as a path of its own.
        if (audioItem.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + audioItem.uri : audioItem.uri);
        }
        if (audioItem.isDownloadable()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
            // Any status other than 200 closes the connection and is reported as a missing file.
            // On success, the returned stream is closed later by copy.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new FileNotFoundException(audioItem.uri);
            }
            return connection.getInputStream();
        }
        throw new FileNotFoundException(audioItem.uri);
    }

    /**
     * A partly written file is deleted.
     */
    private static void copy(InputStream in, File file) throws IOException {
        // The outer finally closes in whether or not the output file could be opened. out is
        // closed before the catch runs, so a read, write or close failure deletes the file only
        // after it has been released.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
        }
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

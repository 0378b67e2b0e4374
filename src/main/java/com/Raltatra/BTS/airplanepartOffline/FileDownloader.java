/*
 * Runs HTTP downloads requested by intents and reports each step through local broadcasts.
 * onStartCommand runs on the main thread and only records cancelled addresses in cancelledUris.
 * onHandleIntent then takes the queued intents one by one on the worker thread, answering a CANCEL
 * itself or passing a download request to download. download checks its inputs and the cancel set,
 * then streams the body to the target file while watching that set, sending DOWNLOADING and
 * PROGRESS once its checks pass. It ends by broadcasting ERROR, CANCELLED or DOWNLOADED.
 * createBroadcast builds every outgoing intent, so each event copies the same extras from the
 * request.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on the worker thread. Every
 * broadcast carries FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the AUTOPLAY extras of the intent
 * it answers.
 */
public class FileDownloader extends IntentService {

    /**
     * Uris whose download is to stop. Written on the main thread, read on the worker.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent, so
     * the send methods use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        // IntentService uses this name for the worker thread that onHandleIntent runs on.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is acted on here, on the main thread, so a running or queued download of FROM_URI
     * sees it. The intent is still queued, and answers CANCELLED itself when no download took it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the address is recorded here. The intent still goes to super, which queues it
        // behind any intents already waiting, including a download of the same address.
        if (intent != null && "com.example.BTS.airplanepartOffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI");
            if (from != null) {
                cancelledUris.add(from);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI");
        // The address is still in the set only when no download consumed the cancel, because none
        // was running or queued ahead of this intent. Removing it here keeps it from cancelling a
        // later download of the same address.
        if ("com.example.BTS.airplanepartOffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (from != null && cancelledUris.remove(from)) {
                broadcaster.sendBroadcast(createBroadcast("CANCELLED", intent));
            }
            return;
        }
        download(intent, from);
    }

    private void download(Intent intent, String from) {
        String toPath = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH");
        if (from == null || from.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        // A cancel that arrived while this request waited in the queue is consumed here, before
        // any connection is made or file is touched.
        if (cancelledUris.remove(from)) {
            broadcaster.sendBroadcast(createBroadcast("CANCELLED", intent));
            return;
        }
        File file = new File(toPath);
        // An existing file is replaced only with OVERWRITE. Without it the request fails before
        // connecting and leaves the file as it is.
        if (file.exists() && !intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.OVERWRITE", false)) {
            broadcastError(intent, "File already exists: " + toPath);
            return;
        }

        broadcaster.sendBroadcast(createBroadcast("DOWNLOADING", intent));

        HttpURLConnection connection = null;
        // Set once the file is opened for writing, so a failure deletes only what this download wrote.
        boolean isWriting = false;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status but 200 ends with ERROR before the
            // target file is opened, so an existing file stays whole.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + from);
                return;
            }
            // The mime type is the content type without its parameters.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.BTS.airplanepartOffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                int paramPos = contentType.indexOf(';');
                // Example: Audio/MPEG; charset=binary becomes audio/mpeg. The list is matched
                // exactly, so its entries must be lowercase and carry no parameters. A missing
                // content type or list skips this check.
                String mimeType = (paramPos >= 0 ? contentType.substring(0, paramPos) : contentType).trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType + ": " + from);
                    return;
                }
            }

            // getContentLength gives -1 when the server sends no length, and that value goes out
            // unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            try {
                // Opening the stream truncates any existing file, which is why isWriting is set
                // only after it succeeds.
                OutputStream out = new FileOutputStream(file);
                isWriting = true;
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel set is checked before each read, so a cancel stops the copy
                    // within one 8192-byte buffer. The address is left in the set so the check
                    // after the try can tell a cancelled copy from a finished one.
                    while (!cancelledUris.contains(from) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // At most two progress broadcasts a second.
                        long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first chunk always reports.
                        // Example: chunks at 1000, 1200 and 1600 ms report at 1000 and 1600,
                        // because 1200 is only 200 ms after the last report.
                        if (now - lastProgressTime >= 500) {
                            lastProgressTime = now;
                            Intent progressIntent = createBroadcast("PROGRESS", intent);
                            progressIntent.putExtra("com.example.BTS.airplanepartOffline.extra.TOTAL_BYTES", totalBytes);
                            progressIntent.putExtra("com.example.BTS.airplanepartOffline.extra.PROGRESS_BYTES", progressBytes);
                            broadcaster.sendBroadcast(progressIntent);
                        }
                    }
                }
                finally {
                    // The closes can throw as well, and such an IOException reaches the catch
                    // below like a read error.
                    out.close();
                }
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            if (isWriting) {
                file.delete();
            }
            // ERROR_MESSAGE carries the exception's class and message from toString.
            broadcastError(intent, e.toString());
            return;
        }
        finally {
            if (connection != null) {
                // This runs on every exit from the try, including the early returns after a bad
                // status or content type.
                connection.disconnect();
            }
        }

        // Removing the address consumes the cancel, so the queued CANCEL intent that set it finds
        // nothing and sends no second CANCELLED. The file is deleted whether the copy stopped
        // early or had just finished.
        if (cancelledUris.remove(from)) {
            file.delete();
            broadcaster.sendBroadcast(createBroadcast("CANCELLED", intent));
            return;
        }
        broadcaster.sendBroadcast(createBroadcast("DOWNLOADED", intent));
    }

    private void broadcastError(Intent intent, String message) {
        Intent errorIntent = createBroadcast("ERROR", intent);
        errorIntent.putExtra("com.example.BTS.airplanepartOffline.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * The action is the fixed prefix plus the event name, such as broadcast.PROGRESS.
     * AUTOPLAY_INTENT is copied only when the request has one, so receivers can test for it.
     */
    private Intent createBroadcast(String event, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.BTS.airplanepartOffline.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI", intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI"));
        broadcast.putExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH", intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH"));
        broadcast.putExtra("com.example.BTS.airplanepartOffline.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.AUDIO_CACHE_FILENAME"));
        broadcast.putExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY", intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            broadcast.putExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return broadcast;
    }
}

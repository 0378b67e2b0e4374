/*
 * Marks one track as downloaded in a cache file, on the IntentService worker thread, one intent at
 * a time. It first takes the map that AudioCacheService returns for the file name; without one it
 * reads the file, or starts an empty map when the file does not exist yet. onStartCommand enters
 * the foreground on the main thread before each intent is queued, and onDestroy raises the
 * cancelled flag that the handler checks just before changing anything.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: in the
 * map registered under that name, else in the file itself, and saves it. Broadcasts SAVED,
 * CANCELLED or ERROR with KEY, PATH and the AUTOPLAY extras as given. It is started with
 * ContextCompat.startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is stopped, so an update not yet made is dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the intent reaches the worker, so each
        // startForegroundService is answered in time; it shows the saver's notification under this
        // service's own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !"com.example.BTS.airplanepartOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.KEY");
        String path = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.PATH");
        String result;
        // A missing or empty extra ends in ERROR, but the broadcast is still sent with whatever
        // key and path were given, even null ones.
        if (fileName == null || fileName.length() <= 0 || key == null || key.length() <= 0
                || path == null || path.length() <= 0) {
            result = "ERROR";
        }
        else {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    // FileNotFoundException only means the file has not been written yet, so a
                    // fresh map starts here; any other read or JSON failure falls through to
                    // ERROR.
                    try {
                        cacheMap = AudioCacheMap.load(this, fileName);
                    }
                    catch (FileNotFoundException e) {
                        cacheMap = new AudioCacheMap(null);
                    }
                }
                // The flag is checked once, after loading and before any change, so a stop that
                // comes during the save below does not interrupt it.
                if (cancelled) {
                    result = "CANCELLED";
                }
                else {
                    // The path, the downloaded flag and the DOWNLOADED status are set together
                    // before a single save.
                    cacheMap.setLocalPath(key, path);
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    cacheMap.save(this, fileName);
                    result = "SAVED";
                }
            }
            catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction("com.example.BTS.airplanepartOffline.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Key and path go back on every result, ERROR included, and AUTOPLAY defaults to false
        // when it was not sent.
        resultIntent.putExtra("com.example.BTS.airplanepartOffline.extra.KEY", key);
        resultIntent.putExtra("com.example.BTS.airplanepartOffline.extra.PATH", path);
        resultIntent.putExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY", false));
        // The autoplay intent is passed on as the same Parcelable, and only when the request
        // carried one.
        Parcelable autoplayIntent = intent.getParcelableExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            resultIntent.putExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        broadcaster.sendBroadcast(resultIntent);
    }
}

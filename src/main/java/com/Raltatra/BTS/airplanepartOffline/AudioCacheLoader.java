/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent loads the named
 * map, picks one result word and sends it back as a local broadcast. onDestroy, called from the
 * main thread, raises the volatile cancelled flag, which the worker reads only after the load
 * finishes.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map under that
 * name with AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is stopped, so a load still running is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent sends through it, and onCreate always runs before
        // any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FILENAME");
        String result;
        // A missing or empty name still gets a broadcast: ERROR, with a null FILENAME extra.
        if (fileName == null || fileName.length() <= 0) {
            result = "ERROR";
        }
        else {
            try {
                AudioCacheMap cacheMap = AudioCacheMap.load(this, fileName);
                // A stop that arrives while the file is being read drops the loaded map instead of
                // registering it.
                if (cancelled) {
                    result = "CANCELLED";
                }
                else {
                    AudioCacheService.registerCacheMap(fileName, cacheMap);
                    result = "LOADED";
                }
            }
            catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent();
        // The result word ends the action, e.g. LOADED gives ...AudioCacheLoader.broadcast.LOADED.
        resultIntent.setAction("com.example.BTS.airplanepartOffline.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FILENAME", fileName);
        // Echoed back so the receiver knows what to do with the map; absent means false.
        resultIntent.putExtra("com.example.BTS.airplanepartOffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.MERGE_AND_DELETE", false));
        broadcaster.sendBroadcast(resultIntent);
    }
}

package com.Raltatra.BTS.airplanepartOffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files, then broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * ContextCompat.startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Set when the service is stopped, so a save not yet written is dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, in AudioCacheService's
     * "audio_cache" channel, which is created here when the service has not made it yet.
     */
    static Notification createNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                context.getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Each startForegroundService must be answered by startForeground within a few seconds, so it
     * is called here, on the main thread, before the intent is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result;
        if (cacheMap == null) {
            result = "ERROR";
        }
        else if (cancelled) {
            result = "CANCELLED";
        }
        else {
            try {
                cacheMap.save(this, fileName);
                result = "SAVED";
            }
            catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction("com.example.BTS.airplanepartOffline.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(resultIntent);
    }
}

/*
 * Runs an Android service that tracks which audio URIs are cached on disk for a named cache file,
 * starts their downloads through FileDownloader, and saves or loads the per-file map through the
 * AudioCacheSaver and AudioCacheLoader services. Requests arrive either as start intents in
 * onStartCommand or as direct calls through the binder from onBind. Results come back as local
 * broadcasts caught by the four receivers registered in onCreate, which update the current map,
 * re-broadcast AudioCache events and clear the savingFilename and loadingFilename guards. A static
 * registry of maps keyed by file name is filled before a save starts and read after a load reports
 * LOADED. Foreground mode is entered for each started download and left when the activeDownloads
 * count reaches zero, and the map is then saved if it changed.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements DownloadHolder by forwarding status, progress and downloaded-flag updates to
 * whichever map is current. Once onDestroy has set cacheMap to null, those calls do nothing and
 * the getters return empty defaults.
 */
public class AudioCacheService extends Service implements DownloadHolder {

    /**
     * Static, so maps registered here outlive any one service instance. It is created lazily on
     * the first registration. ConcurrentHashMap refuses null values, which is why registerCacheMap
     * removes the entry instead of storing null. setCurrentCache puts a map here before starting a
     * save, and the loader receiver reads a loaded map from here by file name.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;
    /**
     * Assigned in onCreate. Every event this class sends or receives goes through this in-process
     * LocalBroadcastManager.
     */
    LocalBroadcastManager broadcaster;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private DownloadHolder.StatusListener statusListener;

    /**
     * Name of the cache file whose load is in flight, or empty. loadCacheFile drops a repeat
     * request for the same name while it is set, and the loader receiver clears it when the result
     * for that file arrives.
     */
    private String loadingFilename;
    /**
     * Name of the cache file whose save is in flight, or empty. setCurrentCache refuses a second
     * save of the same name while it is set, and the saver receiver acts only on a result carrying
     * this exact name.
     */
    private String savingFilename;
    /**
     * Keys whose download was started by downloadFile or announced by a DOWNLOADING broadcast.
     * ArraySet ignores duplicates, so a key added from both places appears once. The field is
     * reset to null whenever a removal empties it, which is why every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name the current map is saved and loaded under; it stays empty until changeFile picks one.
     * FileDownloader intents are tagged with it so their results can be matched to this map.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this name is loaded as soon as the in-flight save reports back, and it is
     * cleared when that load is started.
     */
    private String nextFilename = "";
    /**
     * Millisecond stamps compared by hasChangedSinceSave. lastChangeTime moves on every status
     * change and after a load or merge, while lastSaveTime moves only when the saver confirms
     * SAVED. Example: a change at 1000 and SAVED at 1500 mean no save is needed; a status change
     * at 2000 makes the map dirty again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Counts downloads started by downloadFile and not yet finished. Each start adds one and
     * enters foreground mode. Each finish, cancel or error for a current or pending key subtracts
     * one. At zero or below, the count is clamped to 0, the map is saved if dirty, and foreground
     * mode ends.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so downloadFile and progress updates rewrite the same notification
     * instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to every map this service adopts. A successful delete reported by the map becomes a
     * DELETED broadcast with the key and path. A failed one becomes an ERROR broadcast whose
     * message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String cacheKey, String localPath, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(cacheKey, localPath);
            }
            else {
                broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, localPath));
            }
        }

    };

    /**
     * Java initialises fields in declaration order, so deleteListener above is already set when it
     * is passed here; placing this line above it would hand the map a null listener. The status
     * listener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached as statusListener to every adopted map. Each status change marks the map dirty,
     * broadcasts STATUS_CHANGE with the enum name and key, then forwards to statusListener when
     * one is set.
     */
    private DownloadHolder.StatusListener cacheStatusListener = new DownloadHolder.StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // This stamp is what makes hasChangedSinceSave true, so a status change leads to a
            // save when downloads drain or the service is destroyed.
            lastChangeTime = System.currentTimeMillis();

            // Blast intent
            Intent intent = new Intent();
            intent.setAction("com.example.BTS.airplanepartOffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.BTS.airplanepartOffline.extra.STATUS", status.name());
            intent.putExtra("com.example.BTS.airplanepartOffline.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Null or empty names are ignored. A non-null map replaces any entry under the name, and a
     * null map removes it. Example: registerCacheMap("a", null) clears "a", so a later
     * getCacheMap("a") returns null and switchCurrentCache would start a fresh load.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        }
        else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name. switchCurrentCache treats null as the cue to create a map and load the file.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Saves only under currentFilename. If no file has been chosen yet, setCurrentCache rejects
     * the empty name and nothing is written.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            setCurrentCache(currentFilename, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that this cache file was merged away
     * or could not be found, so mergeAndDelete will not ask the loader for it again. apply writes
     * in the background and reports no failure.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver as a foreground service for the named file. Empty names, a null map,
     * or a save already in flight for the same name are dropped. The intent carries only the name,
     * so the map is registered under that name first. Starting a save for a different name while
     * one is running replaces savingFilename, and the saver receiver then ignores the earlier
     * save's result.
     */
    private void setCurrentCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (fileName.equals(this.savingFilename)) {
            return;
        }

        // Save cache map as file
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(fileName, cacheMap);
        saveIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FILENAME", fileName);
        savingFilename = fileName;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes the map for fileName current. With nothing registered, an empty map is registered and
     * a load is started; the loader receiver later calls back here and adopts whatever is
     * registered at that point. With a registered map, the listeners are attached and, when
     * keepOldCache is set, the old map's entries are merged in. Example: the old map holds key K
     * and the switch to "b" keeps the old cache, so b's map gains K before it becomes current.
     */
    private void switchCurrentCache(String fileName, boolean keepOldCache) {
        AudioCacheMap nextCache = AudioCacheService.getCacheMap(fileName);

        if (nextCache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            // Dropped if a load of the same name is already in flight.
            loadCacheFile(fileName);
        }
        else {
            nextCache.deleteListener = deleteListener;
            nextCache.statusListener = cacheStatusListener;
            // The identity check avoids merging a map into itself. That case arises when the map
            // registered before a load is still the registered one when LOADED is adopted.
            if (keepOldCache && cacheMap != null && nextCache != cacheMap) {
                nextCache.mergeFrom(cacheMap);
            }
            cacheMap = nextCache;
        }
        currentFilename = fileName;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save confirmation
     * counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later. The ongoing
     * and only-alert-once flags keep repeated progress updates from alerting the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sent after a normal load has been adopted or a merge has succeeded.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.BTS.airplanepartOffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BTS.airplanepartOffline.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or loader reports a cancelled job for the name in flight.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.BTS.airplanepartOffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BTS.airplanepartOffline.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the cache key under FROM_URI and the file path under TO_PATH, the same extras this
     * class reads from FileDownloader broadcasts.
     */
    void broadcastDeleted(String key, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.BTS.airplanepartOffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI", key);
        intent.putExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by both the FileDownloader and AudioCacheUpdater receivers. The path is null if the
     * updater's PATH extra is absent.
     */
    void broadcastDownloaded(String key, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.BTS.airplanepartOffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI", key);
        intent.putExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH", localPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message, used when no readable text is
     * available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.BTS.airplanepartOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BTS.airplanepartOffline.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * ERROR variant that names the key and carries readable text, from a failed delete or a
     * downloader error message.
     */
    void broadcastErrorMessage(String cacheKey, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.BTS.airplanepartOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BTS.airplanepartOffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.BTS.airplanepartOffline.extra.FILE", cacheKey);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use, because it is reset to null whenever it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key or while no set exists.
     */
    boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Saves whatever map is current under the given name, whether or not it changed.
     */
    private void saveCache(String fileName) {
        setCurrentCache(fileName, cacheMap);
    }

    /**
     * Starts AudioCacheLoader with a plain startService for the named file and records the load as
     * in flight. A repeat for the name already loading, or an empty name, does nothing. If the
     * name was queued in nextFilename, the queue is cleared so the file is not loaded twice.
     */
    void loadCacheFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFilename)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FILENAME", fileName);
        loadingFilename = fileName;
        startService(loadIntent);
        if (fileName.equals(nextFilename)) {
            nextFilename = "";
        }
    }

    /**
     * The steps run in a needed order. The broadcaster must exist before the receivers register,
     * and the channel must exist before downloadFile posts a foreground notification. The status
     * listener is attached before any result can change the map.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Maps are made without a context, so the download directory is set for them here.
        AudioCacheMap.initDirectory(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O; earlier versions need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the static EMPTY placeholder, so updates never land on that
        // shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only if none is held yet. onDestroy unregisters each
        // receiver and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.example.BTS.airplanepartOffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.example.BTS.airplanepartOffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.example.BTS.airplanepartOffline.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.example.BTS.airplanepartOffline.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.example.BTS.airplanepartOffline.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.example.BTS.airplanepartOffline.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.example.BTS.airplanepartOffline.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.example.BTS.airplanepartOffline.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverReceiverFilter);
            // Starts with no save in flight, because replies to jobs started before this receiver
            // existed cannot reach it.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.example.BTS.airplanepartOffline.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.example.BTS.airplanepartOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.example.BTS.airplanepartOffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.example.BTS.airplanepartOffline.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderReceiverFilter);
            loadingFilename = "";
        }
        // Receives results from AudioCacheUpdater, which is started for downloads tagged with
        // another cache file.
        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.example.BTS.airplanepartOffline.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.example.BTS.airplanepartOffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.example.BTS.airplanepartOffline.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterReceiverFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Hands out a binder wrapping this instance, so bound clients call public methods such as
     * downloadFile and changeFile directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind (Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no result can change state during teardown. Resetting
     * savingFilename before saveCurrentIfChanged keeps the final save from being blocked by one in
     * flight, although its SAVED reply no longer reaches this instance. The listeners are then
     * detached because the map can stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save cache before we die
        saveCurrentIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action, and an unknown action does nothing. START_NOT_STICKY means
     * the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.BTS.airplanepartOffline.AudioCache.action.START")) {
            // Nothing to do on start
        }
        // Save cache
        else if (action.equals("com.example.BTS.airplanepartOffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If that is empty too,
            // setCurrentCache drops the request.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            // With ONLY_IF_CHANGED set, a clean map is not saved. Without it, the request is
            // passed on regardless of changes, subject to the in-flight guard.
            if (!intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        }
        // Load cache
        else if (action.equals("com.example.BTS.airplanepartOffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE. The loaded map is adopted only if its name is
            // still current when LOADED arrives.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            loadCacheFile(fileName);
        }
        // Update item state: nothing to do
        else if (action.equals("com.example.BTS.airplanepartOffline.AudioCache.action.SET_ITEM")) {
        }
        // Download given file.
        else if (action.equals("com.example.BTS.airplanepartOffline.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI");
            boolean allowOverwrite = intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is passed through to FileDownloader and sent when a
            // finished download carries AUTOPLAY.
            PendingIntent autoplayBroadcast = intent.getParcelableExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY_INTENT");
            downloadFile(key, allowOverwrite, autoplay, autoplayBroadcast);
        }
        // Delete file, and mark as not cached
        else if (action.equals("com.example.BTS.airplanepartOffline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI");
            // The boolean result is dropped; an asynchronous delete reports its outcome as a
            // DELETED or ERROR broadcast.
            deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setDownloadedFlag(String key, boolean isDownloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, isDownloaded);
        }
    }

    /**
     * Without a map, returns CacheItem.empty() instead of null.
     */
    public CacheItem getCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isInCache(String cacheKey) {
        if (this.cacheMap != null) {
            return this.cacheMap.isInCache(cacheKey);
        }
        return false;
    }

    public boolean isDownloaded(String cacheKey) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(cacheKey);
        }
        return false;
    }

    public String getLocalPath(String cacheKey) {
        if (this.cacheMap != null) {
            return this.cacheMap.getLocalPath(cacheKey);
        }
        return "";
    }

    /**
     * Convenience form with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean startDownload(String from) {
        return downloadFile(from, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING keys are cancelled. The status is not changed here; it becomes
     * CANCELLED when FileDownloader's CANCELLED broadcast arrives. The current file name is
     * attached so that broadcast is matched to this map.
     */
    public void cancelDownload(String from) {
        if (this.cacheMap == null) {
            return;
        }
        if (from != null && from.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(from);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.example.BTS.airplanepartOffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI", from);
                cancelIntent.putExtra("com.example.BTS.airplanepartOffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.BTS.airplanepartOffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the key is already pending, queued now, or already on disk. Returns false
     * for an empty key, no map, or a network policy refusal. Foreground mode is entered and
     * activeDownloads counted only when a download is started.
     */
    public boolean downloadFile(String from, boolean allowOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(from)) {
            // Download is taking place, don't need to do anything more.
            return true;
        }

        if (this.cacheMap != null) {
            if (from != null && from.length() > 0) {
                // A download starts when overwrite is allowed, when the key is not marked
                // downloaded, or when it is marked but its file is missing. Example: a key marked
                // downloaded whose local path points to a deleted file is fetched again instead of
                // being reported ALREADY_IN_CACHE.
                if (allowOverwrite || !this.cacheMap.isDownloaded(from) || !(new File(this.cacheMap.getLocalPath(from)).exists())) {
                    // If the network policy refuses, nothing changes and the method falls through
                    // to return false.
                    if (NetworkPolicy.isAllowed()) {
                        this.cacheMap.setStatus(from, CacheItem.Status.QUEUED);

                        // Create directory if needed
                        File dir = new File(this.cacheMap.getDirectory());
                        // The result is ignored, since mkdirs also returns false when the
                        // directory already exists.
                        dir.mkdirs();

                        // Set filename
                        String toPath = this.cacheMap.buildLocalPath(from);
                        // The path is stored before the download starts, so getLocalPath already
                        // points at the target while the file is being written.
                        this.cacheMap.setLocalPath(from, toPath);

                        // Start downloading
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI", from);
                        downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH", this.cacheMap.getLocalPath(from));
                        downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY", autoPlay);
                        // Tags the download with the current cache file. Results arriving after
                        // changeFile has moved on are then routed to AudioCacheUpdater instead of
                        // the new map.
                        downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoPlayIntent != null) {
                            downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }
                        downloadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.OVERWRITE", false);
                        ArrayList<String> notMime = new ArrayList<String>();
                        notMime.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.example.BTS.airplanepartOffline.extra.UNACCEPTABLE_MIME_TYPES", notMime);

                        Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                        // The count rises before startForeground. Every start reuses the same
                        // notification id, so several downloads share one notification.
                        this.activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);
                        startService(downloadIntent);
                        // The key is marked pending only after the service intent is sent. From
                        // then on, a second call for the same key returns true at the top without
                        // starting again.
                        addPendingDownload(from);
                        return true;
                    }
                }
                else {
                    // The file is already on disk, so the status is set to READY and
                    // ALREADY_IN_CACHE is broadcast with the existing path; no download is
                    // started.
                    String localPath = this.cacheMap.getLocalPath(from);
                    this.cacheMap.setStatus(from, CacheItem.Status.READY);

                    // Blast intent
                    Intent intent = new Intent();
                    intent.setAction("com.example.BTS.airplanepartOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI", from);
                    intent.putExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH", localPath);
                    broadcaster.sendBroadcast(intent);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when there is no map, the key is empty, the policy refuses, or the key is not
     * marked downloaded. Returns true without touching the disk when no path is recorded. Returns
     * true after resetting the flags when the file is already gone. Returns true once an
     * asynchronous delete has been started; that delete reports its outcome as DELETED or ERROR.
     */
    public boolean deleteCachedFile(String cacheKey) {
        if (this.cacheMap == null) {
            return false;
        }
        if (cacheKey == null || cacheKey.length() <= 0) {
            return false;
        }
        if (!NetworkPolicy.isAllowed()) {
            return false;
        }
        if (!this.cacheMap.isDownloaded(cacheKey)) {
            return false;
        }
        String localPath = this.cacheMap.getLocalPath(cacheKey);
        if (localPath == null || localPath.length() <= 0) {
            // With an empty path, the flags are left as they are.
            return true;
        }
        File f = new File(localPath);
        if (!f.exists()) {
            // The file is already absent, so the entry is marked not downloaded and READY and can
            // be fetched again. No DELETED broadcast is sent.
            this.cacheMap.setDownloaded(cacheKey, false);
            this.cacheMap.setStatus(cacheKey, CacheItem.Status.READY);
            return true;
        }

        // Actually delete the file. The map is held here, as onDestroy clears the field before a
        // late result.
        final AudioCacheMap map = this.cacheMap;
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                // On success, the entry is reset to not downloaded and READY before DELETED is
                // broadcast, so listeners that read the map see the new state.
                if (isSuccess) {
                    map.setDownloaded(cacheKey, false);
                    map.setStatus(cacheKey, CacheItem.Status.READY);
                    broadcastDeleted(cacheKey, localPath);
                }
                else {
                    broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, localPath));
                }
            }
        });
        deleteTask.execute(localPath);

        return true;
    }

    /**
     * Selects the cache file the map belongs to; passing the current name does nothing. When a
     * file is already current, its map is saved under the old name, then the new file's map
     * becomes current without merging. When no file was current yet, the switch merges, so entries
     * collected before any file was chosen are carried into the first file's map. Example: with
     * "a" current, changeFile("b") saves "a" and switches to "b" unmixed.
     */
    public void changeFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (fileName.equals(currentFilename)) {
                return;
            }

            if (currentFilename != null && currentFilename.length() > 0) {
                AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
                switchCurrentCache(fileName, false);
                return;
            }
        }
        switchCurrentCache(fileName, true);
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the current map. Skipped
     * when that file is current or was flagged by markNotFound, for example after an earlier merge
     * deleted it. The merge itself happens in the loader receiver on a LOADED reply carrying
     * MERGE_AND_DELETE.
     */
    public void mergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean canMerge = true;
            if (fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    canMerge = !sp.getBoolean("notfound_" + fileName, false);
                }
            }
            if (canMerge && !fileName.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FILENAME", fileName);
                loadIntent.putExtra("com.example.BTS.airplanepartOffline.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only a result for the name in savingFilename counts,
     * and others are ignored. Each outcome clears the guard and starts any load queued in
     * nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.BTS.airplanepartOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    // Stamped on receipt, not when the save was requested, so a change stamped
                    // between the request and this reply is treated as saved. Example: a save
                    // started at 1000, a change at 1200 and SAVED at 1300 give lastSaveTime 1300,
                    // which is above 1200.
                    lastSaveTime = System.currentTimeMillis();

                    // Blast intent
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.BTS.airplanepartOffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(savedIntent);

                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCacheFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.example.BTS.airplanepartOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCacheFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.example.BTS.airplanepartOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCacheFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A normal LOADED reply is adopted only if its name is still
     * current, while a MERGE_AND_DELETE reply merges another file into the current map. Cancel and
     * error replies clear loadingFilename only for the load in flight, and merge errors are
     * dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.BTS.airplanepartOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean isMergeAndDelete = intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.MERGE_AND_DELETE", false);
                    boolean wasSuccessful = false;

                    if (isMergeAndDelete) {
                        // A merge of the current file into itself is skipped.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
                            // The loaded map is read from the registry by name.
                            AudioCacheMap tempCacheMap = AudioCacheService.getCacheMap(fileName);
                            if (tempCacheMap != null) {
                                tempCacheMap.deleteListener = deleteListener;
                                tempCacheMap.statusListener = cacheStatusListener;
                                // The loaded map absorbs the current entries, becomes current and
                                // is registered under the current name. Example: the current map
                                // holds K1 and file "old" holds K2, so afterwards the current name
                                // maps to one map holding both.
                                if (tempCacheMap != cacheMap && cacheMap != null) {
                                    tempCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = tempCacheMap;
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is removed there, and the delete
                                // result is ignored.
                                File cacheFile = getFileStreamPath(fileName);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean isSuccess) {}
                                    });
                                    deleteTask.execute(cacheFilePath);
                                }
                                // Flagged and dropped from the registry, so mergeAndDelete will
                                // not pick this file again.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                wasSuccessful = true;
                            }
                        }

                        if (wasSuccessful) {
                            // Stamped so the merged map counts as unsaved and is written on the
                            // next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A load that finishes after changeFile has moved on to another name is
                        // not adopted.
                        if (fileName.equals(currentFilename)) {
                            // Passing true merges entries gathered while the load ran into the
                            // loaded map.
                            switchCurrentCache(fileName, true);

                            if (fileName.equals(nextFilename)) {
                                nextFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.example.BTS.airplanepartOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }
            else if ("com.example.BTS.airplanepartOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is flagged so mergeAndDelete stops asking for it.
                // For a normal load, it is reported as an error only if it is the load in flight.
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.example.BTS.airplanepartOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.MERGE_AND_DELETE", false);
                if (!isMergeAndDelete && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. SAVED sends the autoplay intent when
     * asked. Each outcome for a pending key removes the key and counts one download as finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Saved
            if ("com.example.BTS.airplanepartOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String localPath = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.PATH");

                // Autoplay
                boolean autoplay = intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY", false);
                // A cancelled PendingIntent is caught and ignored, so autoplay simply does not
                // happen.
                if (autoplay) {
                    PendingIntent pending = intent.getParcelableExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY_INTENT");
                    if (pending != null) {
                        try {
                            pending.send();
                        }
                        catch (PendingIntent.CanceledException e) {}
                    }
                }

                // DOWNLOADED is broadcast in both branches; only a pending key also counts down
                // activeDownloads.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, localPath);

                    // Reaching zero saves the current map if it is dirty, then leaves foreground
                    // mode and removes the notification.
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(key, localPath);
                }
            }
            // Canceled
            else if ("com.example.BTS.airplanepartOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            // Error
            else if ("com.example.BTS.airplanepartOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result applies to the current map when it was tagged
     * with the current file name or its key is already in the map. isForCurrentFile is computed
     * once per broadcast from the AUDIO_CACHE_FILENAME tag.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String taggedCacheFilename = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentFile = taggedCacheFilename != null && taggedCacheFilename.equals(currentFilename);

            //Someone just started downloading.
            if ("com.example.BTS.airplanepartOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI");
                // A matching key is also tracked as pending here, so later calls to downloadFile
                // for it return early.
                if (key != null && key.length() > 0 && (isForCurrentFile || cacheMap.isInCache(key))) {
                    String localPath = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // Track as pending download
                    addPendingDownload(key);

                    // Blast intent
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.BTS.airplanepartOffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH", localPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            // Someone just downloaded a file.
            if ("com.example.BTS.airplanepartOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentFile || cacheMap.isInCache(key)) {
                        String localPath = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH");

                        // The entry is marked downloaded and DOWNLOADED before autoplay, so a
                        // player woken by the intent finds the map already updated.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Autoplay
                        boolean autoplay = intent.getBooleanExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.example.BTS.airplanepartOffline.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Finished when it is the current file or a pending download
                        boolean doneWithDownload = isForCurrentFile || isPendingDownload(key);

                        // Remove from pending downloads before broadcasting
                        if (pendingDownloads != null) {
                            // doneWithDownload was read above because removing the key first would
                            // make isPendingDownload false.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast intent
                        broadcastDownloaded(key, localPath);

                        // Only a current-file or pending download counts down. A key merely
                        // present in the map but tagged for another file does not.
                        if (doneWithDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Download belongs to another cache file: let the updater record it there
                    if (!isForCurrentFile) {
                        // This runs even when the current map was updated above because it also
                        // held the key, so both files can record the download.
                        String toPath = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH");
                        // The tag, key and target path must all be non-empty, otherwise nothing is
                        // forwarded.
                        if (taggedCacheFilename == null || taggedCacheFilename.length() <= 0
                                || key == null || key.length() <= 0
                                || toPath == null || toPath.length() <= 0) {
                            return;
                        }

                        Intent imprintIntent = new Intent("com.example.BTS.airplanepartOffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // The original extras, including AUTOPLAY and its PendingIntent, are
                            // copied so they travel with the request.
                            imprintIntent.putExtras(intent.getExtras());
                        }
                        imprintIntent.putExtra("com.example.BTS.airplanepartOffline.extra.AUDIO_CACHE_FILENAME", taggedCacheFilename);
                        imprintIntent.putExtra("com.example.BTS.airplanepartOffline.extra.KEY", key);
                        imprintIntent.putExtra("com.example.BTS.airplanepartOffline.extra.PATH", toPath);

                        // Started as a foreground service.
                        ContextCompat.startForegroundService(AudioCacheService.this, imprintIntent);
                    }
                }
            }
            // Someone sent progress; route it out
            else if ("com.example.BTS.airplanepartOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentFile || cacheMap.isInCache(key)) {
                        // Missing byte counts default to 0.
                        long bytesTotal = intent.getLongExtra("com.example.BTS.airplanepartOffline.extra.TOTAL_BYTES", 0);
                        long bytesDownloaded = intent.getLongExtra("com.example.BTS.airplanepartOffline.extra.PROGRESS_BYTES", 0);

                        // Update progress notification
                        String toPath = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.TO_PATH");
                        // Shows only the file name: the text after the last '/', otherwise after
                        // the last '\', otherwise the whole path. Example: "/data/audio/track.mp3"
                        // shows "track.mp3", and a null path shows an empty line.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int lastPos = filename.lastIndexOf('/');
                            if (lastPos < 0) {
                                lastPos = filename.lastIndexOf('\\');
                            }
                            if (lastPos >= 0) {
                                filename = filename.substring(lastPos + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                            .build();
                        // Posting under the same id as startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.BTS.airplanepartOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentFile || cacheMap.isInCache(key)) {
                        // The status becomes CANCELLED whenever the broadcast matches this map,
                        // but the counter moves only for a current-file or pending key.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        // Current file or pending download: this download is finished
                        if (isForCurrentFile || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.BTS.airplanepartOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isForCurrentFile || cacheMap.isInCache(key)) {
                        // The status becomes ERROR. A non-empty ERROR_MESSAGE is forwarded with
                        // the key; otherwise a bare ERROR is sent.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.BTS.airplanepartOffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(key, errorMessage);
                        }
                        else {
                            broadcastError();
                        }

                        // Current file or pending download: this download is finished
                        if (isForCurrentFile || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}

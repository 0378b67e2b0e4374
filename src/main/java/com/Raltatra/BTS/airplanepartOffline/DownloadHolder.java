/*
 * Three setters change one track's cache entry, found by key; StatusListener receives a key
 * together with its new status.
 */
package com.Raltatra.BTS.airplanepartOffline;

/**
 * Keeps the cache state of downloadable tracks.
 */
public interface DownloadHolder {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setDownloadedFlag(String key, boolean isDownloaded);
}

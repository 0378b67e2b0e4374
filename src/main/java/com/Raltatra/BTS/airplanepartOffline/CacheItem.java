package com.Raltatra.BTS.airplanepartOffline;

/**
 * The cache state of one track, kept by AudioCacheMap under the track's uri.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public Status status = Status.NONE;
    public String localPath = "";
    public boolean downloaded;
    public int progress;
    public boolean pinned;

    /**
     * A fresh item that belongs to no map, for lookups that find nothing.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

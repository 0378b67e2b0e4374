package com.Raltatra.BTS.airplanepartOffline;

/**
 * Receives a track's tags, or null when none were read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

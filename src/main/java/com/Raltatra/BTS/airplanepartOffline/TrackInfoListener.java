package com.Raltatra.BTS.airplanepartOffline;

/**
 * Receives a track's tags, or null when none were read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

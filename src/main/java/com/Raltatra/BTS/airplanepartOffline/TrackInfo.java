package com.Raltatra.BTS.airplanepartOffline;

/**
 * Tags read from a track; any field may be null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}

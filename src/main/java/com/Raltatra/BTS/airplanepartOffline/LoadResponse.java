package com.Raltatra.BTS.airplanepartOffline;

/**
 * The result of a track-info lookup: a Shoutcast status line for live streams, or only a track
 * title for files. A failed lookup is the one shared empty() instance, so callers can tell it
 * apart with !=.
 */
public class LoadResponse {
    private static final LoadResponse EMPTY = new LoadResponse();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String trackTitle = "";

    /**
     * Never null; an empty string when no title was found.
     */
    public String getTrackTitle() {
        return this.trackTitle != null ? this.trackTitle : "";
    }

    public static LoadResponse empty() {
        return EMPTY;
    }
}

package com.Raltatra.BTS.airplanepartOffline;

import java.util.Locale;

/**
 * Formats a playback time for the player's labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" under an hour, "h:mm:ss" from an hour on; negative times read as 0.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}

package com.Raltatra.BTS.airplanepartOffline;

import android.content.Context;

/**
 * The player settings that screens read.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM, the only player type the app has.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

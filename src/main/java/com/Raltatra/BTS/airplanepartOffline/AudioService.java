package com.Raltatra.BTS.airplanepartOffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist's tracks.
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

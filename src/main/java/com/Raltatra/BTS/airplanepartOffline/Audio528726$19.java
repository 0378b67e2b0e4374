/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.widget.Toast;

final class Audio528726$19 implements Runnable {
    final Audio528730 activity;

    Audio528726$19(Audio528730 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

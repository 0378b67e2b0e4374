/*
 * Runnable for when track info can't be fetched: it removes dialog 3 and shows a long toast with
 * the unable_to_get_track_info text.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.widget.Toast;

final class Audio528730$19
    implements Runnable
{

    final Audio528730 activity;

    Audio528730$19(Audio528730 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // No track fields change on this path.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.Raltatra.BTS.airplanepartOffline;

import android.widget.Toast;

final class Audio528726$19 implements Runnable {
    final Audio528730 this$0;

    Audio528726$19(Audio528730 audio528726) {
        this$0 = audio528726;
    }

    @Override
    public final void run() {
        // This closes dialog 3 and reports the failure in a long toast, and no info dialog is
        // shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

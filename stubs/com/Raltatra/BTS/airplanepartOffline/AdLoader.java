// Stand-in for the ad service, which the app cannot reach here: it loads no ads and hides the
// container the screen keeps for them, so the screen runs without it.

package com.Raltatra.BTS.airplanepartOffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}

package com.Raltatra.BTS.airplanepartOffline;

import android.content.Context;

/**
 * The source named in share texts when no track is known: the app's own name.
 */
public final class TextResolver {

    private TextResolver() {
    }

    public static int getSourceId(Context context) {
        return R.string.app_name;
    }

    public static String resolveSource(Context context, int id) {
        return context.getString(id);
    }
}

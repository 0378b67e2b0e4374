package com.Raltatra.BTS.airplanepartOffline;

final class Audio528726$16 implements HtmlFetchTask.ResultCallback {
    final Audio528730 activity;
    final AudioItem item;

    Audio528726$16(Audio528730 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResponse(LoadResponse response) {
        activity.showTrackInfo(item, response);
    }

    @Override
    public final void onPathChanged(String path, int statusCode) {
        // Only status codes -3 and -1 record the path in lastHtml. Other codes leave it
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastHtml = path;
        }
    }
}

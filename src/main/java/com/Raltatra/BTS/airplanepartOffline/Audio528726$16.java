package com.Raltatra.BTS.airplanepartOffline;

final class Audio528726$16 implements HtmlFetchTask.ResultCallback {
    final Audio528730 this$0;
    final AudioItem val$item;

    Audio528726$16(Audio528730 audio528726, AudioItem item) {
        this$0 = audio528726;
        val$item = item;
    }

    @Override
    public final void onResponse(LoadResponse response) {
        this$0.showTrackInfo(val$item, response);
    }

    @Override
    public final void onPathChanged(String path, int statusCode) {
        // Only status codes -3 and -1 record the path in lastHtml. Other codes leave it
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this$0.lastHtml = path;
        }
    }
}

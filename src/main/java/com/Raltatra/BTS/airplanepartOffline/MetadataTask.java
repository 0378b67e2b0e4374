package com.Raltatra.BTS.airplanepartOffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup the screen holds and cancels. doInBackground runs on a worker thread and
 * never returns null: a failed lookup gives LoadResponse.empty(). The callback is called on the
 * main thread, and not at all once the task is cancelled.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, LoadResponse> {

    public interface Callback {
        void onMetadataLoaded(LoadResponse loadResponse);
    }

    private final Callback callback;

    MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(LoadResponse loadResponse) {
        if (this.callback != null) {
            this.callback.onMetadataLoaded(loadResponse);
        }
    }

    /**
     * Reads the title from a retriever whose data source is set. A missing or empty title gives
     * the empty response.
     */
    static LoadResponse readTitle(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.length() == 0) {
            return LoadResponse.empty();
        }
        LoadResponse loadResponse = new LoadResponse();
        loadResponse.trackTitle = title;
        return loadResponse;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

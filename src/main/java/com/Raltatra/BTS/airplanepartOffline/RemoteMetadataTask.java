package com.Raltatra.BTS.airplanepartOffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title of a remote file from its metadata, by its uri.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResponse doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable uris
            e.printStackTrace();
            return LoadResponse.empty();
        } finally {
            release(retriever);
        }
    }
}

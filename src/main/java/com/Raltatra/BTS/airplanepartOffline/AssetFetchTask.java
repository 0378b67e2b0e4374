package com.Raltatra.BTS.airplanepartOffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of an asset from its metadata. The descriptor is closed when done.
 */
public class AssetFetchTask extends MetadataTask<AssetFileDescriptor> {

    public AssetFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResponse doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for unreadable files
            e.printStackTrace();
            return LoadResponse.empty();
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

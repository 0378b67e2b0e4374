package com.Raltatra.BTS.airplanepartOffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. The callback runs on the main thread with true
 * when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean isSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean isSuccess = paths.length > 0;
        for (String path : paths) {
            if (path == null || !new File(path).delete()) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (callback != null) {
            callback.onResult(isSuccess);
        }
    }
}

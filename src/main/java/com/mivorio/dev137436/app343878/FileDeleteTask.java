/*
 * Deletes the given paths on a background thread, then reports on the main thread whether every
 * existing file went.
 */
package com.mivorio.dev137436.app343878;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteFinished(boolean aResult);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing path counts as deleted. A failed delete sets false but the loop goes on
            // with the rest.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no callback the result is dropped.
        if (callback != null) {
            callback.onDeleteFinished(result);
        }
    }
}

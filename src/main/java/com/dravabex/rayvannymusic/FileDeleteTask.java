/*
 * An AsyncTask that takes a path as its first argument, deletes that file on a worker thread and
 * passes the result to a callback on the main thread.
 */
package com.dravabex.rayvannymusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // A missing, null or empty first path yields false without touching the file system, and
        // any further paths are ignored.
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0)
            return false;
        final File file = new File(paths[0]);
        // A file that is already gone counts as deleted.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // With a null callback the result is dropped, and a null result counts as not deleted.
        if (callback != null) {
            callback.onComplete(deleted != null && deleted);
        }
    }
}

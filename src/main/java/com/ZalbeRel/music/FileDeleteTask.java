/*
 * AsyncTask that deletes one file path on a background thread. It hands the Boolean result from
 * File.delete to a listener in onPostExecute.
 */
package com.ZalbeRel.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells its listener on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(final FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. delete returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // Runs on the main thread; the Boolean is unboxed into the listener's boolean.
        listener.onDeleteResult(deleted);
    }
}

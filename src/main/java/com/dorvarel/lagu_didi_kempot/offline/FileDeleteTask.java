/*
 * Runs File.delete in doInBackground with the first path given to execute, then passes the boolean
 * to the listener in onPostExecute.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Listener which receives the result of the delete on the main thread.
     */
    public interface FileDeleteListener {
        void onCompleted(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; delete gives false when the file is absent or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null listener is allowed; the result is then discarded.
        if (listener != null) {
            listener.onCompleted(result);
        }
    }
}

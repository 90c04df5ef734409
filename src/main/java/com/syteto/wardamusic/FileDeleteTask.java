package com.syteto.wardamusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is run with, and tells the listener on the main thread whether
 * the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onResult(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete() also returns false when no file was there, so a
        // missing file reports false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onResult(success);
    }
}

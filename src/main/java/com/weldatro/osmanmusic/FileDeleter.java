package com.weldatro.osmanmusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback whether they went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    /**
     * Told when the deletion has ended.
     */
    public interface FileDeleterCallback {
        /** @param deleted true when every file went */
        void onDeleted(boolean deleted);
    }

    private final FileDeleterCallback callback;

    /** @param callback told when the deletion has ended */
    public FileDeleter(FileDeleterCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}

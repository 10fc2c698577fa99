package com.mivoro.surahalbaqara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files it is given off the UI thread, then tells its callback whether all are gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected final void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}

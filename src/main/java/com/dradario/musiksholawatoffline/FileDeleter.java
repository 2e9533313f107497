/*
 * An AsyncTask that deletes every given path in doInBackground and hands one all-succeeded flag to
 * the DeleteListener in onPostExecute.
 */
package com.dradario.musiksholawatoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the listener, on the main thread, whether
 * all of them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onResult(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // A failed delete does not stop the loop; the remaining paths are still tried and the
            // result turns false. With no paths at all the result is true.
            if (!new File(path).delete()) deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}

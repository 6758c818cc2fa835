/*
 * Holds the outcome of a download: the saved file's Uri on success, or the exception on failure.
 */
package com.alvotro.torba.tasks.result;

import android.net.Uri;

public class DownloadTaskResult extends TaskResult {
    private Uri savedUri = null;

    public Uri getSavedUri() {
        return savedUri;
    }

    public DownloadTaskResult(Uri savedUri) {
        // Passes a null exception, so isError() reports false for this success result.
        super(null);
        this.savedUri = savedUri;
    }

    public DownloadTaskResult(Exception ex) {
        super(ex);
    }
}

package com.dropbox.sync.android;

/**
 * Local replacement for the Dropbox Sync API (see README): whether the store is reading
 * (download) or changing (upload) anything at the moment.
 */
public class DbxSyncStatus {

    public final OperationStatus download;
    public final OperationStatus upload;

    DbxSyncStatus(boolean downloading, boolean uploading) {
        download = new OperationStatus(downloading);
        upload = new OperationStatus(uploading);
    }

    public boolean anyInProgress() {
        return download.inProgress || upload.inProgress;
    }

    public static class OperationStatus {
        public final boolean inProgress;

        OperationStatus(boolean inProgress) {
            this.inProgress = inProgress;
        }
    }
}

package com.dropbox.sync.android;

/**
 * Local replacement for the Dropbox Sync API (see README): a failure of the local store.
 */
public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }

    /** No account is linked, or the account was unlinked. */
    public static class Unauthorized extends DbxException {
        public Unauthorized(String message) {
            super(message);
        }
    }

    /** The path holds no file or folder of the kind asked for. */
    public static class NotFound extends DbxException {
        public NotFound(String message) {
            super(message);
        }
    }

    /** The file is open in a DbxFile that has not been closed yet. */
    public static class AlreadyOpen extends DbxException {
        public AlreadyOpen(String message) {
            super(message);
        }
    }
}

package com.dropbox.sync.android;

/**
 * Local replacement for the Dropbox Sync API (see README): an unchecked failure of the store.
 */
public class DbxRuntimeException extends RuntimeException {

    public DbxRuntimeException(String message) {
        super(message);
    }
}

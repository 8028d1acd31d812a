package com.dropbox.sync.android;

/**
 * Local replacement for the Dropbox Sync API (see README): the linked account, which owns one
 * file system.
 */
public class DbxAccount {

    final DbxAccountManager mManager;
    DbxFileSystem mFileSystem;

    DbxAccount(DbxAccountManager manager) {
        mManager = manager;
    }
}

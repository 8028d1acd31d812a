package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Dropbox link (sign-in) screen, part of the local replacement for the Dropbox
 * Sync API (see README). Sign-in is not rebuilt: it links the account and returns RESULT_OK.
 */
public class LinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DbxAccountManager.setLinked(getApplicationContext(), true);
        setResult(RESULT_OK);
        finish();
    }
}

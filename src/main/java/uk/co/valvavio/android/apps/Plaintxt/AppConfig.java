package uk.co.valvavio.android.apps.Plaintxt;

import android.content.Context;

import com.dropbox.sync.android.DbxAccountManager;

/**
 * Holds details about this application.
 */
public final class AppConfig {

    /**
     * The app key used for Dropbox authentication.
     */
    public static final String appKey = "YOUR_DROPBOX_APP_KEY";

    /**
     * The app secret used for Dropbox authentication.
     */
    public static final String appSecret = "YOUR_DROPBOX_APP_SECRET";

    private AppConfig() {
    }

    /**
     * Gets a Dropbox DbxAccountManager object using this application's key and secret.
     *
     * @param context the context
     * @return the DbxAccountManager
     */
    public static DbxAccountManager getAccountManager(Context context) {
        // The application context is passed, so callers may hand in any activity or fragment
        // context. Every caller gets a manager built from the same key and secret.
        return DbxAccountManager.getInstance(context.getApplicationContext(), appKey, appSecret);
    }
}

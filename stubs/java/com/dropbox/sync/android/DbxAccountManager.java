package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Local replacement for the Dropbox Sync API (see README): links and unlinks the one account.
 * The link is kept in the app's SharedPreferences, so it lasts across restarts.
 */
public class DbxAccountManager {

    private static final String PREFS = "dropbox_link";
    private static final String KEY_LINKED = "linked";

    private static DbxAccountManager sInstance;

    final Context mContext;
    private final DbxAccount mAccount = new DbxAccount(this);

    private DbxAccountManager(Context context) {
        mContext = context;
    }

    /** One manager for the application; the key and secret are not checked here. */
    public static synchronized DbxAccountManager getInstance(Context appContext, String appKey,
            String appSecret) {
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new DbxAccountManager(appContext);
        }
        return sInstance;
    }

    public boolean hasLinkedAccount() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LINKED, false);
    }

    /** The linked account, or null while none is linked. */
    public DbxAccount getLinkedAccount() {
        return hasLinkedAccount() ? mAccount : null;
    }

    /** Starts the stand-in link screen, whose result comes back under requestCode. */
    public void startLink(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LinkActivity.class), requestCode);
    }

    public void unlink() {
        setLinked(mContext, false);
    }

    static void setLinked(Context context, boolean linked) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_LINKED, linked).commit();
    }
}

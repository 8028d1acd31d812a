/*
 * Application subclass whose onCreate only calls the base implementation.
 */
package uk.co.valvavio.android.apps.Plaintxt;

import android.app.Application;

public class PlaintxtApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}

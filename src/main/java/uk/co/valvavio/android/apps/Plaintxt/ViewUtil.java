/*
 * Turns a size in dp into whole pixels using the system display density, so callers need no
 * Context.
 */
package uk.co.valvavio.android.apps.Plaintxt;

import android.content.res.Resources;

/**
 * Helpers for sizing views.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * Converts density-independent pixels to pixels for the screen's density.
     *
     * @param dp the size in dp
     * @return the size in pixels
     */
    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 3 dp at density 1.5
        // gives 4.5, which rounds to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

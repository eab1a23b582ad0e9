/*
 * Reads the app's display name from its manifest label.
 */
package com.lanlevan.podcast;

import android.content.Context;

/** The app's name, for the text shared when no track is known. */
final class AppUtils {
    private AppUtils() {
    }

    /** The string resource of the app's label in the manifest. */
    static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest gives the label as plain text rather than as a resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}

/*
 * Reads the app's version name from the package manager for its own package, and logs the error
 * and returns "Unknown" if the lookup throws.
 */
package com.evtebex.electronwheel;

import android.content.Context;
import android.util.Log;

public class AppInfo {
    final static String TAG = AppInfo.class.getSimpleName();

    public static String getVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app version name.", e);
            versionName = "Unknown";
        }

        return versionName;
    }
}

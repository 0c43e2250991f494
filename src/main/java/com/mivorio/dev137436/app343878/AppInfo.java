package com.mivorio.dev137436.app343878;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is plain text.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        if (appNameResId > 0) {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

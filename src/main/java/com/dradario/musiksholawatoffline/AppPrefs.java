/*
 * Static helpers that read app-wide values from a Context: the theme's primary colour through
 * ThemeUtils and the application label through the package manager. Nothing is cached, so each
 * call reads again, and the private constructor prevents instances.
 */
package com.dradario.musiksholawatoffline;

import android.content.Context;

/**
 * App-wide values the screens read once and keep.
 */
public final class AppPrefs {

    private AppPrefs() {
    }

    /**
     * @param context Context whose theme is read.
     * @return The theme's primary colour (R.attr.colorPrimary).
     */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * @param context Any context of the app.
     * @param themeColor The value of {@link #getThemeColor(Context)}; the name does not depend on it.
     * @return The app's display name (the application label).
     */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

/*
 * init reads the installer once into a static field, and the two store checks compare against it.
 * A caller can pick the link form with these checks, build it with the converters, and pass it to
 * openLink, which tries the store link and then the web link. If init has not run, both checks
 * return false.
 */
package com.dradario.musiksholawatoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links in the store the app was installed from (Amazon Appstore, Huawei AppGallery,
 * otherwise Google Play).
 */
public final class StoreHelper {

    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    private static final String HUAWEI_INSTALLER = "com.huawei.appmarket";
    private static final String DETAILS_PREFIX = "details?id=";

    /**
     * Package name of the app that installed this one; null until {@link #init(Context)} or when
     * unknown (e.g. installed with adb).
     */
    private static String installer;

    private StoreHelper() {
    }

    /**
     * Read the installer of this app; called once when the app starts.
     *
     * @param context Any context of the app.
     */
    public static void init(Context context) {
        // getInstallerPackageName may return null, for example for sideloaded installs, and that
        // leaves both checks false.
        installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /**
     * @return True if the app was installed from the Amazon Appstore.
     */
    public static boolean isAmazonStore() {
        // Calling equals on the constant means a null installer gives false instead of throwing.
        return AMAZON_INSTALLER.equals(installer);
    }

    /**
     * @return True if the app was installed from Huawei AppGallery.
     */
    public static boolean isHuaweiStore() {
        return HUAWEI_INSTALLER.equals(installer);
    }

    /**
     * Turn a Google Play sublink into the Amazon Appstore's form.
     *
     * @param sublink e.g. "details?id=pkg".
     * @return e.g. "android?p=pkg", or "" if Amazon has no such page.
     */
    public static String getAmazonStoreArg(String sublink) {
        // The length check rejects a bare "details?id=" that has no id. For example,
        // "details?id=com.x" becomes "android?p=com.x", while "search?q=a" gives "".
        if (sublink.startsWith(DETAILS_PREFIX) && sublink.length() > DETAILS_PREFIX.length()) {
            return "android?p=" + sublink.substring(DETAILS_PREFIX.length());
        }
        return "";
    }

    /**
     * Turn a Google Play sublink into a Huawei AppGallery link.
     *
     * @param context Any context of the app.
     * @param sublink e.g. "details?id=pkg".
     * @return e.g. "appmarket://details?id=pkg", or "" if AppGallery has no such page.
     */
    public static String getHuaweiStoreArg(Context context, String sublink) {
        if (sublink.startsWith(DETAILS_PREFIX) && sublink.length() > DETAILS_PREFIX.length()) {
            return "appmarket://" + sublink;
        }
        return "";
    }

    /**
     * Open a store link, or the web link when no app handles the store link.
     *
     * @param context Any context; the link opens in a new task.
     * @param primaryUri Store app link (market://, amzn://, appmarket://).
     * @param fallbackUrl Link to open instead, usually http.
     */
    public static void openLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            view(context, primaryUri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                // If neither link resolves, the user sees a toast and nothing is thrown.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from any other context without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

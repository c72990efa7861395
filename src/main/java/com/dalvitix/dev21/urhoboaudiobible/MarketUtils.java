package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Which app store the device has, the app's id there, and opening a store link. */
final class MarketUtils {

    private static final String DETAILS = "details?id=";

    private MarketUtils() {
    }

    /** Amazon devices (Fire) have the Amazon store instead of Google Play. */
    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Amazon app link for a "details?id=<package>" sublink, or "" for any other sublink. */
    static String getAmazonAppId(String applink) {
        return applink.startsWith(DETAILS) ? "android?p=" + applink.substring(DETAILS.length()) : "";
    }

    /** Samsung devices have the Samsung store. */
    static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The Samsung store URI for a "details?id=<package>" sublink, or "" for any other sublink. */
    static String getSamsungAppId(Context context, String applink) {
        return applink.startsWith(DETAILS) ? "samsungapps://ProductDetail/" + applink.substring(DETAILS.length()) : "";
    }

    /** Opens uri; when no app on the device handles it, opens fallbackUri (a web page) instead. */
    static void openLink(Context context, String uri, String fallbackUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The context may be the application context, which can only start a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse(fallbackUri));
            context.startActivity(intent);
        }
    }
}

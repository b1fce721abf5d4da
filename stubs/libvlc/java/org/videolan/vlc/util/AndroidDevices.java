/*
 * A replacement of VLC's AndroidDevices helper, written from the app's callers. It answers
 * questions about the device from the device itself (system services, package manager,
 * configuration); the context is the application's, from DravirenTVApplication.getAppContext().
 */
package org.videolan.vlc.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import tv.draviren.ulangotv.DravirenTVApplication;

public class AndroidDevices {

    private AndroidDevices() {
    }

    /** True on a TV: the UI mode is television, or the device has the leanback (TV) feature. */
    public static boolean isAndroidTv() {
        final Context context = DravirenTVApplication.getAppContext();
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** True when Google Play services (package com.google.android.gms) are installed. */
    public static boolean hasPlayServices() {
        try {
            DravirenTVApplication.getAppContext().getPackageManager()
                    .getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the device shows the combined system bar of Android 3.x to 4.1 tablets (status
     * and navigation in one bottom bar): such a release on a large screen.
     */
    public static boolean hasCombBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            return false;
        final int size = DravirenTVApplication.getAppContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the device has an on-screen navigation bar: as the system configures it, or, where
     * the system does not say, when there is no hardware back key.
     */
    public static boolean hasNavBar() {
        final Resources system = Resources.getSystem();
        final int id = system.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0)
            return system.getBoolean(id);
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }
}

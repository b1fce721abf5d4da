/*
 * A plain stand-in for the LibVLC engine (native, not runnable on the JVM; the app calls its
 * LibVLC 2 API). AndroidUtil answers which Android release the device runs, from
 * Build.VERSION.SDK_INT.
 */
package org.videolan.libvlc.util;

import android.os.Build;

public class AndroidUtil {

    private AndroidUtil() {
    }

    public static boolean isFroyoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isICSOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}

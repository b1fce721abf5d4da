/*
 * A replacement of VLC's Strings helper, written from the app's callers.
 */
package org.videolan.vlc.util;

public class Strings {

    /** The app's package, which prefixes the names built by buildPkgString(). */
    private static final String PACKAGE = "tv.draviren.ulangotv";

    private Strings() {
    }

    /** Names an intent action or extra within the app's package: "tv.draviren.ulangotv." + name. */
    public static String buildPkgString(String name) {
        return PACKAGE + "." + name;
    }
}

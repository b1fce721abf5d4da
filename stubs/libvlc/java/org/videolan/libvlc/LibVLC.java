/*
 * A plain stand-in for the LibVLC engine (native, not runnable on the JVM; the app calls its
 * LibVLC 2 API). An instance is the engine that media and players are created against; it only
 * holds the options it was created with.
 */
package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {

    private final List<String> mOptions;

    public LibVLC(List<String> options) {
        // The options are only copied; LibVLC hands them to the native engine it creates.
        mOptions = options != null ? new ArrayList<String>(options) : new ArrayList<String>();
    }
}

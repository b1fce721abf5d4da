/*
 * A replacement of VLC's VLCInstance helper, written from the app's callers. It holds the one
 * LibVLC instance the app shares.
 */
package org.videolan.vlc.util;

import android.content.Context;
import android.util.Log;

import org.videolan.libvlc.LibVLC;

public class VLCInstance {

    private static final String TAG = "VLCInstance";

    private static LibVLC sLibVLC = null;

    private VLCInstance() {
    }

    /** The shared LibVLC, created with the options of VLCOptions on first use. */
    public static synchronized LibVLC get() {
        if (sLibVLC == null)
            sLibVLC = new LibVLC(VLCOptions.getLibOptions());
        return sLibVLC;
    }

    /** Drops the shared LibVLC; the next get() creates a new one. */
    public static synchronized void restart() {
        // The old instance is dropped without release(), unlike VLC's helper, which releases it
        // first.
        sLibVLC = null;
    }

    /**
     * Whether the engine can run on this device. The LibVLC stand-in is plain Java and has no
     * native library whose CPU requirements could be checked, so the test is that the engine can
     * be created.
     */
    public static boolean testCompatibleCPU(Context context) {
        try {
            get();
            return true;
        } catch (RuntimeException | LinkageError e) {
            Log.e(TAG, "LibVLC cannot be created", e);
            return false;
        }
    }
}

/*
 * A plain stand-in for the LibVLC engine (native, not runnable on the JVM; the app calls its
 * LibVLC 2 API). IVLCVout is a player's video output: the view it draws into and the callbacks
 * told about the surfaces and the video layout.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    interface Callback {
        /** The video size changed; width/height are the decoded frame, visible* the shown part. */
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        /** The views were attached. */
        void onSurfacesCreated(IVLCVout vlcVout);

        /** The views were detached. */
        void onSurfacesDestroyed(IVLCVout vlcVout);

        /** The hardware decoder failed. */
        void onHardwareAccelerationError(IVLCVout vlcVout);
    }

    /** Sets the view the video is drawn into; takes effect at the next attachViews(). */
    void setVideoView(SurfaceView videoSurfaceView);

    /** Attaches the view set by setVideoView(). */
    void attachViews();

    /** Detaches the attached view. */
    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    /** Tells the output the size of the window holding the video view. */
    void setWindowSize(int width, int height);
}

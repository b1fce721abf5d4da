/*
 * A replacement of VLC's VLCOptions helper, written from the app's callers. It builds the options
 * for the engine and for each media. The app keeps no player settings of its own, so the options
 * come from the device and from the media's flags.
 */
package org.videolan.vlc.util;

import android.content.Context;

import java.util.ArrayList;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.vlc.media.MediaWrapper;

public class VLCOptions {

    private VLCOptions() {
    }

    /** Options for a new LibVLC: decode with one thread per CPU core, reconnect dropped http streams. */
    static ArrayList<String> getLibOptions() {
        final ArrayList<String> options = new ArrayList<String>();
        options.add("--avcodec-threads=" + Runtime.getRuntime().availableProcessors());
        options.add("--http-reconnect");
        return options;
    }

    /**
     * Adds the options that the MediaWrapper flags ask for to a media: software decoding for
     * MEDIA_NO_HWACCEL, a paused start for MEDIA_PAUSED, no video unless MEDIA_VIDEO. The context
     * is not needed for these.
     */
    public static void setMediaOptions(Media media, Context context, int flags) {
        if ((flags & MediaWrapper.MEDIA_NO_HWACCEL) != 0)
            media.addOption(":codec=avcodec");
        if ((flags & MediaWrapper.MEDIA_PAUSED) != 0)
            media.addOption(":start-paused");
        if ((flags & MediaWrapper.MEDIA_VIDEO) == 0)
            media.addOption(":no-video");
    }

    /** The equalizer to apply: null, since the app has no equalizer setting. */
    public static MediaPlayer.Equalizer getEqualizer(Context context) {
        return null;
    }
}

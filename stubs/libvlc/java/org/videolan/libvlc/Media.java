/*
 * A plain stand-in for the LibVLC engine (native, not runnable on the JVM; the app calls its
 * LibVLC 2 API). A Media is one location to play: it keeps its URI and the options added to it,
 * is reference counted (release() drops one reference) and reports its events to one listener on
 * the main looper.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Media {

    public static class Event {
        public static final int MetaChanged = 0;
        public static final int SubItemTreeAdded = 1;
        public static final int ParsedChanged = 2;

        public final int type;
        private final int mMetaId;

        Event(int type, int metaId) {
            this.type = type;
            mMetaId = metaId;
        }

        /** Id of the changed meta (one of {@link Meta}) for a MetaChanged event, else -1. */
        public int getMetaId() {
            return mMetaId;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** Meta ids. */
    public static final class Meta {
        public static final int Publisher = 0;
        public static final int NowPlaying = 1;

        private Meta() {
        }
    }

    public static final class Track {
        /** Elementary stream types. */
        public static final class Type {
            public static final int Video = 1;

            private Type() {
            }
        }

        private Track() {
        }
    }

    private final LibVLC mLibVLC;
    private final Uri mUri;
    private final List<String> mOptions = new ArrayList<String>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private EventListener mEventListener;
    private int mRefCount = 1;
    private boolean mParsed = false;

    public Media(LibVLC libVLC, Uri uri) {
        if (libVLC == null || uri == null)
            throw new IllegalArgumentException("libVLC and uri must not be null");
        mLibVLC = libVLC;
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /** Adds an option (e.g. ":start-paused") that applies to this media only. */
    public synchronized void addOption(String option) {
        // Only kept: play() reads no option, so ":start-paused" does not hold playback, unlike
        // LibVLC, which applies the options when the media is opened.
        mOptions.add(option);
    }

    public synchronized void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Parses the media. The stand-in has no demuxer, so there is no meta to read: the media is
     * only marked parsed and ParsedChanged is reported the first time.
     */
    public void parse() {
        synchronized (this) {
            if (mParsed || mRefCount == 0)
                return;
            mParsed = true;
        }
        postEvent(new Event(Event.ParsedChanged, -1));
    }

    /**
     * The sub-items of this media (the entries of a playlist media). The stand-in has no demuxer
     * to find entries in a media, so the list is empty. The caller releases the list.
     */
    public MediaList subItems() {
        return new MediaList(new ArrayList<Media>());
    }

    /** Drops one reference; at the last one the media stops reporting events. */
    public synchronized void release() {
        if (mRefCount == 0)
            return;
        if (--mRefCount == 0)
            mEventListener = null;
    }

    /** Adds a reference for a holder such as a MediaPlayer or a MediaList. */
    synchronized void retain() {
        // LibVLC's retain() returns false for a released object instead of throwing.
        if (mRefCount == 0)
            throw new IllegalStateException("Media already released");
        mRefCount++;
    }

    private void postEvent(final Event event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final EventListener listener;
                synchronized (Media.this) {
                    listener = mEventListener;
                }
                if (listener != null)
                    listener.onEvent(event);
            }
        });
    }
}

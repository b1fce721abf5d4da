/*
 * A plain stand-in for the LibVLC engine (native, not runnable on the JVM; the app calls its
 * LibVLC 2 API). This MediaPlayer decodes nothing: play() reads the first bytes of the media's
 * URI (http/https through java.net.URL, so the JVM's proxy settings apply, or a file: URI) on a
 * background thread and reports the outcome as player events. Events reach the listener on the
 * main looper; the player is meant to be driven from the main thread.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    private static final String TAG = "LibVLC/MediaPlayer";

    public static class Event {
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;
        public static final int TimeChanged = 7;
        public static final int PositionChanged = 8;
        public static final int SeekableChanged = 9;
        public static final int PausableChanged = 10;
        public static final int Vout = 11;
        public static final int ESAdded = 12;
        public static final int ESDeleted = 13;

        public final int type;
        private final long mArg;

        Event(int type) {
            this(type, 0);
        }

        Event(int type, long arg) {
            this.type = type;
            mArg = arg;
        }

        /** Vout: the number of video outputs. */
        public int getVoutCount() {
            return (int) mArg;
        }

        /** ESAdded, ESDeleted: the track type (see {@link Media.Track.Type}) of the stream. */
        public int getEsChangedType() {
            return (int) mArg;
        }

        /** SeekableChanged: whether the media can be seeked. */
        public boolean getSeekable() {
            return mArg != 0;
        }

        /** PausableChanged: whether the media can be paused. */
        public boolean getPausable() {
            return mArg != 0;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** Places on the video for setVideoTitleDisplay(). */
    public static final class Position {
        public static final int Disable = -1;

        private Position() {
        }
    }

    /** A title of the media (as on a DVD). The stand-in reads no title structure, so none exist. */
    public static final class Title {
        private Title() {
        }
    }

    /** Audio equalizer settings. The app configures none (VLCOptions.getEqualizer() gives null). */
    public static final class Equalizer {
        private Equalizer() {
        }
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_ERROR = 5;

    /** Connect and read timeout for http/https media. */
    private static final int NETWORK_TIMEOUT_MS = 15000;

    private final LibVLC mLibVLC;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput mVout = new VideoOutput();
    private Media mMedia;
    private EventListener mEventListener;

    private int mState = STATE_IDLE;
    /** Raised whenever a pending open must no longer report: new media, a new open, stop(). */
    private int mSession = 0;
    private int mVideoTracks = 0;
    private boolean mSeekable = false;
    /** Playback time at mClockStart (while playing) or the current time (otherwise), in ms. */
    private long mTimeBase = 0;
    private long mClockStart = 0;

    private int mVolume = 100;
    private int mAudioTrack = -1;
    private int mSpuTrack = -1;
    private Equalizer mEqualizer;
    private int mTitleDisplayPosition = Position.Disable;
    private int mTitleDisplayTimeout = 0;

    public MediaPlayer(LibVLC libVLC) {
        mLibVLC = libVLC;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Sets the media to play, keeping a reference to it and dropping the one to the previous
     * media. A playback of the previous media ends silently.
     */
    public void setMedia(Media media) {
        if (media == mMedia)
            return;
        if (media != null)
            media.retain();
        final Media old = mMedia;
        mMedia = media;
        if (old != null)
            old.release();
        mSession++;
        mState = STATE_IDLE;
        resetPlayback();
    }

    /** Returns the current media with a new reference, which the caller releases; or null. */
    public Media getMedia() {
        if (mMedia == null)
            return null;
        mMedia.retain();
        return mMedia;
    }

    /**
     * Resumes a paused playback, or opens the media: reports Opening, then, once the first bytes
     * are read, ESAdded (video), Playing, SeekableChanged, PausableChanged and Vout; or
     * EncounteredError when nothing can be read.
     */
    public void play() {
        if (mMedia == null) {
            Log.w(TAG, "play() without media");
            return;
        }
        if (mState == STATE_OPENING || mState == STATE_PLAYING)
            return;
        if (mState == STATE_PAUSED) {
            mState = STATE_PLAYING;
            mClockStart = SystemClock.elapsedRealtime();
            postEvent(new Event(Event.Playing));
            return;
        }
        open(mMedia.getUri());
    }

    public void pause() {
        if (mState != STATE_PLAYING)
            return;
        mTimeBase = getTime();
        mState = STATE_PAUSED;
        postEvent(new Event(Event.Paused));
    }

    public void stop() {
        if (mState == STATE_IDLE || mState == STATE_STOPPED)
            return;
        mSession++;
        mState = STATE_STOPPED;
        resetPlayback();
        postEvent(new Event(Event.Stopped));
    }

    /** Frees the player: a playback ends silently, the media is dropped and no events follow. */
    public void release() {
        mEventListener = null;
        setMedia(null);
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    /** Playback time in ms, counted by a clock that runs while playing. */
    public long getTime() {
        // No EndReached is ever reported: this clock keeps running until pause() or stop(), even
        // past the end of a file, where LibVLC reports EndReached.
        if (mState == STATE_PLAYING)
            return mTimeBase + SystemClock.elapsedRealtime() - mClockStart;
        return mTimeBase;
    }

    public void setTime(long time) {
        // Only moves the clock, in any state; nothing is read from the new point, whereas LibVLC
        // seeks the stream.
        mTimeBase = time;
        mClockStart = SystemClock.elapsedRealtime();
    }

    /** Length in ms; the stand-in does not demux, so the duration is unknown: 0 as for a live stream. */
    public long getLength() {
        return 0;
    }

    /** Seeks to a fraction of the length; nothing to do while the length is unknown. */
    public void setPosition(float position) {
        final long length = getLength();
        if (mSeekable && length > 0)
            setTime((long) (position * length));
    }

    public int getVideoTracksCount() {
        return mVideoTracks;
    }

    public void setAudioTrack(int index) {
        // Only stored; no track is switched, as nothing is decoded.
        mAudioTrack = index;
    }

    public void setSpuTrack(int index) {
        // Only stored; no subtitle track is switched.
        mSpuTrack = index;
    }

    public void setVolume(int volume) {
        mVolume = Math.max(0, volume);
    }

    public void setEqualizer(Equalizer equalizer) {
        mEqualizer = equalizer;
    }

    /** Where and how long (ms) the media title is shown on the video; Position.Disable for never. */
    public void setVideoTitleDisplay(int position, int timeout) {
        // Only stored; no title is ever shown.
        mTitleDisplayPosition = position;
        mTitleDisplayTimeout = timeout;
    }

    /** Index of the current title; -1, as the stand-in finds no titles. */
    public int getTitle() {
        return -1;
    }

    /** The titles of the media; null, as the stand-in finds no titles. */
    public Title[] getTitles() {
        return null;
    }

    private void resetPlayback() {
        mVideoTracks = 0;
        mSeekable = false;
        mTimeBase = 0;
    }

    private void open(final Uri uri) {
        final int session = ++mSession;
        mState = STATE_OPENING;
        resetPlayback();
        postEvent(new Event(Event.Opening));
        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean seekable = readStart(uri);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onOpened(session, seekable);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "cannot read " + uri + ": " + e);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onOpenFailed(session);
                        }
                    });
                }
            }
        }, "MediaPlayer-open");
        reader.setDaemon(true);
        reader.start();
    }

    /** Main thread: the media could be read. */
    private void onOpened(int session, boolean seekable) {
        if (session != mSession)
            return;
        mVideoTracks = 1;
        mSeekable = seekable;
        mState = STATE_PLAYING;
        mClockStart = SystemClock.elapsedRealtime();
        // Delivered in place, stopping as soon as a listener call stops or replaces the playback.
        if (!deliver(session, new Event(Event.ESAdded, Media.Track.Type.Video)))
            return;
        if (!deliver(session, new Event(Event.Playing)))
            return;
        if (!deliver(session, new Event(Event.SeekableChanged, seekable ? 1 : 0)))
            return;
        // Reading can be suspended at any point, so every media is pausable.
        if (!deliver(session, new Event(Event.PausableChanged, 1)))
            return;
        deliver(session, new Event(Event.Vout, mVout.areViewsAttached() ? 1 : 0));
    }

    /** Main thread: the media could not be read. */
    private void onOpenFailed(int session) {
        if (session != mSession)
            return;
        mState = STATE_ERROR;
        resetPlayback();
        deliver(session, new Event(Event.EncounteredError));
    }

    private boolean deliver(int session, Event event) {
        if (session != mSession)
            return false;
        final EventListener listener = mEventListener;
        if (listener != null)
            listener.onEvent(event);
        return session == mSession;
    }

    private void postEvent(final Event event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final EventListener listener = mEventListener;
                if (listener != null)
                    listener.onEvent(event);
            }
        });
    }

    /**
     * Opens uri and reads its first bytes. Returns whether the source has a known size (then it
     * counts as seekable); throws when nothing can be read.
     */
    private static boolean readStart(Uri uri) throws IOException {
        final String scheme = uri.getScheme();
        // Only http, https and file open here; any other scheme LibVLC plays, such as rtsp or udp,
        // ends in EncounteredError.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_TIMEOUT_MS);
            try {
                final int code = connection.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code);
                final InputStream in = connection.getInputStream();
                try {
                    readSome(in);
                } finally {
                    in.close();
                }
                return connection.getHeaderField("Content-Length") != null;
            } finally {
                connection.disconnect();
            }
        } else if ("file".equalsIgnoreCase(scheme)) {
            final InputStream in = new FileInputStream(uri.getPath());
            try {
                readSome(in);
            } finally {
                in.close();
            }
            return true;
        }
        throw new IOException("unsupported scheme " + scheme);
    }

    private static void readSome(InputStream in) throws IOException {
        final byte[] buffer = new byte[4096];
        int count;
        do {
            count = in.read(buffer);
        } while (count == 0);
        if (count < 0)
            throw new EOFException("no data");
    }

    /** The player's video output; it keeps the view and tells the callbacks about attach/detach. */
    private class VideoOutput implements IVLCVout {
        private final List<Callback> mCallbacks = new ArrayList<Callback>();
        private SurfaceView mVideoView;
        private SurfaceView mAttachedView;
        private int mWindowWidth;
        private int mWindowHeight;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            mVideoView = videoSurfaceView;
        }

        @Override
        public void attachViews() {
            if (mVideoView == null)
                throw new IllegalStateException("no video view set");
            if (mAttachedView != null)
                return;
            mAttachedView = mVideoView;
            // Callbacks run at once on attach. onNewLayout and onHardwareAccelerationError are
            // never called, as nothing is decoded; LibVLC calls onNewLayout once the video size is
            // known.
            for (Callback callback : new ArrayList<Callback>(mCallbacks))
                callback.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            if (mAttachedView == null)
                return;
            mAttachedView = null;
            for (Callback callback : new ArrayList<Callback>(mCallbacks))
                callback.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return mAttachedView != null;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback))
                mCallbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public void setWindowSize(int width, int height) {
            // Only stored; no layout is computed from it.
            mWindowWidth = width;
            mWindowHeight = height;
        }
    }
}

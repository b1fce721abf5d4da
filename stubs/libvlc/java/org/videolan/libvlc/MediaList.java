/*
 * A plain stand-in for the LibVLC engine (native, not runnable on the JVM; the app calls its
 * LibVLC 2 API). A MediaList keeps a list of media, holding one reference to each until it is
 * released.
 */
package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

public class MediaList {

    private final List<Media> mMediaList = new ArrayList<Media>();
    private boolean mReleased = false;

    MediaList(List<Media> mediaList) {
        for (Media media : mediaList) {
            media.retain();
            mMediaList.add(media);
        }
    }

    public synchronized int getCount() {
        return mMediaList.size();
    }

    /** Returns the media at index with a new reference, which the caller releases. */
    public synchronized Media getMediaAt(int index) {
        if (mReleased)
            throw new IllegalStateException("MediaList already released");
        final Media media = mMediaList.get(index);
        media.retain();
        return media;
    }

    /** Drops the list's references to its media and empties it. */
    public synchronized void release() {
        if (mReleased)
            return;
        mReleased = true;
        for (Media media : mMediaList)
            media.release();
        mMediaList.clear();
    }
}

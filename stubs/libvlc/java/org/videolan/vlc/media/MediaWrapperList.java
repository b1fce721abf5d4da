/*
 * A replacement of VLC's MediaWrapperList helper, written from the app's callers. It is the
 * player's playlist: an ordered list of MediaWrapper entries that tells its listeners about every
 * entry added or removed, on the calling thread.
 */
package org.videolan.vlc.media;

import java.util.ArrayList;
import java.util.List;

public class MediaWrapperList {

    public interface EventListener {
        void onItemAdded(int index, String mrl);

        void onItemRemoved(int index, String mrl);

        /**
         * No move() exists here, so onItemMoved is never called; VLC's list calls it from move().
         */
        void onItemMoved(int indexBefore, int indexAfter, String mrl);
    }

    private final List<MediaWrapper> mItems = new ArrayList<MediaWrapper>();
    private final List<EventListener> mEventListeners = new ArrayList<EventListener>();

    public void addEventListener(EventListener listener) {
        if (!mEventListeners.contains(listener))
            mEventListeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        mEventListeners.remove(listener);
    }

    public void add(MediaWrapper media) {
        insert(mItems.size(), media);
    }

    public void insert(int index, MediaWrapper media) {
        mItems.add(index, media);
        final String mrl = mrlOf(media);
        for (EventListener listener : new ArrayList<EventListener>(mEventListeners))
            listener.onItemAdded(index, mrl);
    }

    /** Removes the entry at index; an index outside the list is ignored. */
    public void remove(int index) {
        if (!isValid(index))
            return;
        final String mrl = mrlOf(mItems.remove(index));
        for (EventListener listener : new ArrayList<EventListener>(mEventListeners))
            listener.onItemRemoved(index, mrl);
    }

    /** Removes every entry, last first. */
    public void clear() {
        for (int i = mItems.size() - 1; i >= 0; --i)
            remove(i);
    }

    public int size() {
        return mItems.size();
    }

    /** The entry at position, or null outside the list. */
    public MediaWrapper getMedia(int position) {
        return isValid(position) ? mItems.get(position) : null;
    }

    /** The location (URI string) of the entry at position, or null outside the list. */
    public String getMRL(int position) {
        return isValid(position) ? mrlOf(mItems.get(position)) : null;
    }

    private boolean isValid(int position) {
        return position >= 0 && position < mItems.size();
    }

    private static String mrlOf(MediaWrapper media) {
        return media.getUri().toString();
    }
}

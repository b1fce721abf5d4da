/*
 * A replacement of VLC's MediaWrapper helper, written from the app's callers. A MediaWrapper is
 * one playlist entry: its URI, display title, type, playback flags and the id of the provider
 * account the stream belongs to.
 */
package org.videolan.vlc.media;

import android.net.Uri;

import java.net.URLConnection;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class MediaWrapper {

    /** Type of a video media. */
    public static final int TYPE_VIDEO = 0;
    /** Type of a media not known to be video. */
    private static final int TYPE_UNKNOWN = -1;

    /** Playback flags. */
    public static final int MEDIA_VIDEO = 0x01;
    public static final int MEDIA_NO_HWACCEL = 0x02;
    public static final int MEDIA_PAUSED = 0x04;
    public static final int MEDIA_FORCE_AUDIO = 0x08;

    private final Uri mUri;
    private int mType;
    private int mFlags = 0;
    private String mDisplayTitle;
    private int mProviderAccountId = 0;

    public MediaWrapper(Uri uri) {
        if (uri == null)
            throw new IllegalArgumentException("uri must not be null");
        mUri = uri;
        mType = typeOf(uri);
    }

    /** An entry for a media, e.g. a sub-item of a playlist. */
    public MediaWrapper(Media media) {
        // Only the URI is taken; VLC's version also reads meta, length and tracks.
        this(media.getUri());
    }

    public Uri getUri() {
        return mUri;
    }

    /** TYPE_VIDEO when the file name says video or the player found a video track. */
    public int getType() {
        return mType;
    }

    public int getFlags() {
        return mFlags;
    }

    public void addFlags(int flags) {
        mFlags |= flags;
    }

    public void removeFlags(int flags) {
        mFlags &= ~flags;
    }

    public boolean hasFlag(int flag) {
        return (mFlags & flag) != 0;
    }

    public void setDisplayTitle(String title) {
        mDisplayTitle = title;
    }

    /** The display title, else the last path segment of the URI, else the whole URI. */
    public String getTitle() {
        if (mDisplayTitle != null)
            return mDisplayTitle;
        final String segment = mUri.getLastPathSegment();
        return segment != null ? segment : mUri.toString();
    }

    /** The now-playing meta of a stream. The LibVLC stand-in reads no stream meta, so null. */
    public String getNowPlaying() {
        return null;
    }

    public void setProviderAccountId(int providerAccountId) {
        mProviderAccountId = providerAccountId;
    }

    /** Id of the provider account of the stream; 0 when none was set. */
    public int getProviderAccountId() {
        return mProviderAccountId;
    }

    /** Video width in pixels; 0, as the LibVLC stand-in decodes no video. */
    public int getWidth() {
        return 0;
    }

    /** Video height in pixels; 0, as the LibVLC stand-in decodes no video. */
    public int getHeight() {
        return 0;
    }

    /** Takes over what the player found out about this entry's media: a video track makes it video. */
    public void updateMeta(MediaPlayer mediaPlayer) {
        // Only the type changes; VLC's version also refreshes title, artist and now-playing from
        // the meta.
        final Media media = mediaPlayer.getMedia();
        if (media == null)
            return;
        if (mUri.equals(media.getUri()) && mediaPlayer.getVideoTracksCount() > 0)
            mType = TYPE_VIDEO;
        media.release();
    }

    private static int typeOf(Uri uri) {
        final String name = uri.getLastPathSegment();
        final String mimeType = name != null ? URLConnection.guessContentTypeFromName(name) : null;
        return mimeType != null && mimeType.startsWith("video/") ? TYPE_VIDEO : TYPE_UNKNOWN;
    }
}

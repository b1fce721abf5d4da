/*
 * Keeps a url, a chosen channel position and a channel list that is supplied later together, and
 * flattens all three into a Parcel and back so the state can be restored.
 */
package tv.draviren.ulangotv.channel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

/**
 * This is the definition of an IPTV ChannelNode
 */
/*
this represents a node in the tree of playlists and linked playlists
 */
public class ChannelNode  implements Parcelable {
    private static final String TAG = "ChannelNode";
    private final String mUrl;
    private int mPosition;
    private ArrayList<Channel> mDataset;

    public ChannelNode(String url, int pos) {
        Log.i(TAG, "created empty node url=" + url + ", position=" + pos);
        // The list stays null until setDataset is called, so getDataset callers must handle null;
        // a null list also survives parceling.
        mDataset = null;
        mUrl = url;
        mPosition = pos;
    }

    /**
     * Reads in the same order writeToParcel writes: list, url, then position.
     */
    private ChannelNode(Parcel in) {
        mDataset = in.createTypedArrayList(Channel.CREATOR);
        mUrl = in.readString();
        mPosition = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each channel is written through its own writeToParcel, alternatives included.
        out.writeTypedList(mDataset);
        out.writeString(mUrl);
        out.writeInt(mPosition);
    }

    public static final Parcelable.Creator<ChannelNode> CREATOR = new Parcelable.Creator<ChannelNode>() {
        public ChannelNode createFromParcel(Parcel in) {
            return new ChannelNode(in);
        }

        public ChannelNode[] newArray(int size) {
            return new ChannelNode[size];
        }
    };

    public void setChannelPosition(int pos) { mPosition = pos; }
    public int getChannelPosition() { return mPosition; }
    /**
     * Stores the given list itself without copying, so later edits by the caller show up here.
     */
    public void setDataset(ArrayList<Channel> dataset) { mDataset = dataset; }
    public ArrayList<Channel> getDataset() { return mDataset; }
}

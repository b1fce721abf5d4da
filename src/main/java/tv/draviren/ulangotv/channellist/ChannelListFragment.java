/*
 * Shows one level of the channel list in a RecyclerView. onCreateView loads anew when the
 * activity's top ChannelNode has no dataset and otherwise shows the kept one. A load fetches the
 * "list_url" argument at once, or the root playlist only after the next release data is set.
 * channels turns the JSON into Channel objects, which go into a new ChannelAdapter that also
 * becomes activity.mAdapter. The selected row of that adapter is what the feedback dialog and its
 * callbacks report on, scan, or switch.
 */
package tv.draviren.ulangotv.channellist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.channel.Channel;
import tv.draviren.ulangotv.channel.ChannelNode;
import tv.draviren.ulangotv.dialogs.FeedbackDialog;
import tv.draviren.ulangotv.video.vlc.VLCVideoPlayerActivity;

/**
 * One level of the channel tree: loads its playlist ("list_url", or for null the root playlist of
 * this box) into the ChannelNode on top of the activity's stack and shows it through a ChannelAdapter.
 */
public class ChannelListFragment extends Fragment implements FeedbackDialog.Callback {

    /**
     * Assigned from outside; each new adapter takes it in showDataset, so it should be set before
     * a load finishes.
     */
    public TextView mDescriptionTextView;
    public RecyclerView mRecyclerView;
    private FeedbackDialog mFeedbackDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_channel_list, container, false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ChannelNode node = activity().getChannelNode();
        // A missing node or dataset forces a reload; the first view keeps the node's row position.
        initDataset(node == null || node.getDataset() == null, true);
        return mRecyclerView;
    }

    private ChannelListActivity activity() {
        return (ChannelListActivity) getActivity();
    }

    /**
     * Shows the list of the top ChannelNode: its kept dataset, or with reload the playlist loaded
     * anew; keepPosition false starts the list at its first row.
     */
    public void initDataset(boolean reload, final boolean keepPosition) {
        if (!reload) {
            showDataset(activity().getChannelNode().getDataset(), keepPosition);
            return;
        }
        // Needs the fragment to have been created with arguments; a null "list_url" selects the
        // root playlist.
        String url = getArguments().getString("list_url");
        if (url != null) {
            load(url, keepPosition);
            return;
        }
        try {
            // The MAC is URL-encoded into the query, since request sends a GET when the form is
            // null.
            url = DravirenTVApplication.BACKEND + "playlists/root.json?box_mac="
                    + URLEncoder.encode(DravirenTVApplication.getAppContext().getMacAddress(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        final String rootUrl = url;
        // A Channel fixes its player from user data 16 when it is built, so the root list, which
        // is asked for before ChannelListActivity.onResume asks for releases.json, is loaded only
        // once this start's release data has been read.
        DravirenTVApplication.getAppContext().afterReleaseData(new Runnable() {
            @Override
            public void run() {
                load(rootUrl, keepPosition);
            }
        });
    }

    private void load(String url, final boolean keepPosition) {
        DravirenTVApplication.getAppContext().request(url, null, new DravirenTVApplication.BackendListener() {
            @Override
            public void onAnswer(JSONObject playlist) {
                // isAdded skips answers that arrive after the fragment was removed; a failed
                // request shows an empty list instead of keeping the old one.
                if (isAdded())
                    showDataset(playlist == null ? new ArrayList<Channel>() : channels(playlist), keepPosition);
            }
        });
    }

    private void showDataset(ArrayList<Channel> channels, boolean keepPosition) {
        ChannelListActivity activity = activity();
        // The node's position is reset before the adapter is built, so the scroll below goes to
        // the first row.
        if (!keepPosition && activity.getChannelNode() != null)
            activity.getChannelNode().setChannelPosition(0);
        final ChannelAdapter adapter = new ChannelAdapter(channels, activity);
        adapter.mDescriptionTextView = mDescriptionTextView;
        // The description follows each row the adapter redraws; the selected row is redrawn last.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                adapter.updateDescription(positionStart);
            }
        });
        // selected(), showFeedbackDialog and the dialog callbacks all read activity.mAdapter, so
        // it must point at the adapter now shown.
        activity.mAdapter = adapter;
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.scrollToPosition(adapter.getChannelPosition());
    }

    /**
     * Reads the playlist format {"name", "channels": [{"number", "title", "playlist_url",
     * "description", "category_id", "logo_30x30", "stream_url", "alternatives": [...]}]}.
     */
    static ArrayList<Channel> channels(JSONObject playlist) {
        // The playlist name is stored on every entry and alternative built from this playlist.
        String name = playlist.optString("name");
        ArrayList<Channel> channels = new ArrayList<Channel>();
        JSONArray entries = playlist.optJSONArray("channels");
        // A missing "channels" array gives an empty list.
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            ArrayList<Channel> alternatives = new ArrayList<Channel>();
            JSONArray more = entry.optJSONArray("alternatives");
            for (int j = 0; more != null && j < more.length(); j++)
                alternatives.add(channel(more.optJSONObject(j), name, new ArrayList<Channel>()));
            channels.add(channel(entry, name, alternatives));
        }
        return channels;
    }

    private static Channel channel(JSONObject entry, String playlistName, ArrayList<Channel> alternatives) {
        // Both a missing or JSON-null key and an empty string end up as a null playlistUrl.
        String playlistUrl = entry.isNull("playlist_url") ? null : entry.optString("playlist_url");
        // The opt getters give 0 for a missing number and "" for a missing string, so an
        // incomplete entry still builds.
        return new Channel(entry.optInt("number"), entry.optString("title"),
                playlistUrl == null || playlistUrl.equals("") ? null : playlistUrl,
                entry.optString("description"), entry.optString("category_id"), entry.optString("logo_30x30"),
                entry.optString("stream_url"), playlistName, alternatives);
    }

    private Channel selected() {
        ChannelAdapter adapter = activity().mAdapter;
        // Assumes the adapter has rows; showFeedbackDialog returns early on an empty list before
        // this is reached.
        return adapter.mDatset().get(adapter.getChannelPosition());
    }

    public void showFeedbackDialog() {
        ChannelAdapter adapter = activity().mAdapter;
        // No adapter yet or an empty list opens no dialog.
        if (adapter == null || adapter.getItemCount() == 0)
            return;
        mFeedbackDialog = FeedbackDialog.newInstance(selected().getCurrent().title);
        mFeedbackDialog.show(getFragmentManager(), "fragment_fbk_options");
        mFeedbackDialog.addCallback(this);
    }

    @Override
    public void reportOnCurrentStream(String feedbackType) {
        DravirenTVApplication.getAppContext().report(selected().getCurrent().streamUrl, feedbackType);
    }

    @Override
    public void reportOnCurrentStream(String feedbackType, String newChannelName, String newRegionCode) {
        DravirenTVApplication.getAppContext().report(selected().getCurrent().streamUrl, feedbackType, newChannelName, newRegionCode);
    }

    /**
     * In the list, autoscan moves on by playing the next row.
     */
    @Override
    public void nextIfAutoscan() {
        ChannelAdapter adapter = activity().mAdapter;
        // Moves one row down and plays it only if the move succeeded, so autoscan stops at the
        // last row.
        if (adapter.autoScanMode && adapter.tryMoveSelectionRelative(mRecyclerView.getLayoutManager(), 1))
            adapter.tryClickSelection(adapter.getChannelPosition());
    }

    @Override
    public void dismissFeedback() {
        // The callback is removed before dismiss; the field is cleared even when the dialog was no
        // longer added.
        if (mFeedbackDialog != null && mFeedbackDialog.isAdded()) {
            mFeedbackDialog.removeCallback(this);
            mFeedbackDialog.dismiss();
        }
        mFeedbackDialog = null;
    }

    /**
     * SWITCH_PLAYER switches the selected entry to the other player, SWITCH_STREAM to its next
     * stream.
     */
    @Override
    public void onTerminateOrSwitch(Integer action) {
        ChannelAdapter adapter = activity().mAdapter;
        // Any other action changes nothing but still redraws the selected row below.
        if (action == VLCVideoPlayerActivity.SWITCH_PLAYER)
            selected().getCurrent().switchPlayer(false);
        else if (action == VLCVideoPlayerActivity.SWITCH_STREAM)
            selected().getCircular();
        // The description is updated before the row is redrawn, so both show the new stream.
        adapter.updateDescription(adapter.getChannelPosition());
        adapter.notifyItemChanged(adapter.getChannelPosition());
    }
}

/*
 * Shows the channel rows held by a ChannelNode in a RecyclerView and turns remote keys, clicks and
 * long clicks into selection moves, entry cycling, sub-list opening or playback. The node owns
 * both the channel list and the selected position, and the adapter reads and writes them through
 * mDatset, getChannelPosition and setChannelPosition, so the activity sees the same selection.
 * Each selection change repaints the old and new rows so onBindViewHolder can move the selected
 * highlight. Playback packs the whole list into an Intent for the VLC or Android player activity.
 * updateDescription rewrites the selected entry's HTML description for the side text view.
 */
package tv.draviren.ulangotv.channellist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.vlc.util.Strings;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.channel.Channel;
import tv.draviren.ulangotv.channel.ChannelNode;
import tv.draviren.ulangotv.channel.ChannelView;
import tv.draviren.ulangotv.util.Boast;
import tv.draviren.ulangotv.video.android.AndroidVideoPlayerActivity;
import tv.draviren.ulangotv.video.vlc.VLCVideoPlayerActivity;

/**
 * Rows are ChannelView items whose Channel supplies a current entry plus previous and next
 * entries, so one row can be cycled without changing the selected position.
 */
public class ChannelAdapter
        extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {
    private static final String TAG = "ChannelAdapter";
    /**
     * Static so the static ViewHolder can reach the layout manager in onLongClick; it holds
     * whichever RecyclerView this adapter was last attached to.
     */
    public static RecyclerView mRecyclerView = null;
    private final ChannelListActivity channelListActivity;

    /**
     * Position whose description updateDescription last showed; stays -1 until that method first
     * runs.
     */
    public int descriptionPos = -1;
    /**
     * Set by the constructor when the playlist name matches the AutoFeed pattern, or by
     * PLAY_PAUSE; it is forwarded to the player as the autoscan_mode extra.
     */
    public boolean autoScanMode = false;
    public int savePositionOnAutoscan;
    /**
     * These four fields receive the four capture groups of the AutoFeed pattern in the constructor
     * and stay null otherwise.
     */
    public String autofeed_profile_name;
    public String autofeed_state;
    public String autofeed_halt;
    public String autofeed_repeat;

    private final ChannelNode mNode;
    public TextView mDescriptionTextView;

    /**
     * Read from preferences in the constructor with a default of 15 and passed to the player as
     * autoscan_interval.
     */
    private int mAutoscanInterval;

    public ChannelAdapter(ArrayList<Channel> channels, ChannelListActivity context) {
        channelListActivity = context;
        if (channels.size() > 0) {
            String playlistName = channels.get(0).getPlaylistName();
            // indexOf(...) == 0 means the name starts with AutoFeed. As an example, "AutoFeed My
            // Profile state=on halt=5 repeat=2" yields profile "My Profile", state "on", halt "5",
            // repeat "2". The profile group needs non-blank first and last characters, so a
            // one-character profile name does not match and autoscan stays off.
            if (playlistName.indexOf("AutoFeed") == 0) {
                Pattern paf = Pattern.compile("AutoFeed\\s+([^\\s].*[^\\s])\\s+state=(.*)\\s+halt=(.*)\\s+repeat=(.*)\\s*");
                Matcher maf = paf.matcher(playlistName);
                if (maf.find()) {
                    autofeed_profile_name = maf.group(1);
                    autofeed_state = maf.group(2);
                    autofeed_halt = maf.group(3);
                    autofeed_repeat = maf.group(4);
                    autoScanMode = true;
                }
            }
        }
        mNode = context.getChannelNode();
        // Without a node the app is restarted, and the adapter keeps neither dataset nor interval;
        // of the shown methods, only getChannelPosition checks for a null node.
        if (mNode == null) {
            Log.i("ChannelAdapter", "----------- DravirenTV restarted on inconsistent system state (node failure) -----------");
            DravirenTVApplication.mChannelListActivity.restartApp(false);
        } else {
            mAutoscanInterval = PreferenceManager.getDefaultSharedPreferences(channelListActivity).getInt("ChannelListActivity.autoscan_interval", 15);
            // The node keeps the list, and all later reads go through mDatset, so the node, not
            // this adapter, owns the data.
            mNode.setDataset(channels);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
    }

    /**
     * Falls back to 0 when the node is missing, so key handling and binding still get an index.
     */
    public int getChannelPosition() {
        return mNode != null ? mNode.getChannelPosition() : 0;
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public boolean onFailedToRecycleView(ViewHolder holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    private void setChannelPosition(int selectedPos) {
        mNode.setChannelPosition(selectedPos);
    }

    /**
     * Returns the node's live list, not a copy made here, so count, binding and playback all see
     * the same rows.
     */
    public ArrayList<Channel> mDatset() {
        return mNode.getDataset();
    }

    @Override
    public ChannelAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChannelView channelView = ChannelView.inflate(parent);
        return new ViewHolder(channelView, this);
    }

    @Override
    public void onBindViewHolder(final ChannelAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.mChannelFragmentView.setItem(mDatset().get(position));
        // Only the row equal to the node's position is drawn selected, which is why every move
        // notifies both the old and the new position.
        holder.itemView.setSelected(getChannelPosition() == position);
    }

    @Override
    public int getItemCount() {
        return mDatset().size();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;

        // Rebinds the stored selection so the highlight appears as soon as the list is attached.
        this.notifyItemChanged(getChannelPosition());

        // The key listener sits on the RecyclerView itself, so it needs focus to receive D-pad and
        // media keys.
        recyclerView.requestFocus();

        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("ChannelAdapter", "KEYCODE = " + keyCode);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Only key-down events are handled; key-up and other actions fall through and
                // return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return tryMoveSelectionRelative(layoutManager, +1);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return tryMoveSelectionRelative(layoutManager, -1);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_CLEAR) {
                        tryClickSelection(getChannelPosition());
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Plus and minus 10 are page sentinels; tryMoveSelectionRelative replaces
                        // them with the current number of visible rows.
                        return tryMoveSelectionRelative(layoutManager, +10);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        return tryMoveSelectionRelative(layoutManager, -10);
                    } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_PROG_BLUE
                            || keyCode == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU || keyCode == KeyEvent.KEYCODE_TV_TELETEXT) {
                        DravirenTVApplication.mChannelListActivity.getFragment().showFeedbackDialog();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // Turns autoscan on, remembers where it started, resets the selected
                        // entry's player and then plays that row, so the player starts with
                        // autoscan_mode true.
                        autoScanMode = true;
                        Log.i("ChannelAdapter", "+-+-+- AUTOSCAN ON by PLAY_PAUSE +-+-+-");
                        savePositionOnAutoscan = getChannelPosition();
                        Log.i("ChannelAdapter", "+-+-+- savePositionOnAutoscan: " + savePositionOnAutoscan);
                        if (mDatset() != null && mDatset().size() > 0) {
                            mDatset().get(getChannelPosition()).getCurrent().resetPlayer();
                        }
                        tryClickSelection(getChannelPosition());
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        // Fast forward and rewind step the selected row to its next or previous
                        // entry and refresh the description and row; the selected position itself
                        // does not change.
                        if (mDatset() != null && mDatset().size() > 0 && mDatset().get(getChannelPosition()).hasNext()) {
                            mDatset().get(getChannelPosition()).getNext();
                            updateDescription(getChannelPosition());
                            notifyItemChanged(getChannelPosition());
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        if (mDatset() != null && mDatset().size() > 0 && mDatset().get(getChannelPosition()).hasPrevious()) {
                            mDatset().get(getChannelPosition()).getPrevious();
                            updateDescription(getChannelPosition());
                            notifyItemChanged(getChannelPosition());
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }


    /**
     * This converts an absolute target into a relative step from the current selection. A target
     * 10 rows away would count as a page move in tryMoveSelectionRelative, so it is reached in two
     * steps, 9 rows and then 1. Targets 9999 rows away still count as an end jump.
     */
    public boolean tryMoveSelectionAbsolute(RecyclerView.LayoutManager lm, int oldPosition, int position) {
        // Example: selection 5, long click on row 15. The distance is 10, so the first call moves
        // 10 / 10 * 9 = 9 to row 14, and the second call moves 15 - 14 = 1. Any other distance
        // takes only the single call.
        if (Math.abs(position - getChannelPosition()) == 10)
            tryMoveSelectionRelative(lm, oldPosition, (position - getChannelPosition()) / 10 * 9);
        return tryMoveSelectionRelative(lm, oldPosition, position - getChannelPosition());
    }

    /**
     * An oldPosition of -1 means no extra row needs repainting beyond the node's previous
     * selection.
     */
    public boolean tryMoveSelectionRelative(RecyclerView.LayoutManager lm, int direction) {
        return tryMoveSelectionRelative(lm, -1, direction);
    }

    /**
     * Adds direction to the node's position, with plus and minus 10 turned into a page of visible
     * rows and plus and minus 9999 into jumps to the first or last row, then clamps the result to
     * the list. Returns false only when the list is empty; otherwise it selects, repaints and
     * scrolls, and returns true.
     */
    public boolean tryMoveSelectionRelative(RecyclerView.LayoutManager lm, int oldPosition, int direction) {
        int nextSelectItem;

        int firstVisibleItemPosition = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        int lastCompletelyVisibleItemPosition = ((LinearLayoutManager) lm).findLastCompletelyVisibleItemPosition();
        // Counts from the first partly visible row to the last fully visible one; first 3 and last
        // 10 give 8 rows per page.
        int visibleItems = lastCompletelyVisibleItemPosition - firstVisibleItemPosition + 1;

        if (direction == 10) {
            direction = visibleItems;
        } else if (direction == -10) {
            direction = -visibleItems;
        }

        nextSelectItem = getChannelPosition() + direction;

        if (direction == -9999) {
            nextSelectItem = 0;
        } else if (direction == 9999) {
            nextSelectItem = getItemCount() - 1;
        }

        if (nextSelectItem >= getItemCount()) {
            nextSelectItem = getItemCount() - 1;
        }

        if (nextSelectItem < 0) {
            nextSelectItem = 0;
        }

        boolean moved;

        // After clamping, this fails only for an empty list, where the index was clamped to -1 and
        // then to 0.
        if (nextSelectItem >= 0 && nextSelectItem < getItemCount()) {
            int oldPos = getChannelPosition();
            setChannelPosition(nextSelectItem);
            // Repaints the row the caller passes in (the long-clicked path) in addition to the
            // node's previous row, unless it is the new selection.
            if (oldPosition >= 0 && oldPosition != getChannelPosition()) {
                notifyItemChanged(oldPosition);
            }
            if (oldPos != getChannelPosition()) {
                notifyItemChanged(oldPos);
            }
            notifyItemChanged(getChannelPosition());
            // Any jump larger than one row, including page, end and the 9-row step from
            // tryMoveSelectionAbsolute, scrolls to a page boundary. With 8 visible rows, moving
            // down to row 19 scrolls to 19 / 8 * 8 + 7 = 23, capped at the last row. Moving up to
            // row 11 scrolls to row 8.
            if (Math.abs(direction) > 1) {
                if (direction > 0) {
                    int newPos = getChannelPosition();
                    int targetPosBeforePageDown = newPos / visibleItems * visibleItems;
                    int targetPadeDown = targetPosBeforePageDown + visibleItems - 1;
                    lm.scrollToPosition(Math.min(targetPadeDown, getItemCount() - 1));
                } else {
                    lm.scrollToPosition(getChannelPosition() / visibleItems * visibleItems);
                }
            } else {
                // Single steps only scroll enough to bring the new row into view.
                lm.scrollToPosition(nextSelectItem);
            }
            moved = true;
        } else {
            moved = false;
        }
        return moved;
    }

    /**
     * Element click
     */
    public void tryClickSelection(int newPos) {
        Log.d("ChannelAdapter", "Element " + newPos + " clicked.");

        if (mDatset().size() != 0) {

            int oldPos = getChannelPosition();
            setChannelPosition(newPos);

            if (oldPos != getChannelPosition()) {
                notifyItemChanged(oldPos);
            }

            notifyItemChanged(getChannelPosition());

            Channel channel = mDatset().get(getChannelPosition()).getCurrent();
            channel.resetPlayer();
            // An entry without a playlist URL is a stream and is played after checking for
            // background audio.
            if (channel.playlistUrl == null) {
                doPlay(channel, true);
            } else {
                // Entries with these three titles neither play nor open a list; other entries with
                // a URL open it as a new list fragment starting at row 0.
                if (!channel.title.equals("ORDER NOW") && !channel.title.equals("PLEASE CONFIRM EMAIL") && !channel.title.equals("VERSION INFO")) {
                    Bundle params = new Bundle();
                    params.putString("list_url", channel.playlistUrl);
                    params.putInt("list_position", 0);
                    channelListActivity.createFragment(null, params, false);
                }
            }
        }
    }

    public void doPlay(Channel channel) {
        doPlay(channel, false);
    }

    /**
     * The one-argument overload skips the background-audio check; clicks pass true, so a click is
     * refused with a toast while music is active.
     */
    public void doPlay(Channel channel, Boolean checkAudioPlaying) {
        AudioManager mAudioManager = (AudioManager) channelListActivity.getSystemService(Context.AUDIO_SERVICE);
        if (checkAudioPlaying && mAudioManager.isMusicActive()) {
            Boast.makeText(channelListActivity, "Please Stop Player in Background first", Toast.LENGTH_SHORT).show();
        } else {
            int usePlayer = channel.preferredPlayer();
            // When the app context lacks this feature and getAgbAccepted returns an empty string,
            // a yes/no dialog appears instead of playback. Yes opens the welcome pager, and no
            // only closes the dialog.
            if (!DravirenTVApplication.getAppContext().hasFeature("a196") && DravirenTVApplication.getAppContext().getAgbAccepted().equals("")) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                channelListActivity.showWelcomePagerDialog();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(DravirenTVApplication.mChannelListActivity);
                builder.setMessage(DravirenTVApplication.mChannelListActivity.getString(R.string.agb_not_yet_accepted_cannot_stream))
                        .setPositiveButton(DravirenTVApplication.mChannelListActivity.getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(DravirenTVApplication.mChannelListActivity.getString(R.string.no), dialogClickListener).show();
            } else {
                do_really_play(usePlayer);
            }
        }
    }

    /**
     * Only the two player constants start an activity; any other preferredPlayer value starts
     * nothing.
     */
    private void do_really_play(int usePlayer) {
        Intent iplay;
        switch (usePlayer) {
            case Channel.USE_VLC_PLAYER:
                iplay = getIntent(VLCVideoPlayerActivity.class);
                // The request code lets ChannelListActivity recognise the player's result.
                channelListActivity.startActivityForResult(iplay, ChannelListActivity.VIDEO_PLAYER_REQUEST_CODE);
                break;
            case Channel.USE_ANDROID_PLAYER:
                iplay = getIntent(AndroidVideoPlayerActivity.class);
                channelListActivity.startActivityForResult(iplay, ChannelListActivity.VIDEO_PLAYER_REQUEST_CODE);
                break;
        }
    }

    @NonNull
    private Intent getIntent(Class activityClass) {
        Intent intent = new Intent();
        intent.setAction(Strings.buildPkgString("gui.video.PLAY_LIST_FROM_DRAVIREN_PLAYLIST"));
        intent.setClass(channelListActivity, activityClass);

        String[] url_list = new String[mDatset().size()];
        String[] chname_list = new String[mDatset().size()];
        int[] pa_list = new int[mDatset().size()];
        for (int i = 0; i < url_list.length; i++) {
            url_list[i] = mDatset().get(i).getCurrent().streamUrl;
            chname_list[i] = mDatset().get(i).getCurrent().title;
            pa_list[i] = mDatset().get(i).getCurrent().providerAccountId;
        }

        Bundle extras = new Bundle();
        extras.putStringArray("item_location_list", url_list);
        extras.putStringArray("item_title_list", chname_list);
        extras.putIntArray("item_pa_list", pa_list);
        extras.putInt("selected_pos", getChannelPosition());
        extras.putBoolean("autoscan_mode", autoScanMode);
        extras.putInt("autoscan_interval", mAutoscanInterval);
        Log.i("ChannelAdapter", "+-+-+- Starting play at position: " + getChannelPosition());
        // A user who is not returning gets a time_limit of 120, and a returning basic user gets
        // 600; any other user gets no time_limit extra.
        if (!DravirenTVApplication.getAppContext().isReturningUser()) {
            extras.putInt("time_limit", 120);
        } else if (DravirenTVApplication.getAppContext().isBasicUser()) {
            extras.putInt("time_limit", 600);
        }
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Shows the cleaned-up description of the channel at the given position
     * and updates the activity title with the current playlist name.
     */
    public void updateDescription(int positionStart) {
        // Any RuntimeException, such as an out-of-range position, is caught here and reported only
        // as a short toast.
        try {
            descriptionPos = positionStart;

            //
            // update description
            // ==================
            //
            if (mDatset().size() != 0) {
                Channel channel = mDatset().get(positionStart).getCurrent();
                // Descriptions containing this marker line are not shown; the pane is cleared
                // instead.
                if (!channel.description.contains("==========")) {
                    String descr = channel.description;

                    descr = descr.replace("SystemCheck: OK</p><p>Usability last hour/day/week/total", " Usability");
                    descr = descr.replace("<span class=\"fair\">", "");
                    // Example: "ChannelId: 12 Stream ID: 34 " becomes "ChannelID: 12 StreamID: 34
                    // <br />Player: vlc</p><p>", or "std" for the Android player. This must run
                    // before the later <p> and </p> rewrites, which turn the inserted tags into a
                    // line break.
                    descr = descr.replaceAll("ChannelId: (\\d+) Stream ID: (\\d+) ",
                            "ChannelID: $1 StreamID: $2  <br />Player: " + (channel.preferredPlayer() == Channel.USE_ANDROID_PLAYER ? "std" : "vlc") + "</p><p>");
                    descr = descr.replace("</span>", "");
                    descr = descr.replace("NEW STREAM !! Please report BAD(A) or OK(B)", "");
                    descr = descr.replace("&amp; ", "&");

                    descr = descr.replaceAll("<h3>Playliste? \\d</h3>", "");
                    descr = descr.replaceAll("<h3>(m3u Import(s|e)|Streamtests|VERSION INFO)</h3>", "");
                    descr = descr.replaceAll(" idsite", "idsite");
                    // The greedy group removes everything from the first <img to the last "/>" on
                    // the same line, not just one tag.
                    descr = descr.replaceAll("<img(.*)/>", "");

                    // Everything from this table opening to the end of its line is replaced by the
                    // bad_streams string resource.
                    descr = descr.replaceAll("<table><tr><h3>.*", DravirenTVApplication.mChannelListActivity.getString(R.string.bad_streams));
                    descr = descr.replaceAll("<p>", "");
                    descr = descr.replaceAll("</p>", "<br />");
                    descr = descr.replaceAll("\\A\\n", "");
                    descr = descr.replaceAll("h4>", "h3>");

                    // The "Stable Stream" label is removed from where it stood and appended after
                    // each ": OK".
                    if (descr.contains("Stable Stream")) {
                        descr = descr.replaceAll("Stable Stream", "");
                        descr = descr.replaceAll(": OK", ": OK Stable Stream");
                    }

                    if (mDescriptionTextView != null) {
                        String header = "<h2>" + channel.title + "</h2>";
                        // Streamtest and Testlist descriptions are shown without the channel title
                        // header.
                        if (descr.contains("Streamtest ") || descr.contains("Testlist ")) {
                            header = "";
                        }
                        mDescriptionTextView.setText(Html.fromHtml(header + descr));
                    }

                } else {
                    if (mDescriptionTextView != null) {
                        mDescriptionTextView.setText("");
                    }
                }

                // The title comes from the node's selected row, which can differ from
                // positionStart.
                if (channelListActivity != null && channelListActivity.getChannelNode() != null && channelListActivity.getChannelNode().getDataset().size() > 0) {
                    Channel ch = channelListActivity.getChannelNode().getDataset().get(channelListActivity.getChannelNode().getChannelPosition()).getCurrent();
                    channelListActivity.setTitle(Html.fromHtml(ch.getPlaylistName()));
                }

            }
        } catch (RuntimeException e) {
            Boast.makeText(channelListActivity, "Exception", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,
            View.OnLongClickListener {
        /**
         * ChannelView bound by onBindViewHolder; the three views below are the clickable areas
         * inside it.
         */
        public final ChannelView mChannelFragmentView;

        private final View channel_item;
        private final View left_pointer;
        private final View right_pointer;
        private final ChannelAdapter mAdapter;

        public ViewHolder(ChannelView channelView, ChannelAdapter adapter) {
            super(channelView);

            channel_item = channelView.findViewById(R.id.channel_item);
            left_pointer = channelView.findViewById(R.id.item_leftPointer);
            right_pointer = channelView.findViewById(R.id.item_rightPointer);
            mAdapter = adapter;
            channel_item.setOnClickListener(this);
            left_pointer.setOnClickListener(this);
            right_pointer.setOnClickListener(this);
            channel_item.setOnLongClickListener(this);
            mChannelFragmentView = channelView;
        }

        /**
         * Clicking the item body selects and plays this row. Clicking either pointer selects this
         * row and steps it to its previous or next entry without playing, then repaints the old
         * and new rows.
         */
        @Override
        public void onClick(View v) {
            int oldPos = mAdapter.getChannelPosition();
            switch (v.getId()) {
                case R.id.channel_item: {
                    mAdapter.tryClickSelection(getLayoutPosition());
                    break;
                }
                case R.id.item_leftPointer: {
                    // The position is set before the hasPrevious check, so a pointer click selects
                    // the row even when it has no earlier entry.
                    mAdapter.setChannelPosition(getLayoutPosition());
                    if (mAdapter.mDatset() != null && mAdapter.mDatset().size() > 0 && mAdapter.mDatset().get(mAdapter.getChannelPosition()).hasPrevious()) {
                        mAdapter.mDatset().get(mAdapter.getChannelPosition()).getPrevious();
                        mAdapter.updateDescription(mAdapter.getChannelPosition());
                    }
                    if (oldPos != mAdapter.getChannelPosition()) {
                        mAdapter.notifyItemChanged(oldPos);
                    }
                    mAdapter.notifyItemChanged(mAdapter.getChannelPosition());
                    break;
                }
                case R.id.item_rightPointer: {
                    mAdapter.setChannelPosition(getLayoutPosition());
                    if (mAdapter.mDatset() != null && mAdapter.mDatset().size() > 0 && mAdapter.mDatset().get(mAdapter.getChannelPosition()).hasNext()) {
                        mAdapter.mDatset().get(mAdapter.getChannelPosition()).getNext();
                        mAdapter.updateDescription(mAdapter.getChannelPosition());
                    }
                    if (oldPos != mAdapter.getChannelPosition()) {
                        mAdapter.notifyItemChanged(oldPos);
                    }
                    mAdapter.notifyItemChanged(mAdapter.getChannelPosition());
                    break;
                }
            }
        }

        /**
         * LongClick listener
         */
        @Override
        public boolean onLongClick(View v) {
            // Moves the selection to this row through tryMoveSelectionAbsolute, passing the old
            // position so it is repainted. It returns false, reporting the long click as not
            // consumed.
            int oldPos = mAdapter.getChannelPosition();
            if (mAdapter != null) {
                mAdapter.tryMoveSelectionAbsolute(mRecyclerView.getLayoutManager(), oldPos, getLayoutPosition());
            }
            return false;
        }
    }
}

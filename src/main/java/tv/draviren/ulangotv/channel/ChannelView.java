/*
 * Displays one channel row inflated from R.layout.channel_view: onFinishInflate looks up the child
 * views once, and setItem fills them from the entry's current stream. The layout's root must be a
 * ChannelView for the cast in inflate to hold. The view fields stay null until inflation finishes,
 * so setItem must come after it.
 */
package tv.draviren.ulangotv.channel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.draviren.ulangotv.R;

/**
 * One row of the channel list: number, title and subtitle of the entry's current stream, with the
 * arrows shown where the entry has a previous or next alternative.
 */
public class ChannelView extends LinearLayout {
    private TextView mNumber;
    private TextView mTitle;
    private TextView mSubtitle;
    private View mLeftPointer;
    private View mRightPointer;

    public ChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static ChannelView inflate(ViewGroup parent) {
        return (ChannelView) LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_view, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mNumber = (TextView) findViewById(R.id.item_number);
        mTitle = (TextView) findViewById(R.id.item_title);
        mSubtitle = (TextView) findViewById(R.id.item_subtitle);
        mLeftPointer = findViewById(R.id.item_leftPointer);
        mRightPointer = findViewById(R.id.item_rightPointer);
    }

    public void setItem(Channel channel) {
        Channel current = channel.getCurrent();
        mNumber.setText(String.valueOf(current.number));
        mTitle.setText(current.title);
        mSubtitle.setText(current.subtitle);
        // A null subtitle is GONE so it takes no space, while the arrows below are INVISIBLE so a
        // row keeps its width whether or not alternatives exist.
        mSubtitle.setVisibility(current.subtitle == null ? GONE : VISIBLE);
        mLeftPointer.setVisibility(channel.hasPrevious() ? VISIBLE : INVISIBLE);
        mRightPointer.setVisibility(channel.hasNext() ? VISIBLE : INVISIBLE);
    }
}

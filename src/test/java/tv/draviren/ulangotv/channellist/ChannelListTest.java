/*
 * Drives the started list activity on the backend replacement's root list. That list has six rows:
 * Sport 1 HD at row 0 with two alternatives, and News at row 4, which opens a nested list of three
 * rows. Keys go to the RecyclerView through press, taps go to row views through click, and touches
 * go to the window through gesture. Each check reads the adapter's selected position or the
 * selected channel's current alternative.
 */
package tv.draviren.ulangotv.channellist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import tv.draviren.ulangotv.AppTest;
import tv.draviren.ulangotv.Host;
import tv.draviren.ulangotv.R;

/**
 * Browsing, alternatives and recreation, through ChannelListActivity.
 */
public class ChannelListTest extends AppTest {

    private static View row(ChannelListActivity activity, int position) {
        return activity.getFragment().mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String current(ChannelListActivity activity) {
        // Returns the title of the selected channel's current alternative. After stepping, this is
        // the alternative's title rather than the main one.
        return activity.mAdapter.mDatset().get(activity.mAdapter.getChannelPosition()).getCurrent().title;
    }

    private static void openNews(ChannelListActivity activity) {
        click(activity, 4, R.id.channel_item);
        // The nested list arrives in the background, so the test waits for both the second stack
        // level and the three rows.
        Host.idleUntil(() -> activity.mChannelNodeStack.size() == 2 && activity.mAdapter.getItemCount() == 3);
    }

    @Test
    public void browseMovesSelectionOpensNestedListAndGoesBack() {
        ChannelListActivity activity = startList();
        // DOWN moves one row and refreshes the description. RIGHT then takes the selection from 1
        // to 5, and UP brings it back to 4, the News row that openNews clicks.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, activity.mAdapter.getChannelPosition());
        assertTrue(activity.mDescriptionTextView.getText().toString().startsWith("Movie Channel"));
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(5, activity.mAdapter.getChannelPosition());
        press(activity, KeyEvent.KEYCODE_DPAD_UP);

        openNews(activity);
        assertEquals("News 24", current(activity));
        assertEquals("news", activity.mAdapter.mDatset().get(0).subtitle);
        assertEquals("DravirenTV", activity.getTitle().toString());

        // The first back pops to the root list and restores the selection on News at row 4. The
        // second back, at the root, finishes the activity.
        activity.onBackPressed();
        Host.idleUntil(() -> activity.mAdapter.getItemCount() == 6);
        assertEquals(4, activity.mAdapter.getChannelPosition());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alternativesStepWithArrowsAndKeys() {
        ChannelListActivity activity = startList();
        // The right arrow steps row 0 to its first alternative, and both the row's title and the
        // description follow it.
        click(activity, 0, R.id.item_rightPointer);
        assertEquals("Sport 1 HD (backup)", current(activity));
        assertEquals("Sport 1 HD (backup)", ((TextView) row(activity, 0).findViewById(R.id.item_title)).getText().toString());
        assertTrue(activity.mDescriptionTextView.getText().toString().startsWith("Sport 1 HD (backup)"));

        // From the backup, the first fast forward reaches Sport 1 SD and the second stays there,
        // since it is the last alternative. A rewind and then the left arrow go back two steps to
        // the main channel. There the left arrow is hidden.
        press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals("Sport 1 SD", current(activity));
        press(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        click(activity, 0, R.id.item_leftPointer);
        assertEquals("Sport 1 HD", current(activity));
        assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.item_leftPointer).getVisibility());
    }

    /** Sends a gesture to the activity's window: down at the first point, then a move or up at each further one. */
    private static void gesture(ChannelListActivity activity, float y, float... xs) {
        // All events share the same down time and are 20 ms apart. A tap is therefore down and up
        // at one x, and three points are a 40 ms move of 80 pixels.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, xs[i], y, 0));
        }
        // Advancing the clock by a second also runs any delayed handlers that the gesture posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapOnTheDescriptionOpensNothingAndFlingMovesTheSelection() {
        ChannelListActivity activity = startList();
        int[] at = new int[2];
        activity.mDescriptionTextView.getLocationInWindow(at);
        // A tap on the description must not open the feedback options fragment.
        gesture(activity, at[1] + 20, at[0] + 20, at[0] + 20);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_fbk_options"));
        // A quick rightward swipe over the description moves the selection from 0 to 1.
        gesture(activity, at[1] + 20, at[0] + 20, at[0] + 60, at[0] + 100);
        assertEquals(1, activity.mAdapter.getChannelPosition());
    }

    @Test
    public void recreationKeepsLevelAndSelection() {
        ChannelListActivity activity = startList();
        openNews(activity);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);

        // recreate replaces the activity with one built from its saved state. The new activity
        // shows the welcome dialog again and has to reload the nested list.
        controller.recreate();
        ChannelListActivity recreated = controller.get();
        Host.idleUntil(() -> recreated.mAdapter != null && recreated.mAdapter.getItemCount() == 3 && recreated.mWelcomeDialog != null);
        closeWelcome(recreated);
        // Both the two-level stack and the selection on World Report, row 1 of the nested list,
        // survive. Back then returns to News in the root list.
        assertEquals(2, recreated.mChannelNodeStack.size());
        assertEquals("World Report", current(recreated));

        recreated.onBackPressed();
        Host.idleUntil(() -> recreated.mAdapter.getItemCount() == 6);
        assertEquals("News", current(recreated));
    }
}

/*
 * Tests ChannelAdapter directly, using an activity that is built but never created and a layout
 * manager stub, so selection and scrolling can be checked without layout. The adapter helper
 * registers that activity as the root and pushes an empty ChannelNode before it constructs the
 * adapter. Channel i gets id i+1, title Channel i+1 and the given description. The three tests
 * cover paging the selection, reading AutoFeed fields from the playlist name, and the text written
 * to the description view.
 */
package tv.draviren.ulangotv.channellist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.channel.Channel;
import tv.draviren.ulangotv.channel.ChannelNode;

/**
 * ChannelAdapter's selection moves, AutoFeed names and description clean-up.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {

    /** Rows first..last are on screen; scrolls are recorded. */
    private static class VisibleRows extends LinearLayoutManager {
        final int first;
        final int last;
        /**
         * Stays -1 until the adapter calls scrollToPosition. The override only records the target,
         * so this holds the most recent request.
         */
        int scrolledTo = -1;

        VisibleRows(Context context, int first, int last) {
            super(context);
            this.first = first;
            this.last = last;
        }

        @Override
        public int findFirstVisibleItemPosition() {
            // These are fixed answers: the adapter always sees rows 3 to 9 on screen, whatever it
            // scrolls to.
            return first;
        }

        @Override
        public int findLastCompletelyVisibleItemPosition() {
            return last;
        }

        @Override
        public void scrollToPosition(int position) {
            scrolledTo = position;
        }
    }

    /**
     * The activity is built but not set up, so neither onCreate nor the start's background work
     * runs. It serves only as the context and the root activity.
     */
    private final ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).get();

    private ChannelAdapter adapter(String playlistName, String... descriptions) {
        ArrayList<Channel> channels = new ArrayList<>();
        for (int i = 0; i < descriptions.length; i++)
            channels.add(new Channel(i + 1, "Channel " + (i + 1), null, descriptions[i], "c", "", "http://s/" + i, playlistName, new ArrayList<Channel>()));
        DravirenTVApplication.getAppContext().registerRootActitity(activity);
        activity.pushChannelNode(new ChannelNode(null, 0));
        return new ChannelAdapter(channels, activity);
    }

    @Test
    public void pageMovesUseTheVisibleRowsAndClampAtBothEnds() {
        String[] descriptions = new String[30];
        Arrays.fill(descriptions, "");
        ChannelAdapter adapter = adapter("list", descriptions);
        VisibleRows rows = new VisibleRows(activity, 3, 9);

        // Starting from row 9, a move of +10 advances only by the seven visible rows (9 - 3 + 1 =
        // 7) and lands on 16. A move of -10 goes back by the same seven, to 9. The scrolledTo
        // values are what the adapter requested each time.
        adapter.tryMoveSelectionAbsolute(rows, 0, 9);
        assertTrue(adapter.tryMoveSelectionRelative(rows, 10));
        assertEquals(16, adapter.getChannelPosition());
        assertEquals(20, rows.scrolledTo);
        adapter.tryMoveSelectionRelative(rows, -10);
        assertEquals(9, adapter.getChannelPosition());
        assertEquals(7, rows.scrolledTo);
        adapter.tryMoveSelectionRelative(rows, 1);
        assertEquals(10, rows.scrolledTo);

        // A move of +9999 clamps to the last row, 29, and scrolls there. A further +1 still
        // returns true but stays at 29.
        adapter.tryMoveSelectionRelative(rows, 9999);
        assertEquals(29, adapter.getChannelPosition());
        assertEquals(29, rows.scrolledTo);
        assertTrue(adapter.tryMoveSelectionRelative(rows, 1));
        assertEquals(29, adapter.getChannelPosition());
        // Moves of -9999 and then -1 clamp at row 0. A list with no channels makes the move return
        // false.
        adapter.tryMoveSelectionRelative(rows, -9999);
        adapter.tryMoveSelectionRelative(rows, -1);
        assertEquals(0, adapter.getChannelPosition());
        assertFalse(adapter("list").tryMoveSelectionRelative(rows, 1));
    }

    @Test
    public void autoFeedNamesStartAutoscan() {
        // The name starting with AutoFeed scouts sets autoScanMode, and profile, state, halt and
        // repeat are read from it in order. The profile x, a name that does not start with
        // AutoFeed, and a plain name all leave autoScanMode false.
        ChannelAdapter feed = adapter("AutoFeed scouts state=active halt=NONE repeat=1", "");
        assertTrue(feed.autoScanMode);
        assertEquals(Arrays.asList("scouts", "active", "NONE", "1"),
                Arrays.asList(feed.autofeed_profile_name, feed.autofeed_state, feed.autofeed_halt, feed.autofeed_repeat));
        assertFalse(adapter("AutoFeed x state=active halt=NONE repeat=1", "").autoScanMode);
        assertFalse(adapter("My AutoFeed scouts state=active halt=NONE repeat=1", "").autoScanMode);
        assertFalse(adapter("list", "").autoScanMode);
    }

    @Test
    public void descriptionIsCleanedUp() {
        ChannelAdapter adapter = adapter("list",
                "<h3>Playlist 1</h3><p>ChannelId: 12 Stream ID: 34 </p><p>Sport &amp; more<img src=\"a\"/></p><p>SystemCheck: OK</p><p>Usability last hour/day/week/total: OK</p><p>Stable Stream</p>",
                "<h3>Streamtest 5</h3><p>x</p><table><tr><h3>Bad</h3></tr></table>",
                "==========");
        // updateDescription writes into mDescriptionTextView, which the test has to supply because
        // the activity's layout was never inflated.
        adapter.mDescriptionTextView = new TextView(activity);

        // For row 0 the output starts with the title line. ChannelId and Stream ID become
        // ChannelID and StreamID, and a Player line is added. &amp; is unescaped and the space
        // after it is lost, giving Sport &more. The usability paragraphs merge into one line and
        // the Playlist heading is dropped. The activity title is set to the playlist name.
        adapter.updateDescription(0);
        String shown = adapter.mDescriptionTextView.getText().toString();
        for (String part : new String[] {"Channel 1\n", "ChannelID: 12 StreamID: 34", "Player: vlc", "Sport &more\n", "Usability: OK Stable Stream"})
            assertTrue(part, shown.contains(part));
        assertFalse(shown.contains("Playlist 1"));
        assertEquals("list", activity.getTitle().toString());
        // For row 1 the heading and first paragraph are kept, and the table becomes the
        // bad_streams text. For row 2, a line of equals signs alone, the result is empty.
        adapter.updateDescription(1);
        assertEquals("Streamtest 5\n\nx\n" + activity.getString(R.string.bad_streams), adapter.mDescriptionTextView.getText().toString().trim());
        adapter.updateDescription(2);
        assertEquals("", adapter.mDescriptionTextView.getText().toString());
    }
}

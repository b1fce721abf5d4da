/*
 * Checks the first start of a fresh box. The root list's titles must equal, in order, the titles
 * under playlists.root.channels in the backend replacement's playlists.json resource. The welcome
 * dialog must be added, and the activity title must match the code the backend stores for the box.
 */
package tv.draviren.ulangotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import mediaportal.BackendServer;
import tv.draviren.ulangotv.channel.Channel;
import tv.draviren.ulangotv.channellist.ChannelListActivity;

/**
 * The start loads the release data and the root list and opens the welcome dialog for a new box.
 */
public class StartTest extends AppTest {

    @Test
    public void firstStartShowsRootPlaylistAndWelcome() throws Exception {
        // The activity is built directly rather than through startList, because startList would
        // dismiss the welcome dialog this test checks.
        ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        Host.idleUntil(() -> activity.mAdapter != null && activity.mWelcomeDialog != null);

        JSONArray root;
        try (InputStream in = BackendServer.class.getResourceAsStream("/playlists.json")) {
            // With the \A delimiter, next() returns the whole stream as one token, which is then
            // parsed as a single JSON object.
            root = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("playlists")
                    .getJSONObject("root").getJSONArray("channels");
        }
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < root.length(); i++)
            expected.add(root.getJSONObject(i).getString("title"));
        List<String> shown = new ArrayList<>();
        for (Channel channel : activity.mAdapter.mDatset())
            shown.add(channel.title);
        assertEquals(expected, shown);
        assertTrue(activity.mWelcomeDialog.isAdded());
        assertEquals(backend.box(mac()).get("code"), activity.getTitle().toString());
    }
}

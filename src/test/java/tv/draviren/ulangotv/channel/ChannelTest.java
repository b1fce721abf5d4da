/*
 * Exercises Channel and ChannelNode without an activity. Most channels come from the channel
 * helper, which fixes id 7, a category and a logo. The tests assert how the constructor rewrites
 * titles, descriptions and stream URLs, and how the preferred player follows user data and the
 * description. They also cover how alternatives are stepped and what a Parcel round trip keeps.
 * The player choice reads the application's shared map, so each test that depends on it sets
 * use_alternate_player first.
 */
package tv.draviren.ulangotv.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.draviren.ulangotv.DravirenTVApplication;

/**
 * The rules of Channel and ChannelNode that browsing and playing rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /**
     * Replaces the application's whole map with one that holds only
     * user_data.use_alternate_player, stored as the string true or false.
     */
    private static void useAlternatePlayer(boolean use) {
        HashMap<String, Object> userData = new HashMap<>();
        userData.put("use_alternate_player", Boolean.toString(use));
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_data", userData);
        DravirenTVApplication.getAppContext().setMap(map);
    }

    private static Channel channel(String title, String description, String streamUrl, String playlistName, Channel... alternatives) {
        // The alternatives go into a new ArrayList rather than the fixed-size view that
        // Arrays.asList returns.
        return new Channel(7, title, null, description, "c", "logo", streamUrl, playlistName, new ArrayList<>(Arrays.asList(alternatives)));
    }

    private static Channel stream(String title) {
        // A plain stream: the description holds only a heading and the URL is http, so neither the
        // Best Player paragraph nor the rtmp handling applies.
        return channel(title, "<h3>" + title + "</h3>", "http://s/" + title, "list");
    }

    @Test
    public void preferredPlayerFollowsUserData16BestPlayerAndRtmp() {
        useAlternatePlayer(false);
        assertEquals(Channel.USE_VLC_PLAYER, stream("a").preferredPlayer());
        assertEquals(Channel.USE_ANDROID_PLAYER, channel("b", "<p>Best Player: std</p>", "http://s/b", "list").preferredPlayer());
        Channel flash = channel("c", "<p>Best Player: std</p>", "rtmp://host/app&id=5", "list");
        assertEquals(Channel.USE_VLC_PLAYER, flash.preferredPlayer());
        assertEquals("rtmp://host/app/5", flash.streamUrl);
        useAlternatePlayer(true);
        // With the flag on, a plain stream prefers USE_ANDROID_PLAYER.
        assertEquals(Channel.USE_ANDROID_PLAYER, stream("d").preferredPlayer());
    }

    @Test
    public void switchPlayerRecordsOnlyOneAutomaticSwitch() {
        useAlternatePlayer(false);
        Channel channel = stream("a");
        // switchPlayer(true) counts as the automatic switch: the first call returns the other
        // player and a second call returns -1. A manual switch, passing false, still returns a
        // player. resetPlayer allows one more automatic switch.
        assertEquals(Channel.USE_ANDROID_PLAYER, channel.switchPlayer(true));
        assertEquals(-1, channel.switchPlayer(true));
        assertEquals(Channel.USE_VLC_PLAYER, channel.switchPlayer(false));
        channel.resetPlayer();
        assertEquals(Channel.USE_ANDROID_PLAYER, channel.switchPlayer(true));
        // For an rtmp stream, even a manual switch returns 0.
        assertEquals(0, channel("f", "", "rtmp://host/x", "list").switchPlayer(false));
    }

    @Test
    public void alternativesStopAtTheEndsOrWrapAround() {
        Channel first = stream("first");
        Channel second = stream("second");
        Channel channel = channel("main", "", "http://s/main", "list", first, second);
        // On the main channel getPrevious stays put, and getNext stops at the last alternative and
        // repeats it. getCircular instead wraps from the last alternative back to the main channel
        // and then on to the first alternative.
        assertSame(channel, channel.getPrevious());
        assertSame(first, channel.getNext());
        assertSame(second, channel.getNext());
        assertSame(second, channel.getNext());
        assertSame(first, channel.getPrevious());
        channel.getNext();
        assertSame(channel, channel.getCircular());
        assertSame(first, channel.getCircular());
    }

    @Test
    public void titlesDescriptionsAndSubtitlesAreRewritten() {
        // The title Foo (42) - OTHER becomes Foo. The 42 moves into a ChannelSourceId paragraph
        // placed before PA: 9, and that PA paragraph also sets providerAccountId.
        Channel test = channel("Foo (42) - OTHER", "<h3>Foo (42)</h3><p>PA: 9</p>", "http://s/f", "m3u Testlists");
        assertEquals("Foo", test.title);
        assertEquals("<h3>Foo</h3><p>ChannelSourceId: 42</p><p>PA: 9</p>", test.description);
        assertEquals(9, test.providerAccountId);
        // A title of Weitere Channels is replaced by Fundgrube.
        assertEquals("Fundgrube", channel("Weitere Channels", "", "", "list").title);
        // The playlist name sport.draviren.tv yields the subtitle sport and a fixed playlist name.
        // The ordinary name list yields no subtitle.
        Channel sport = channel("s", "", "", "sport.draviren.tv");
        assertEquals("sport", sport.subtitle);
        assertEquals("DravirenTV", sport.getPlaylistName());
        assertNull(stream("x").subtitle);
    }

    @Test
    public void parcelsKeepChannelsAndNodes() {
        Channel channel = channel("main", "<p>PA: 3</p>", "http://s/main", "sport.draviren.tv", stream("alt"));
        // The channel is stepped to its alternative before writing. After reading, getCurrent is
        // main and getNext is alt, so the alternatives are kept but stepping starts again at the
        // main channel.
        channel.wasPlaying = 1;
        channel.getNext();
        ChannelNode node = new ChannelNode("http://list", 4);
        node.setDataset(new ArrayList<>(Arrays.asList(channel)));

        Parcel parcel = Parcel.obtain();
        // The second node has a null URL and no dataset, so the test checks that a missing dataset
        // reads back as null.
        parcel.writeTypedList(Arrays.asList(node, new ChannelNode(null, 0)));
        // Writing leaves the position at the end, so it must be reset before reading.
        parcel.setDataPosition(0);
        ArrayList<ChannelNode> nodes = parcel.createTypedArrayList(ChannelNode.CREATOR);

        assertEquals(4, nodes.get(0).getChannelPosition());
        assertNull(nodes.get(1).getDataset());
        Channel back = nodes.get(0).getDataset().get(0);
        assertEquals("main", back.getCurrent().title);
        assertEquals("alt", back.getNext().title);
        // The five values are compared as one list, so a failure shows all of them together. The 3
        // comes from the PA paragraph and the 1 from wasPlaying.
        assertEquals(Arrays.asList("sport", "DravirenTV", "http://s/main", 3, 1),
                Arrays.asList(back.subtitle, back.getPlaylistName(), back.streamUrl, back.providerAccountId, back.wasPlaying));
    }
}

package tv.draviren.ulangotv.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tv.draviren.ulangotv.AppTest;
import tv.draviren.ulangotv.Host;
import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.channellist.ChannelListActivity;
import tv.draviren.ulangotv.video.vlc.VLCVideoPlayerActivity;

/**
 * J4-J8: playing from the list with both players, results back in the list, autoscan, feedback.
 */
@Config(shadows = PlayerTest.DeviceAudioManager.class)
public class PlayerTest extends AppTest {

    /** A device's AudioManager takes "key=value" without the ';' that Robolectric's wants. */
    @Implements(AudioManager.class)
    public static class DeviceAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    private ChannelListActivity startAccepted() {
        backend.setBoxValue(mac(), "agb_accepted_at", "2026-01-01 10:00:00");
        return startList();
    }

    private static Intent clickToPlay(ChannelListActivity list, int position) {
        list.getFragment().mRecyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.channel_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Map<String, String> statistics(String url) {
        for (Map<String, String> report : backend.reports())
            if (url.equals(report.get("url")) && report.get("msg").startsWith("log_stream_started_at="))
                return report;
        return null;
    }

    private static long visibleTime(Map<String, String> report) {
        return Long.parseLong(report.get("msg").replaceAll(".*\\|log_stream_visible_time=(\\d+)\\|.*", "$1"));
    }

    @Test
    public void vlcPlaysUntilTheNewUsersTimeLimitAndReports() throws Exception {
        ChannelListActivity list = startAccepted();
        Intent intent = clickToPlay(list, 0);
        assertEquals(VLCVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(120, intent.getIntExtra("time_limit", 0));
        String url = intent.getStringArrayExtra("item_location_list")[0];

        ActivityController<VLCVideoPlayerActivity> controller = Robolectric.buildActivity(VLCVideoPlayerActivity.class, intent).setup();
        VLCVideoPlayerActivity player = controller.get();
        Host.idleUntil(() -> player.findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE);
        idleFor(2);
        Thread.sleep(1100);
        idleFor(60);
        assertTrue(!player.isFinishing());
        idleFor(60);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        assertEquals(VLCVideoPlayerActivity.TERMINATE, shadowOf(player).getResultIntent().getIntExtra("use_alternate", 0));

        controller.pause();
        Host.idleUntil(() -> statistics(url) != null && !"0".equals(backend.box(mac()).get("tv_time_total")));
        assertTrue(statistics(url).get("msg").contains("|log_player=1|"));
        assertTrue(visibleTime(statistics(url)) >= 1000);
    }
}

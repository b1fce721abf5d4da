/*
 * Plays channels from ChannelListActivity through both VLCVideoPlayerActivity and
 * AndroidVideoPlayerActivity under Robolectric and checks what comes back. That covers result
 * intents, whose use_alternate and current_pos extras the list turns into its next launch, as well
 * as backend reports, time limits, autoscan, error restarts and feedback. A clicked item's started
 * intent is taken from the shadow list and passed to Robolectric.buildActivity to run the player,
 * and the player's result is handed back to the list through receiveResult. Reports sent together
 * can arrive in any order, so they are matched by url and message prefix, and effects at the
 * backend are awaited with Host.idleUntil.
 */
package tv.draviren.ulangotv.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.VideoView;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tv.draviren.ulangotv.AppTest;
import tv.draviren.ulangotv.Host;
import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.channellist.ChannelListActivity;
import tv.draviren.ulangotv.dialogs.FeedbackDialog;
import tv.draviren.ulangotv.video.android.AndroidVideoFragment;
import tv.draviren.ulangotv.video.android.AndroidVideoPlayerActivity;
import tv.draviren.ulangotv.video.vlc.VLCVideoPlayerActivity;

/**
 * Playing from the list with both players, results back in the list, autoscan, feedback.
 */
@Config(shadows = PlayerTest.DeviceAudioManager.class)
public class PlayerTest extends AppTest {

    /** A device's AudioManager takes "key=value" without the ';' that Robolectric's wants. */
    @Implements(AudioManager.class)
    public static class DeviceAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            // Appends ';' only when it is missing and leaves a string already ending in one
            // unchanged, so "a=1" becomes "a=1;".
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    private ChannelListActivity startAccepted() {
        // The acceptance time must be on the box before the list starts, since playback without
        // acceptance is refused.
        backend.setBoxValue(mac(), "agb_accepted_at", "2026-01-01 10:00:00");
        return startList();
    }

    private static Intent started(ChannelListActivity list) {
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // Yields null when the click started nothing, as happens when playback is refused.
        return started == null ? null : started.intent;
    }

    private static Intent clickToPlay(ChannelListActivity list, int position) {
        click(list, position, R.id.channel_item);
        return started(list);
    }

    private static ActivityController<VLCVideoPlayerActivity> playVlc(Intent intent) {
        ActivityController<VLCVideoPlayerActivity> controller = Robolectric.buildActivity(VLCVideoPlayerActivity.class, intent).setup();
        // The progress bar turning invisible is taken as the point at which the player is under
        // way.
        Host.idleUntil(() -> controller.get().findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE);
        return controller;
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Map<String, String> statistics(String url) {
        return report(url, "log_stream_started_at=");
    }

    /** The report on url whose msg starts so; reports sent together may arrive in any order. */
    private Map<String, String> report(String url, String msgStart) {
        // Returns the first match in the backend's list, or null while none has arrived, which
        // lets Host.idleUntil poll on it.
        for (Map<String, String> report : backend.reports())
            if (url.equals(report.get("url")) && report.get("msg").startsWith(msgStart))
                return report;
        return null;
    }

    private static long visibleTime(Map<String, String> report) {
        // The regex keeps only the digits between "|log_stream_visible_time=" and the next '|'; if
        // that field is missing, the message comes back whole and Long.parseLong throws.
        return Long.parseLong(report.get("msg").replaceAll(".*\\|log_stream_visible_time=(\\d+)\\|.*", "$1"));
    }

    @Test
    public void vlcPlaysUntilTheNewUsersTimeLimitAndReports() throws Exception {
        ChannelListActivity list = startAccepted();
        Intent intent = clickToPlay(list, 0);
        assertEquals(VLCVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The list passes a 120-second time_limit for this box.
        assertEquals(120, intent.getIntExtra("time_limit", 0));
        String url = intent.getStringArrayExtra("item_location_list")[0];

        ActivityController<VLCVideoPlayerActivity> controller = playVlc(intent);
        VLCVideoPlayerActivity player = controller.get();
        // Two idle seconds start playback, and the real sleep lets at least a second of wall-clock
        // time pass for the final visible-time check, since idling moves only the looper clock.
        // After 62 seconds in total the limit has not been reached.
        idleFor(2);
        Thread.sleep(1100);
        idleFor(60);
        assertTrue(!player.isFinishing());
        // Another 60 seconds brings the total to 122, past the 120-second limit, so the player
        // finishes.
        idleFor(60);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        // Ending at the limit returns TERMINATE, the code after which the list starts nothing
        // else.
        assertEquals(VLCVideoPlayerActivity.TERMINATE, shadowOf(player).getResultIntent().getIntExtra("use_alternate", 0));

        // The pause is what releases the wake lock and audio focus and sends the statistics
        // checked below.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(shadowOf((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
        // Waits for the statistics report and for a non-zero tv_time_total on the box, because the
        // two arrive separately.
        Host.idleUntil(() -> statistics(url) != null && !"0".equals(backend.box(mac()).get("tv_time_total")));
        assertTrue(statistics(url).get("msg").contains("|log_player=1|"));
        assertTrue(visibleTime(statistics(url)) >= 1000);
    }

    /** The host's part for a VideoView: a prepared MediaPlayer for the URI, then rendering starts. */
    private static AndroidVideoFragment playOnDevice(AndroidVideoPlayerActivity player) throws Exception {
        // The video fragment is the first fragment in the player's fragment manager.
        AndroidVideoFragment fragment = (AndroidVideoFragment) player.getSupportFragmentManager().getFragments().get(0);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.myVideoView));
        // Registers a 600000 ms duration for the view's URI, so that ShadowMediaPlayer knows the
        // source when prepare is called.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoURIString()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(video.getVideoURIString());
        mediaPlayer.prepare();
        // ShadowVideoView does not decode anything, so the prepared callback and then the
        // rendering-start info are delivered by hand.
        video.getOnPreparedListener().onPrepared(mediaPlayer);
        fragment.onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return fragment;
    }

    @Test
    public void androidPlayerPlaysAndReports() throws Exception {
        ChannelListActivity list = startAccepted();
        // Item 1 opens in the Android player, and its url is the second entry of the location
        // list.
        Intent intent = clickToPlay(list, 1);
        assertEquals(AndroidVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringArrayExtra("item_location_list")[1];

        ActivityController<AndroidVideoPlayerActivity> controller = Robolectric.buildActivity(AndroidVideoPlayerActivity.class, intent).setup();
        AndroidVideoPlayerActivity player = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.myVideoView)).getVideoURIString());
        playOnDevice(player);
        // Real time passes so that the visible time reaches at least one second.
        Thread.sleep(1100);

        // Back ends playback with TERMINATE and reports position 1, the item that was played.
        player.onBackPressed();
        assertEquals(VLCVideoPlayerActivity.TERMINATE, shadowOf(player).getResultIntent().getIntExtra("use_alternate", 0));
        assertEquals(1, shadowOf(player).getResultIntent().getIntExtra("current_pos", 0));
        controller.pause();
        Host.idleUntil(() -> statistics(url) != null && !"0".equals(backend.box(mac()).get("tv_time_total")));
        assertTrue(statistics(url).get("msg").contains("|log_player=2|"));
        assertTrue(visibleTime(statistics(url)) >= 1000);
    }

    private static void openList(ChannelListActivity list, int position, int size) {
        click(list, position, R.id.channel_item);
        // Clicking the item opens a sublist, and the wait ends once the adapter holds the expected
        // number of items.
        Host.idleUntil(() -> list.mAdapter.getItemCount() == size);
    }

    private static void giveResult(ChannelListActivity list, Intent request, int resultCode, int position, int retryCode) {
        // Builds the result a player would return, with the position and, under use_alternate, the
        // retry code.
        Intent result = new Intent().putExtra("current_pos", position).putExtra("use_alternate", retryCode);
        shadowOf(list).receiveResult(request, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(ChannelListActivity list) {
        // Three idle seconds are given to the list before the started intent is read, so a launch
        // made after a delay is still caught.
        idleFor(3);
        return started(list);
    }

    private static String player(Intent intent) {
        // Strips everything up to the last dot, so ".video.vlc.VLCVideoPlayerActivity" gives
        // VLCVideoPlayerActivity.
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void unreadableVlcStreamSwitchesToTheAndroidPlayer() {
        ChannelListActivity list = startAccepted();
        // Item 4 opens a three-item list, and its third entry is played in VLC.
        openList(list, 4, 3);
        Intent intent = clickToPlay(list, 2);
        ActivityController<VLCVideoPlayerActivity> controller = Robolectric.buildActivity(VLCVideoPlayerActivity.class, intent).setup();
        // After 33 idle seconds without readable video, the player has finished with
        // AUTO_SWITCH_PLAYER.
        idleFor(33);
        assertTrue(controller.get().isFinishing());
        assertEquals(VLCVideoPlayerActivity.AUTO_SWITCH_PLAYER, shadowOf(controller.get()).getResultIntent().getIntExtra("use_alternate", 0));

        // The player's own result is passed on unchanged, and the list starts the same position 2
        // again in the Android player.
        shadowOf(list).receiveResult(intent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        Intent next = nextStarted(list);
        assertEquals("AndroidVideoPlayerActivity", player(next));
        assertEquals(2, next.getIntExtra("selected_pos", -1));
    }

    @Test
    public void resultCodesSwitchPlayerStepStreamOrStop() {
        ChannelListActivity list = startAccepted();
        Intent played = clickToPlay(list, 0);
        // SWITCH_PLAYER moves from VLC to Android and AUTO_SWITCH_PLAYER moves back to VLC, but a
        // further AUTO_SWITCH_PLAYER after that starts nothing.
        giveResult(list, played, Activity.RESULT_CANCELED, 0, VLCVideoPlayerActivity.SWITCH_PLAYER);
        played = nextStarted(list);
        assertEquals("AndroidVideoPlayerActivity", player(played));
        giveResult(list, played, Activity.RESULT_CANCELED, 0, VLCVideoPlayerActivity.AUTO_SWITCH_PLAYER);
        played = nextStarted(list);
        assertEquals("VLCVideoPlayerActivity", player(played));
        giveResult(list, played, Activity.RESULT_CANCELED, 0, VLCVideoPlayerActivity.AUTO_SWITCH_PLAYER);
        assertNull(nextStarted(list));

        // Each SWITCH_STREAM starts the channel's next url, going through both alternates and then
        // back to the main stream.
        for (String stream : new String[] {"/sport1_alt1.ts", "/sport1_alt2.ts", "/sport1.ts"}) {
            giveResult(list, played, Activity.RESULT_CANCELED, 0, VLCVideoPlayerActivity.SWITCH_STREAM);
            // The stream switch is read straight after the result, with no extra idle time.
            played = started(list);
            assertTrue(played.getStringArrayExtra("item_location_list")[0].endsWith(stream));
        }
        giveResult(list, played, Activity.RESULT_CANCELED, 0, VLCVideoPlayerActivity.TERMINATE);
        assertNull(nextStarted(list));
        // RESULT_VIDEO_TRACK_LOST restarts at the returned position 3, and the retry code of 0
        // does not matter.
        giveResult(list, played, VLCVideoPlayerActivity.RESULT_VIDEO_TRACK_LOST, 3, 0);
        assertEquals(3, started(list).getIntExtra("selected_pos", -1));
    }

    @Test
    public void rootListFollowsTheAlternatePlayerSetting() {
        // With use_alternate_player set on the box, even the root list opens items in the Android
        // player.
        backend.setBoxValue(mac(), "use_alternate_player", "true");
        assertEquals("AndroidVideoPlayerActivity", player(clickToPlay(startAccepted(), 0)));
    }

    @Test
    public void playbackIsRefusedWhileMusicPlaysAndWithoutAgb() {
        ChannelListActivity list = startList();
        // While other audio is marked active, clicking an item only shows a toast.
        shadowOf((AudioManager) list.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        click(list, 0, R.id.channel_item);
        assertEquals("Please Stop Player in Background first", ShadowToast.getTextOfLatestToast());
        shadowOf((AudioManager) list.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(false);

        // Without AGB acceptance the click starts no player and shows an alert, whose positive
        // button opens the welcome dialog.
        assertNull(clickToPlay(list, 0));
        AlertDialog agb = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.agb_not_yet_accepted_cannot_stream), ((TextView) agb.findViewById(android.R.id.message)).getText().toString());
        agb.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(list.mWelcomeDialog);
    }

    @Test
    public void autoFeedPlaysEachChannelForTheIntervalThenTheNext() throws Exception {
        // The alternate-player setting makes the autoscan list play in the Android player.
        backend.setBoxValue(mac(), "use_alternate_player", "true");
        ChannelListActivity list = startAccepted();
        openList(list, 5, 3);
        Intent intent = clickToPlay(list, 0);
        // Items in the list opened from position 5 start in autoscan mode.
        assertTrue(intent.getBooleanExtra("autoscan_mode", false));
        ActivityController<AndroidVideoPlayerActivity> controller = Robolectric.buildActivity(AndroidVideoPlayerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        playOnDevice(controller.get());
        // At 14 seconds the channel is still playing, and by 16 the player has returned 5 under
        // use_alternate.
        idleFor(14);
        assertFalse(controller.get().isFinishing());
        idleFor(2);
        assertEquals(5, shadowOf(controller.get()).getResultIntent().getIntExtra("use_alternate", 0));

        // Handing that result back makes the list start position 1, the next item, still in
        // autoscan mode.
        shadowOf(list).receiveResult(intent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = started(list);
        assertEquals(1, next.getIntExtra("selected_pos", -1));
        assertTrue(next.getBooleanExtra("autoscan_mode", false));
    }

    @Test
    public void vlcAutoscanSkipsAProviderAccountPastItsErrorLimit() {
        ChannelListActivity list = startAccepted();
        openList(list, 5, 3);
        Intent intent = clickToPlay(list, 0);
        ActivityController<VLCVideoPlayerActivity> controller = playVlc(intent);
        VLCVideoPlayerActivity player = controller.get();
        // The channel is expected to come from provider account 7, and setting the error count to
        // 51 puts that account past its limit.
        assertEquals(7, list.currentProviderAccountId);
        list.currentPAErrorCount = 51;
        // After 32 idle seconds in total, the player's result names position 2.
        idleFor(16);
        idleFor(16);
        assertEquals(2, shadowOf(player).getResultIntent().getIntExtra("current_pos", -1));
        Host.idleUntil(() -> backend.reports().size() == 1);
        // The only report is the block request naming account 7.
        assertEquals("{\"block_provider_account\": 7}", backend.reports().get(0).get("msg"));
    }

    @Test
    public void feedbackReportsOnTheCurrentStreamAndSwitches() {
        ChannelListActivity list = startAccepted();
        // MENU on the list opens the feedback dialog under the tag fragment_fbk_options.
        press(list, KeyEvent.KEYCODE_MENU);
        FeedbackDialog feedback = (FeedbackDialog) list.getSupportFragmentManager().findFragmentByTag("fragment_fbk_options");
        feedback.getView().findViewById(R.id.plus1).performClick();
        // The wait below expects two reports in all, so the first channel-fix click, made before a
        // region is typed, is not expected to send one.
        feedback.getView().findViewById(R.id.report_channel_fix).performClick();
        ((EditText) feedback.getView().findViewById(R.id.region_code)).setText("DE");
        feedback.getView().findViewById(R.id.report_channel_fix).performClick();
        // Feedback from the list is filed against the stream url of the first item.
        String url = list.mAdapter.mDatset().get(0).streamUrl;
        Host.idleUntil(() -> backend.reports().size() == 2);
        assertEquals("User:PLUS1", report(url, "User:PLUS1").get("msg"));
        Map<String, String> fix = report(url, "User:REPORT_CHANNEL_FIX");
        assertEquals(Arrays.asList("User:REPORT_CHANNEL_FIX", "", "DE"),
                Arrays.asList(fix.get("msg"), fix.get("channel_name"), fix.get("region_code")));

        Intent intent = clickToPlay(list, 0);
        VLCVideoPlayerActivity vlc = playVlc(intent).get();
        // onKeyDown is called on the player directly so that it opens its own feedback dialog.
        vlc.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        ((FeedbackDialog) vlc.getSupportFragmentManager().findFragmentByTag("fragment_fbk_options")).getView().findViewById(R.id.switch_player).performClick();
        // Two idle seconds let the player finish with SWITCH_PLAYER.
        idleFor(2);
        assertEquals(VLCVideoPlayerActivity.SWITCH_PLAYER, shadowOf(vlc).getResultIntent().getIntExtra("use_alternate", 0));

        // The same intent is played in the Android player here, and its feedback dialog is used
        // for switch_stream.
        AndroidVideoPlayerActivity android = Robolectric.buildActivity(AndroidVideoPlayerActivity.class, intent).setup().get();
        android.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        ((FeedbackDialog) android.getSupportFragmentManager().findFragmentByTag("fragment_fbk_options")).getView().findViewById(R.id.switch_stream).performClick();
        idleFor(2);
        assertEquals(VLCVideoPlayerActivity.SWITCH_STREAM, shadowOf(android).getResultIntent().getIntExtra("use_alternate", 0));
    }

    @Test
    public void androidPlayerRestartsOnErrorsUntilTheConnectionFails() throws Exception {
        ChannelListActivity list = startAccepted();
        Intent intent = clickToPlay(list, 1);
        AndroidVideoPlayerActivity player = Robolectric.buildActivity(AndroidVideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        playOnDevice(player);
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.myVideoView));
        // Errors with these extras restart the stream each time, so the view is back in START
        // after each one.
        for (int extra : new int[] {-110, -1007, -1007}) {
            video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        }
        assertFalse(player.isFinishing());
        // After 120 idle seconds the view is stopped, and a -1004 error then ends playback with
        // AUTO_SWITCH_PLAYER instead of another restart.
        idleFor(120);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VLCVideoPlayerActivity.AUTO_SWITCH_PLAYER, shadowOf(player).getResultIntent().getIntExtra("use_alternate", 0));
    }

    @Test
    public void mediaMessagesNameTheCodesAndHideRoutineOnes() {
        AndroidVideoFragment fragment = new AndroidVideoFragment();
        // Names prefixed with // are the routine ones the test name calls hidden. With
        // MEDIA_INFO_UNKNOWN the extra picks the name, 803 maps to
        // MEDIA_INFO_EXTERNAL_METADATA_UPDATE, and an unmatched code gives "unknown reason".
        assertEquals("//MEDIA_INFO_CONNECTION_ERROR", fragment.getMediaMessage(MediaPlayer.MEDIA_INFO_UNKNOWN, -1004));
        assertEquals("//MEDIA_INFO_CANNOT_RENDER_STREAM", fragment.getMediaMessage(MediaPlayer.MEDIA_INFO_UNKNOWN, Integer.MIN_VALUE));
        assertEquals("//MEDIA_INFO_UNKNOWN", fragment.getMediaMessage(MediaPlayer.MEDIA_INFO_UNKNOWN, 5));
        assertEquals("MEDIA_INFO_BUFFERING_START", fragment.getMediaMessage(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0));
        assertEquals("MEDIA_INFO_EXTERNAL_METADATA_UPDATE", fragment.getMediaMessage(803, 0));
        assertEquals("//MEDIA_INFO_VIDEO_RENDERING_START", fragment.getMediaMessage(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0));
        assertEquals("unknown reason", fragment.getMediaMessage(-38, 0));
    }
}

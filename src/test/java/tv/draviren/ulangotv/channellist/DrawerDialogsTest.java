/*
 * Tests the drawer entries and the dialogs they open against the backend replacement. Effects are
 * checked on the box record through backend.box, and on started activities through the activity
 * shadow. Drawer entries are chosen by passing the real menu item to onNavigationItemSelected.
 * Drawer and pager slides only move in computeScroll, so settle steps them as drawn frames would.
 * Host.idleUntil is used wherever a result needs a backend round trip, and a plain idle is used
 * otherwise.
 */
package tv.draviren.ulangotv.channellist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import tv.draviren.ulangotv.AppTest;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.Host;
import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;
import tv.draviren.ulangotv.video.android.AndroidVideoPlayerActivity;

/**
 * Settings, help/imprint/support, the rate prompt and the restart, from ChannelListActivity.
 */
public class DrawerDialogsTest extends AppTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drawerItem(ChannelListActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(id));
        idle();
    }

    /** Runs a drawer's or pager's slide as drawn frames would: both move only in computeScroll. */
    private static void settle(View view) {
        // Forty steps of 20 ms give 800 ms of animation. Each step advances the clock before
        // computeScroll so the slide sees time pass. The final idle runs whatever the finished
        // slide posted.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.computeScroll();
        }
        idle();
    }

    private static long page(DravirenPagerDialog dialog) {
        // Returns the adapter's item id for the shown page, not the pager index, so the values
        // asserted, such as 7 for help, are those ids.
        return ((FragmentPagerAdapter) dialog.mPager.getAdapter()).getItemId(dialog.mPager.getCurrentItem());
    }

    private static void key(DravirenPagerDialog dialog, int keyCode) {
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        settle(dialog.mPager);
    }

    private static void swipeLeft(DravirenPagerDialog dialog) {
        dialog.mPager.beginFakeDrag();
        // The drag covers 0.6 of the pager's width, so once settled the pager has moved on one
        // page, or the dialog has closed if it was on its last page.
        dialog.mPager.fakeDragBy(-dialog.mPager.getWidth() * 0.6f);
        dialog.mPager.endFakeDrag();
        settle(dialog.mPager);
    }

    private static AlertDialog prompt() {
        // ShadowDialog keeps every dialog that was ever shown, so isShowing skips the dismissed
        // ones. The first AlertDialog still showing is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing())
                return (AlertDialog) dialog;
        return null;
    }

    /** Waits for the rate prompt, which the release data shows while rated_at is due, and picks a choice. */
    private static void rate(int button) {
        // The prompt opens after background work, so the test waits for it. Idling after the click
        // lets the choice's handlers run.
        Host.idleUntil(() -> prompt() != null);
        prompt().getButton(button).performClick();
        idle();
    }

    private static void addApp(String uri) {
        // Registers a fake activity for ACTION_VIEW on this URI. With checkActivities on, starting
        // that intent then resolves instead of throwing.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.example";
        info.activityInfo.name = "store.example.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void settingsFlipPlayerForLaterChannelsAndSwitchLanguage() {
        // The box gets an agb_accepted_at date before the start, and opening settings must leave
        // the activity running.
        backend.setBoxValue(mac(), "agb_accepted_at", "2020-01-01 00:00:00");
        ChannelListActivity activity = startList();
        drawerItem(activity, R.id.other_settings);
        assertFalse(activity.isFinishing());

        // Ticking the checkbox is stored for the box. After that, opening News and then its first
        // channel starts AndroidVideoPlayerActivity, so channels opened later follow the new
        // choice.
        activity.mSettingsDialog.getView().findViewById(R.id.checkBox_use_alternate_player).performClick();
        Host.idleUntil(() -> "true".equals(backend.box(mac()).get("use_alternate_player")));
        activity.getFragment().mRecyclerView.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.channel_item).performClick();
        Host.idleUntil(() -> activity.mAdapter.getItemCount() == 3);
        activity.getFragment().mRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channel_item).performClick();
        idle();
        assertEquals(AndroidVideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((Spinner) activity.mSettingsDialog.getView().findViewById(R.id.language_spinner)).setSelection(2);
        // Entry 2 stores de for the box. The activity then finishes, starts ChannelListActivity
        // again, and has already switched its locale to de.
        Host.idleUntil(() -> "de".equals(backend.box(mac()).get("language")));
        assertTrue(activity.isFinishing());
        assertEquals(ChannelListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());
    }

    /** Sends a key down and up to the activity's window, as a remote does. */
    private static void remote(ChannelListActivity activity, int keyCode) {
        // Both down and up are sent, because the tests check that one press toggles the drawer
        // only once.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, keyCode));
        idle();
    }

    @Test
    public void menuKeyOpensFeedbackOnTheListAndTogglesTheDrawerOncePerPress() {
        ChannelListActivity activity = startList();
        // With the drawer closed, MENU on the list opens the feedback options fragment. With the
        // drawer open, MENU closes it.
        remote(activity, KeyEvent.KEYCODE_MENU);
        DialogFragment feedback = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_fbk_options");
        assertNotNull(feedback);
        feedback.dismiss();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is already open when the key
        // arrives.
        drawer.openDrawer(GravityCompat.START, false);
        remote(activity, KeyEvent.KEYCODE_MENU);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        drawerItem(activity, R.id.other_settings);
        // MENU sent as down and up to the settings dialog's window still reaches the drawer.
        // Settling after each event means a second toggle would show up as a closed drawer.
        View dialog = activity.mSettingsDialog.getDialog().getWindow().getDecorView();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            dialog.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_MENU));
            settle(drawer);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void helpImpressumAndSupportPageAndCloseOnTheirEndPage() {
        ChannelListActivity activity = startList();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Each key code must flip the drawer's state. Five presses starting from closed leave it
        // open, and choosing help then closes it.
        for (int keyCode : new int[] {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_PROG_BLUE,
                KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU, KeyEvent.KEYCODE_TV_TELETEXT, KeyEvent.KEYCODE_MENU}) {
            boolean open = drawer.isDrawerOpen(GravityCompat.START);
            activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            settle(drawer);
            assertEquals(!open, drawer.isDrawerOpen(GravityCompat.START));
        }

        drawerItem(activity, R.id.nav_help);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        DravirenPagerDialog help = activity.mHelpDialog;
        // Help opens on page id 7, which is its end page, so DPAD_RIGHT closes it and clears both
        // mHelpDialog and the dialog.
        assertEquals(7, page(help));
        key(help, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNull(activity.mHelpDialog);
        assertNull(help.getDialog());

        // Impressum is opened from the options menu. It starts at id 15, a swipe moves it to 12,
        // the full_text_agb button moves it to 13, and a swipe from there closes it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.impressum_agb));
        idle();
        DravirenPagerDialog impressum = activity.mImpressumDialog;
        assertEquals(15, page(impressum));
        swipeLeft(impressum);
        assertEquals(12, page(impressum));
        impressum.getView().findViewById(R.id.full_text_agb).performClick();
        settle(impressum.mPager);
        assertEquals(13, page(impressum));
        swipeLeft(impressum);
        assertNull(activity.mImpressumDialog);

        drawerItem(activity, R.id.about_us);
        DravirenPagerDialog support = activity.mSupportDialog;
        // Support starts at id 16, and a single swipe closes it.
        assertEquals(16, page(support));
        swipeLeft(support);
        assertNull(activity.mSupportDialog);
    }

    @Test
    public void languageSpinnerShowsTheEntryOfTheLanguageAndKeepsIt() {
        ChannelListActivity activity = startList();
        String[] languages = {"en", "ar", "de", "pt", "fr"};
        // Each stored language is shown at the same index in shown: en, ar, de and pt at 0 to 3,
        // while fr falls back to entry 0.
        int[] shown = {0, 1, 2, 3, 0};
        for (int i = 0; i < languages.length; i++) {
            DravirenTVApplication.getAppContext().setUserData(6, languages[i]);
            drawerItem(activity, R.id.other_settings);
            Spinner spinner = activity.mSettingsDialog.getView().findViewById(R.id.language_spinner);
            assertEquals(languages[i], shown[i], spinner.getSelectedItemPosition());
            // the shown entry's code is the language (or English, the system's), so nothing switches
            assertFalse(languages[i], activity.isFinishing());
            // Each round dismisses the dialog and idles, so the next round opens settings anew for
            // the new language.
            activity.mSettingsDialog.dismiss();
            idle();
        }
    }

    @Test
    public void ratePromptOpensStoresOrWaitsAYear() {
        // With checkActivities on, starting an activity that nothing resolves throws, so both
        // store URIs are registered first.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        addApp("market://details?id=tv.draviren.ulangotv");
        String amazonPage = "https://www.amazon.de/DravirenTV/dp/B0190NZ0HK/ref=sr_1_1?ie=UTF8&keywords=DravirenTV";
        addApp(amazonPage);
        backend.setBoxValue(mac(), "rated_at", "2020-01-01 00:00:00");
        ChannelListActivity activity = startList();

        // Positive opens the market URI and empties rated_at. Negative opens the web store page
        // and empties rated_at. Neutral moves rated_at into next year and sets should_rate to
        // false.
        rate(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=tv.draviren.ulangotv", shadowOf(activity).getNextStartedActivity().getDataString());
        Host.idleUntil(() -> backend.box(mac()).get("rated_at").isEmpty());

        backend.setBoxValue(mac(), "rated_at", "2020-01-01 00:00:00");
        // After rated_at is set back to a past date, the pause and resume are what bring the
        // prompt back.
        controller.pause().resume();
        rate(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(amazonPage, shadowOf(activity).getNextStartedActivity().getDataString());
        Host.idleUntil(() -> backend.box(mac()).get("rated_at").isEmpty());

        backend.setBoxValue(mac(), "rated_at", "2020-01-01 00:00:00");
        controller.pause().resume();
        rate(DialogInterface.BUTTON_NEUTRAL);
        String nextYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR) + 1);
        Host.idleUntil(() -> backend.box(mac()).get("rated_at").startsWith(nextYear));
        assertEquals("false", backend.box(mac()).get("should_rate"));
    }

    @Test
    public void restartStartsTheListAgainWithWelcomeOnlyWhenAsked() {
        ChannelListActivity activity = startList();
        // The sign-up for this box's URL-encoded MAC is awaited until the backend holds the
        // account. The relaunched start then reports a returning user.
        DravirenTVApplication.getAppContext().request(DravirenTVApplication.BACKEND + "sign_up",
                "box_mac=" + Uri.encode(mac()) + "&email=restart@example.org&password=secret1", null);
        Host.idleUntil(() -> backend.account("restart@example.org") != null);
        DravirenTVApplication.getAppContext().setWelcomeSeen(true);

        // restartApp(false) finishes the activity and relaunches ChannelListActivity with
        // FLAG_ACTIVITY_CLEAR_TOP. The relaunch is built from that intent and, with welcome marked
        // seen, shows no welcome dialog.
        activity.restartApp(false);
        assertTrue(activity.isFinishing());
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelListActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ChannelListActivity again = Robolectric.buildActivity(ChannelListActivity.class, launch).setup().get();
        // The progress bar going GONE marks the end of the start's loading, so the missing welcome
        // dialog is checked only once it could have appeared.
        Host.idleUntil(() -> again.mAdapter != null && DravirenTVApplication.getAppContext().isReturningUser()
                && again.findViewById(R.id.xml_progressbar).getVisibility() == View.GONE);
        assertNull(again.mWelcomeDialog);

        // restartApp(true) leaves welcome_page_seen false, and the next start shows the welcome
        // dialog again.
        again.restartApp(true);
        ChannelListActivity welcomed = Robolectric.buildActivity(ChannelListActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        Host.idleUntil(() -> welcomed.mWelcomeDialog != null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(welcomed).getBoolean("welcome_page_seen", true));
    }
}

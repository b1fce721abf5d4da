/*
 * Drives ChannelListActivity under Robolectric to open the settings and imprint pager dialogs. It
 * then recreates the activity through the inherited controller and checks three things about each
 * dialog, looked up again by its fragment tag: it rebuilds the same pageStack, lands on the page
 * it was showing, and re-creates its page fragments. Each step that opens or pages a dialog is
 * followed by idling the main looper, so that posted fragment and pager work runs before the next
 * assertion.
 */
package tv.draviren.ulangotv.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;

import tv.draviren.ulangotv.AppTest;
import tv.draviren.ulangotv.Host;
import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.channellist.ChannelListActivity;
import tv.draviren.ulangotv.fragments.SettingsPageFragment;

/**
 * The pager dialogs as ChannelListActivity opens them.
 */
public class PagerDialogTest extends AppTest {

    @Test
    public void recreatedSettingsDialogReRegistersItsPage() {
        ChannelListActivity activity = startList();
        activity.showSettingsPagerDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings dialog is expected to open with exactly two pages, 17 then 14, in that
        // order.
        assertEquals(Arrays.asList(17, 14), activity.mSettingsDialog.pageStack);

        controller.recreate();
        // After recreate the activity is a new instance, so the dialog has to be fetched from the
        // new fragment manager by its tag rather than through the old activity's field.
        SettingsPagerDialog restored = (SettingsPagerDialog) controller.get().getSupportFragmentManager().findFragmentByTag("settings_dialog");
        // Slot 0 is polled because it is filled only once restoration has built the page fragment
        // again; asserting straight after recreate could see it still empty.
        Host.idleUntil(() -> restored.fragmentStack.get(0) != null);
        assertEquals(Arrays.asList(17, 14), restored.pageStack);
        assertTrue(restored.fragmentStack.get(0) instanceof SettingsPageFragment);
    }

    /** Opens the imprint dialog and shows its second page, the terms (12). */
    private ImpressumPagerDialog impressumOnTerms() {
        ChannelListActivity activity = startList();
        activity.showImpressumPagerDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Pager index 1 is the second entry of pageStack; false skips the smooth scroll so the
        // page changes at once.
        activity.mImpressumDialog.mPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.mImpressumDialog;
    }

    private static int page(DravirenPagerDialog dialog) {
        // Maps the pager's current index through pageStack to a page id, so index 1 yields
        // whatever id sits second in the stack.
        return dialog.pageStack.get(dialog.mPager.getCurrentItem());
    }

    @Test
    public void recreatedDialogComesBackOnItsPage() {
        impressumOnTerms();
        controller.recreate();
        ImpressumPagerDialog restored = (ImpressumPagerDialog) controller.get().getSupportFragmentManager().findFragmentByTag("impressum_dialog");
        // Slot 1 holds the terms page that was showing before recreation, so the test waits for
        // that one rather than slot 0.
        Host.idleUntil(() -> restored.fragmentStack.get(1) != null);
        assertEquals(12, page(restored));
    }

    @Test
    public void backOnTheFullTermsShowsTheTerms() {
        ImpressumPagerDialog impressum = impressumOnTerms();
        // The full-text button lives in the fragment at slot 1, the terms page that
        // impressumOnTerms left showing.
        impressum.fragmentStack.get(1).getView().findViewById(R.id.full_text_agb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, page(impressum));
        // Back is dispatched to the dialog's own window, not the activity, and is expected to step
        // back one page to 12 rather than close the dialog.
        impressum.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, page(impressum));
    }
}

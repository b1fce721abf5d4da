package tv.draviren.ulangotv.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;

import tv.draviren.ulangotv.AppTest;
import tv.draviren.ulangotv.Host;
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
        assertEquals(Arrays.asList(17, 14), activity.mSettingsDialog.pageStack);

        controller.recreate();
        SettingsPagerDialog restored = (SettingsPagerDialog) controller.get().getSupportFragmentManager().findFragmentByTag("settings_dialog");
        Host.idleUntil(() -> restored.fragmentStack.get(0) != null);
        assertEquals(Arrays.asList(17, 14), restored.pageStack);
        assertTrue(restored.fragmentStack.get(0) instanceof SettingsPageFragment);
    }
}

/*
 * Base class for tests that drive the list activity the way the app starts. Before each test
 * Host.prepare starts the backend replacement, and after each test the backend is stopped.
 * Subclasses call startList to get an activity past the welcome dialog, then act through click and
 * press. Both of those idle the main looper once, so the handlers an action posted have run before
 * the test asserts. The controller is kept so a test can pause, resume or recreate that same
 * activity.
 */
package tv.draviren.ulangotv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mediaportal.BackendServer;
import tv.draviren.ulangotv.channellist.ChannelListActivity;

/**
 * Runs ChannelListActivity against the backend replacement, as the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer backend;
    /**
     * Set only by startList. It stays null in tests that build their own activity.
     */
    protected ActivityController<ChannelListActivity> controller;

    @Before
    public void startBackend() {
        backend = Host.prepare();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * The backend replacement keys each box record by this address, so tests pass it to box, to
     * setBoxValue and to sign-up requests.
     */
    protected String mac() {
        return DravirenTVApplication.getAppContext().getMacAddress();
    }

    /**
     * Starts the list; a new box's welcome dialog is closed again.
     */
    protected ChannelListActivity startList() {
        controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
        ChannelListActivity activity = controller.get();
        // The welcome dialog also comes from the start's background work, so both conditions are
        // awaited. If it never appears, the wait ends with Host's ten-second timeout.
        Host.idleUntil(() -> activity.mAdapter != null && activity.mWelcomeDialog != null);
        closeWelcome(activity);
        return activity;
    }

    protected static void closeWelcome(ChannelListActivity activity) {
        activity.mWelcomeDialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with this id in the list's row at position. */
    protected static void click(ChannelListActivity activity, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out. The
        // position therefore has to be on screen, or this line throws a NullPointerException.
        activity.getFragment().mRecyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void press(ChannelListActivity activity, int keyCode) {
        activity.getFragment().mRecyclerView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Runs the app once on the Robolectric host so a person can look at the result; it asserts
 * nothing. Host.prepare starts the backend replacement, and the list activity is then built and
 * set up. The main looper is run until the adapter exists and then until the list has a row. After
 * that the title and each visible row's number and title are printed, and the decor view is drawn
 * into a PNG. The finally block stops the backend whatever step fails.
 */
package tv.draviren.ulangotv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import mediaportal.BackendServer;
import tv.draviren.ulangotv.channellist.ChannelListActivity;

/**
 * Starts the app on the Robolectric host against the backend replacement, prints the title and
 * the rows of the root list, and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        BackendServer backend = Host.prepare();
        try (ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup()) {
            ChannelListActivity activity = controller.get();
            // The adapter is set by the start's background work, so the looper has to run until it
            // exists. Reading the fragment's list before that point could find no rows.
            Host.idleUntil(() -> activity.mAdapter != null);
            RecyclerView list = activity.getFragment().mRecyclerView;
            Host.idleUntil(() -> list.getChildCount() > 0);
            System.out.println("Title: " + activity.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView number = list.getChildAt(i).findViewById(R.id.item_number);
                TextView title = list.getChildAt(i).findViewById(R.id.item_title);
                System.out.println("  " + number.getText() + "  " + title.getText());
            }
            View decor = activity.getWindow().getDecorView();
            // NATIVE graphics mode is what lets draw fill the bitmap with real pixels. The bitmap
            // takes the decor's laid-out size, and createBitmap throws if the width or height is
            // zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream needs the target
            // directory to exist already.
            File out = new File("target", "start.png");
            try (FileOutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }
}

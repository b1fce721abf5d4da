package tv.draviren.ulangotv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import mediaportal.BackendServer;

/**
 * The host's part for the start example and the tests: the backend replacement behind the JVM's
 * proxy setting, the package signature a device has, and waiting for the app's background work.
 */
public final class Host {
    private Host() {
    }

    /**
     * Starts the backend replacement and gives the package the signature that Robolectric leaves out.
     */
    public static BackendServer prepare() {
        BackendServer backend = BackendServer.start();
        // Points the JVM's proxy setting at the replacement, so the app's requests reach it.
        backend.useAsProxy();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg);
        // Robolectric's package info has no signatures; this gives it one, so code that reads the
        // package signature finds an entry.
        info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        return backend;
    }

    /**
     * Runs the main looper until done holds, for at most ten seconds.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main-looper tasks that are due before the check, so results that background
            // work posted back are applied first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // The condition is checked before the deadline, so a condition met in the last round
            // still passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            try {
                // Gives background threads time to post results; 20 ms rounds fit many times into
                // the 10 s limit.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

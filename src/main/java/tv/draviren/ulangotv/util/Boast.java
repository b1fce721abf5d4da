package tv.draviren.ulangotv.util;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that cancels the one shown before it, so quick messages don't queue up.
 */
public class Boast {
    private static Boast sShown;
    private final Toast mToast;

    private Boast(Toast toast) {
        mToast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public static Boast makeText(Context context, int resId, int duration) {
        return new Boast(Toast.makeText(context, resId, duration));
    }

    public void show() {
        // Only the last shown Boast is held, and cancelling it stops it whether or not it is still
        // on screen.
        if (sShown != null)
            sShown.mToast.cancel();
        sShown = this;
        mToast.show();
    }
}

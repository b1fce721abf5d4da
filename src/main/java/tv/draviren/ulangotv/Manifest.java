/*
 * Holds the app's own permission name string as a compile-time constant.
 */
package tv.draviren.ulangotv;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tv.draviren.ulangotv.permission.C2D_MESSAGE";
    }
}

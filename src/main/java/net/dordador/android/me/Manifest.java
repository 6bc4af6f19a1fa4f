/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package net.dordador.android.me;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "net.dordador.android.me.permission.C2D_MESSAGE";
    }
}

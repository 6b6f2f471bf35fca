/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package danny.key;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="danny.key.permission.C2D_MESSAGE";
    }
}

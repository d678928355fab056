/*
 * Holds the custom permission string under the app's package namespace.
 */
package in.norvalix.umid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "in.norvalix.umid.permission.C2D_MESSAGE";
    }
}

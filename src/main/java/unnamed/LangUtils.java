/*
 * Compares objects so that two nulls match and null never matches a non-null value.
 */
package unnamed;

public final class LangUtils {
    /** Null-safe equality. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

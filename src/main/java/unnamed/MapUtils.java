/*
 * Sizes a HashMap: for n = 3, 3 / 0.75 gives 4, and adding 1 gives 5.
 */
package unnamed;

public final class MapUtils {
    /** A HashMap capacity that holds n entries at the default load factor (0.75) without growing. */
    public static int capacityFor(int n) {
        return (int) (n / 0.75f) + 1;
    }
}

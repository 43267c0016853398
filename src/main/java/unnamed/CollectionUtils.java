/*
 * Copies any collection into a fresh ArrayList, so later changes to either side stay apart.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    /** A new list of the items, in the collection's iteration order. */
    public static <T> List<T> toList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }
}

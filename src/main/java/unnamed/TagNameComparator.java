/*
 * Sorts tags in place by name using case-sensitive String order. Unlike the other sorters it has
 * no null check, so the list and every name must be non-null.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class TagNameComparator implements Comparator {
    private static final TagNameComparator INSTANCE = new TagNameComparator();

    public static void sortByName(List<Tag> tags) {
        if (!tags.isEmpty()) {
            Collections.sort(tags, INSTANCE);
        }
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        return ((Tag) obj).getName().compareTo(((Tag) obj1).getName());
    }
}

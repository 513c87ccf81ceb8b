/*
 * Sorts labels in place by ascending position, as folders are sorted; null or empty lists are
 * skipped. For example, positions 2 and 5 give -3, putting position 2 first.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class LabelOrderComparator implements Comparator {
    private static final LabelOrderComparator INSTANCE = new LabelOrderComparator();

    public static void sortByOrder(List<Label> labels) {
        if ((labels != null) && (!labels.isEmpty())) {
            Collections.sort(labels, INSTANCE);
        }
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        return ((Label) obj).getPosition() - ((Label) obj1).getPosition();
    }
}

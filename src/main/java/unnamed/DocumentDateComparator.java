/*
 * Sorts document lists in place through one shared comparator instance; sortByDate leaves null and
 * empty lists alone.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders documents newest first, then by id descending; both must be non-null.
 */
public final class DocumentDateComparator implements Comparator {
    private static final DocumentDateComparator INSTANCE = new DocumentDateComparator();

    public static void sortByDate(List<Document> documents) {
        if ((documents != null) && (!documents.isEmpty())) {
            Collections.sort(documents, INSTANCE);
        }
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        // Comparing the second argument to the first reverses the natural order: if obj has the
        // later date, the result is negative and obj goes first.
        int i = ((Document) obj1).getDate().compareTo(((Document) obj).getDate());
        if (i == 0) {
            return ((Document) obj1).getId().compareTo(((Document) obj).getId());
        } else {
            return i;
        }
    }
}

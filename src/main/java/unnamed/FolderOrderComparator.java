/*
 * Sorts folders in place by ascending position through one shared comparator; null or empty lists
 * are left alone.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FolderOrderComparator implements Comparator {
    private static final FolderOrderComparator INSTANCE = new FolderOrderComparator();

    public static void sortByPosition(List<Folder> folders) {
        if ((folders != null) && (!folders.isEmpty())) {
            Collections.sort(folders, INSTANCE);
        }
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        // Subtracting positions gives ascending order: positions 3 and 1 yield 2, so the folder at
        // position 1 sorts first.
        return ((Folder) obj).getPosition() - ((Folder) obj1).getPosition();
    }
}

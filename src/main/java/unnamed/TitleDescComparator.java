package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders titles by date descending, so the newest comes first; dates must be non-null.
 */
public final class TitleDescComparator implements Comparator {
    private static final TitleDescComparator INSTANCE = new TitleDescComparator();

    public static void sortByDateDesc(List<Title> titles) {
        if ((titles != null) && (!titles.isEmpty())) {
            Collections.sort(titles, INSTANCE);
        }
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        return ((Title) obj1).getDate().compareTo(((Title) obj).getDate());
    }
}

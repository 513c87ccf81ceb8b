/*
 * Sorts passwords in place by purpose, lowercasing both sides so that case is ignored; null or
 * empty lists are skipped, and every purpose must be non-null or the compare throws.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MemberNameComparator implements Comparator {
    private static final MemberNameComparator INSTANCE = new MemberNameComparator();

    public static void sortByNameIgnoreCase(List<Password> passwords) {
        if ((passwords != null) && (!passwords.isEmpty())) {
            Collections.sort(passwords, INSTANCE);
        }
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        return ((Password) obj).getPurpose().toLowerCase().compareTo(((Password) obj1).getPurpose().toLowerCase());
    }
}

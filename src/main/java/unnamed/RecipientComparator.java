/*
 * Orders recipients by rejection, must-accept flag and name. sortDescending sorts with compare and
 * then reverses the list in place, so the final order is the opposite of the one compare alone
 * defines.
 */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class RecipientComparator implements Comparator {
    private static final RecipientComparator INSTANCE = new RecipientComparator();

    /**
     * compare ranks rejected before not rejected, then must-accept before the rest, then names
     * ascending; after the reverse, non-rejected come first, must-accept after the others, and
     * names run descending. For example, with A rejected and B plain, compare(A, B) = -1, so the
     * list ends as B, A.
     */
    public static void sortDescending(List<Recipient> recipients) {
        if ((recipients != null) && (!recipients.isEmpty())) {
            Collections.sort(recipients, INSTANCE);
            Collections.reverse(recipients);
        }
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        int i = 0;
        Recipient recipient = (Recipient) obj;
        Recipient recipient1 = (Recipient) obj1;
        // The name is compared only when both flags agree. When either flag differs the
        // rejected, then must-accept, rule decides, and a final descending name compare breaks
        // remaining ties.
        if ((recipient.isRejected() == recipient1.isRejected()) && (recipient.isMustAccept() == recipient1.isMustAccept()))
            i = recipient.getBuName().compareTo(recipient1.getBuName());
        if ((i == 0) && (recipient.isRejected()) && (!recipient1.isRejected()))
            i = -1;
        if ((i == 0) && (recipient1.isRejected()) && (!recipient.isRejected()))
            i = 1;
        if ((i == 0) && (recipient.isMustAccept()) && (!recipient1.isMustAccept()))
            i = -1;
        if ((i == 0) && (recipient1.isMustAccept()) && (!recipient.isMustAccept()))
            i = 1;
        if (i == 0)
            return recipient1.getBuName().compareTo(recipient.getBuName());
        else
            return i;
    }
}

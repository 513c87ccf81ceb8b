/*
 * A mutable recipient record holding an alias key, a business-unit name and town, and two flags.
 * Identity is based only on the key, the name and the town. The two flags stay outside equals and
 * hashCode.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class Recipient {
    private AttributeKey safeIdAliasKey;
    private String buName;
    private String buTown;
    private boolean mustAccept;
    private boolean rejected;

    public final AttributeKey getSafeIdAliasKey() {
        return safeIdAliasKey;
    }

    public final void setSafeIdAliasKey(AttributeKey safeIdAliasKey) {
        this.safeIdAliasKey = safeIdAliasKey;
    }

    public final String getBuName() {
        return buName;
    }

    public final void setBuName(String buName) {
        this.buName = buName;
    }

    public final String getBuTown() {
        return buTown;
    }

    public final void setBuTown(String buTown) {
        this.buTown = buTown;
    }

    public final boolean isMustAccept() {
        return mustAccept;
    }

    public final void setMustAccept(boolean mustAccept) {
        this.mustAccept = mustAccept;
    }

    public final void setRejected(final boolean rejected) {
        this.rejected = rejected;
    }

    public final boolean isRejected() {
        return rejected;
    }

    /**
     * Two recipients that differ only in mustAccept or rejected are equal. Each of the three
     * fields is compared null-safely, so null matches only null.
     */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Recipient recipient = (Recipient) o;
        if (safeIdAliasKey != null ? !safeIdAliasKey.equals(recipient.safeIdAliasKey) : recipient.safeIdAliasKey != null) {
            return false;
        }
        if (buName != null ? !buName.equals(recipient.buName) : recipient.buName != null) {
            return false;
        }
        return !(buTown != null ? !buTown.equals(recipient.buTown) : recipient.buTown != null);
    }

    /**
     * Uses the same three fields as equals, so the two stay consistent. Toggling the flags never
     * moves a recipient in a hash set. For example, if only buTown is set with hash h, the result
     * goes 0, then 31·0+0=0, then 31·0+h=h.
     */
    @Override
    public final int hashCode() {
        int result = safeIdAliasKey != null ? safeIdAliasKey.hashCode() : 0;
        result = 31 * result + (buName != null ? buName.hashCode() : 0);
        result = 31 * result + (buTown != null ? buTown.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "Recipient{" +
                "recipientsSafeIDAliasKey=" + safeIdAliasKey +
                ", buName='" + buName + '\'' +
                ", buTown='" + buTown + '\'' +
                ", mustAccept=" + mustAccept +
                ", rejected=" + rejected +
                '}';
    }
}

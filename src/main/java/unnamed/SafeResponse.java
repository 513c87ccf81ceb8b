/*
 * Carries a safe ID, a doc safe ID key, and the owner's name and town. Equality and hashing use
 * docSafeId alone, compared through AttributeKey's own equals and hashCode, and ignore safeId.
 */
package unnamed;

public final class SafeResponse implements Payload {

	@JsonField(name = "safeID")
	private String safeId;
	/**
	 * The JSON key here is spelled docsafeID with a lower-case s, unlike docSafeID in Safe.
	 */
	@JsonField(name = "docsafeID")
	private AttributeKey docSafeId;
	@JsonField(name = "safeOwnerName")
	private String safeOwnerName;
	@JsonField(name = "safeOwnerTown")
	private String safeOwnerTown;

	public AttributeKey getDocSafeId() {
		return docSafeId;
	}

	public String getSafeOwnerName() {
		return safeOwnerName;
	}

	public String getSafeOwnerTown() {
		return safeOwnerTown;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || SafeResponse.class != o.getClass()) return false;

		SafeResponse that = (SafeResponse) o;

		return docSafeId != null ? docSafeId.equals(that.docSafeId) : that.docSafeId == null;

	}

	@Override
	public int hashCode() {
		return docSafeId != null ? docSafeId.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "SafeResponse{" +
				"docsafeId=" + docSafeId +
				", safeOwnerName='" + safeOwnerName + '\'' +
				", safeOwnerTown='" + safeOwnerTown + '\'' +
				", safeID='" + safeId + '\'' +
				'}';
	}
}

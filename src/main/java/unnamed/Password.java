/*
 * Describes one stored password entry: its purpose, associated identity, URL, note, owner flag and
 * key chain. Identity rests on identifier alone, so two entries with the same identifier but
 * different notes are equal. setPurpose is the only mutator and does not affect equality or
 * hashing.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class Password implements Payload {

	@JsonField(name = "id")
	private String identifier;
	@JsonField(name = "purpose")
	private String purpose;
	@JsonField(name = "associatedIdentity")
	private String associatedIdentity;
	@JsonField(name = "identitificationURL")
	private String identificationUrl;
	@JsonField(name = "note")
	private String note;
	@JsonField(name = "ownedByActor")
	private boolean ownedByActor;
	@JsonField(name = "keyChainId")
	private String keyChainId;

	public String getIdentifier() {
		return identifier;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getPurpose() {
		return purpose;
	}

	public String getAssociatedIdentity() {
		return associatedIdentity;
	}

	public String getIdentificationUrl() {
		return identificationUrl;
	}

	public String getNote() {
		return note;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Password password = (Password) o;
		// identifier is dereferenced here and in hashCode, so both methods need it to be non-null.
		return identifier.equals(password.identifier);
	}

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}

	@Override
	public String toString() {
		return "Password{" +
				"id='" + identifier + '\'' +
				", purpose='" + purpose + '\'' +
				", associatedIdentity='" + associatedIdentity + '\'' +
				", identitificationURL='" + identificationUrl + '\'' +
				", note='" + note + '\'' +
				", ownedByActor=" + ownedByActor +
				", keyChainId='" + keyChainId + '\'' +
				'}';
	}
}

/*
 * Holds one safe's settings both as a JSON payload and as a row of the ORMLite Safe table, keyed
 * by safeId. Each field carries a JSON key and a column name, and the two can differ, as buName
 * does with the column buname. Equality and hashing use safeId only, matching the table's primary
 * key. setAuthenticationMode is the sole mutator.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Safe")
@SuppressWarnings("WeakerAccess")
public final class Safe implements Payload {


	@DatabaseField(id = true, columnName = "safeID")
	@JsonField(name = "safeID")
	private String safeId;
	@DatabaseField(columnName = "roleAssignmentCryptoMode")
	@JsonField(name = "roleAssignmentCryptoMode")
	private String roleAssignmentCryptoMode;
	@DatabaseField(columnName = "homeBU")
	@JsonField(name = "homeBU")
	private boolean homeBu;
	/**
	 * The column name is lower-case buname while the JSON key is buName, so changing one does not
	 * change the other.
	 */
	@DatabaseField(columnName = "buname")
	@JsonField(name = "buName")
	private String buName;
	@DatabaseField(columnName = "mobilePhoneNr")
	@JsonField(name = "mobilePhoneNr")
	private String mobilePhoneNumber;
	/**
	 * Foreign field: ORMLite stores only the AttributeKey's id in this column. On a query it fills
	 * in just that id unless the key object is refreshed.
	 */
	@DatabaseField(columnName = "docSafeID", foreign = true)
	@JsonField(name = "docSafeID")
	private AttributeKey docSafeId;
	@DatabaseField(columnName = "authenticationMode")
	@JsonField(name = "authenticationMode")
	private String authenticationMode;
	@DatabaseField(columnName = "buid")
	@JsonField(name = "buid")
	private String buId;
	@DatabaseField(columnName = "safeCryptoMode")
	@JsonField(name = "safeCryptoMode")
	private String safeCryptoMode;

	public String getRoleAssignmentCryptoMode() {
		return roleAssignmentCryptoMode;
	}

	/**
	 * Changes only this in-memory object. A stored row keeps the old mode until the object is
	 * written again.
	 */
	public void setAuthenticationMode(String authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	public boolean isHomeBu() {
		return homeBu;
	}

	public String getBuName() {
		return buName;
	}

	public AttributeKey getDocSafeId() {
		return docSafeId;
	}

	public String getAuthenticationMode() {
		return authenticationMode;
	}

	public String getBuId() {
		return buId;
	}

	public String getSafeId() {
		return safeId;
	}

	public String getSafeCryptoMode() {
		return safeCryptoMode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || Safe.class != o.getClass()) return false;

		Safe safe = (Safe) o;

		return safeId != null ? safeId.equals(safe.safeId) : safe.safeId == null;

	}

	@Override
	public int hashCode() {
		return safeId != null ? safeId.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "Safe{" +
				"roleAssignmentCryptoMode='" + roleAssignmentCryptoMode + '\'' +
				", homeBU='" + homeBu + '\'' +
				", buname='" + buName + '\'' +
				", mobilePhoneNr='" + mobilePhoneNumber + '\'' +
				", docSafeID=" + docSafeId +
				", authenticationMode='" + authenticationMode + '\'' +
				", buid='" + buId + '\'' +
				", safeID='" + safeId + '\'' +
				", safeCryptoMode='" + safeCryptoMode + '\'' +
				'}';
	}
}

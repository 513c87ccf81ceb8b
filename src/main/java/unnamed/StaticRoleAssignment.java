/*
 * Links a user ID, an assigning BU ID and a role type. All three fields decide equality and
 * hashing, and for each one two nulls count as equal.
 */
package unnamed;

public final class StaticRoleAssignment implements Payload {

	@JsonField(name = "userID")
	private String userId;
	@JsonField(name = "assigningBUID")
	private String assigningBuId;
	@JsonField(name = "roleType")
	private String roleType;

	public String getRoleType() {
		return roleType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		StaticRoleAssignment that = (StaticRoleAssignment) o;

		// A userId mismatch ends the comparison early, and later fields are checked only if the
		// earlier ones match.
		if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
		if (assigningBuId != null ? !assigningBuId.equals(that.assigningBuId) : that.assigningBuId != null)
			return false;
		return roleType != null ? roleType.equals(that.roleType) : that.roleType == null;

	}

	@Override
	public int hashCode() {
		// Folds the same three fields with a factor of 31, with 0 standing for null. With all
		// three null the hash is 0, which agrees with two empty instances being equal.
		int result = userId != null ? userId.hashCode() : 0;
		result = 31 * result + (assigningBuId != null ? assigningBuId.hashCode() : 0);
		result = 31 * result + (roleType != null ? roleType.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "StaticRoleAssignement{" +
				"userID='" + userId + '\'' +
				", assigningBUID='" + assigningBuId + '\'' +
				", roleType='" + roleType + '\'' +
				'}';
	}
}

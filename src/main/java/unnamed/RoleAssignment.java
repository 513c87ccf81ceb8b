/*
 * Holds one role assignment with role, user, comment text and two flags. Equality and hashing use
 * roleId alone, so assignments with the same roleId but different users or flags are equal, and a
 * HashSet keeps only one of them.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class RoleAssignment implements Payload {

	@JsonField(name = "roleID")
	private String roleId;
	@JsonField(name = "roleType")
	private String roleType;
	@JsonField(name = "userID")
	private String userId;
	@JsonField(name = "commentText")
	private String commentText;
	/**
	 * Primitive boolean, so it reads false rather than null when it was never set.
	 */
	@JsonField(name = "hasNewDocsForwardedByEmail")
	private boolean newDocsForwardedByEmail;
	@JsonField(name = "hasExtraAuthorization")
	private boolean extraAuthorization;

	public String getRoleId() {
		return roleId;
	}

	public boolean isExtraAuthorization() {
		return extraAuthorization;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || RoleAssignment.class != o.getClass()) return false;

		RoleAssignment that = (RoleAssignment) o;

		// Two assignments with a null roleId are equal, and both hash to 0.
		return roleId != null ? roleId.equals(that.roleId) : that.roleId == null;

	}

	@Override
	public int hashCode() {
		return roleId != null ? roleId.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "RoleAssignment{" +
				"roleID='" + roleId + '\'' +
				", roleType='" + roleType + '\'' +
				", userID='" + userId + '\'' +
				", commentText='" + commentText + '\'' +
				", hasNewDocsForwardedByEmail=" + newDocsForwardedByEmail +
				", hasExtraAuthorization=" + extraAuthorization +
				'}';
	}
}

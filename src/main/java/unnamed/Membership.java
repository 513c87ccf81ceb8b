package unnamed;

import java.util.ArrayList;

/**
 * A user authorized on the safe, with the rights granted to it.
 */
@SuppressWarnings("WeakerAccess")
public final class Membership implements Payload {

	@JsonField(name = "userID")
	private String userId;
	@JsonField(name = "rights")
	private ArrayList<RoleAssignment> rights;

	public String getUserId() {
		return userId;
	}

	/**
	 * Null when the key is missing; no empty list is substituted here.
	 */
	public ArrayList<RoleAssignment> getRights() {
		return rights;
	}

	@Override
	public String toString() {
		return "Membership{" +
				"userID='" + userId + '\'' +
				", rights=" + rights +
				'}';
	}
}

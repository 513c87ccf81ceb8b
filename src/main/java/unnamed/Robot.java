/*
 * Holds a robot's token, doc safe ID and user ID. Equality and hashing use robotUserId only, so
 * two Robots with different tokens but the same user ID are equal, and two Robots with null user
 * IDs are equal too.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class Robot implements Payload {

	@JsonField(name = "robotToken")
	private String robotToken;
	@JsonField(name = "robotDocSafeID")
	private String robotDocSafeId;
	@JsonField(name = "robotUserId")
	private String robotUserId;

	public String getRobotToken() {
		return robotToken;
	}

	public String getRobotDocSafeId() {
		return robotDocSafeId;
	}

	public String getRobotUserId() {
		return robotUserId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing against Robot.class matches getClass() here, because the class is final and
		// can have no subclass.
		if (o == null || Robot.class != o.getClass()) return false;

		Robot robot = (Robot) o;

		return robotUserId != null ? robotUserId.equals(robot.robotUserId) : robot.robotUserId == null;

	}

	@Override
	public int hashCode() {
		return robotUserId != null ? robotUserId.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "Robot{" +
				"robotToken='" + robotToken + '\'' +
				", robotDocSafeID='" + robotDocSafeId + '\'' +
				", robotUserId='" + robotUserId + '\'' +
				'}';
	}
}

/*
 * Stores a robot session as an ORMLite row keyed by safeIdAlias and exposes it through
 * SessionHolder. The session token is robotToken, it is sent under a fixed cookie name, and the
 * session always reports itself as bound.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dorvovex.docsafe.services.network.entities.SessionHolder;

@DatabaseTable(tableName = "RobotConnection")
public final class RobotConnection implements SessionHolder {

	@DatabaseField(id = true, columnName = "safeIdAlias")
	private String safeIdAlias;
	@DatabaseField(columnName = "robotUserId")
	private String robotUserId;
	@DatabaseField(columnName = "robotToken")
	private String robotToken;

	/**
	 * getSessionToken, setSessionToken and setRobotToken all read or write the same field, so
	 * either setter replaces a token set by the other.
	 */
	@Override
	public String getSessionToken() {
		return robotToken;
	}

	@Override
	public void setSessionToken(String sessionToken) {
		this.robotToken = sessionToken;
	}

	@Override
	public String getCookieName() {
		return "X-ds-robot-token";
	}

	public void setSafeIdAlias(String safeIdAlias) {
		this.safeIdAlias = safeIdAlias;
	}

	public void setRobotUserId(String robotUserId) {
		this.robotUserId = robotUserId;
	}

	@Override
	public boolean isSessionBound() {
		return true;
	}

	public String getSafeIdAlias() {
		return safeIdAlias;
	}

	public void setRobotToken(String robotToken) {
		this.robotToken = robotToken;
	}

	public String getRobotUserId() {
		return robotUserId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RobotConnection that = (RobotConnection) o;

		// Compares only the primary-key column, so two instances for the same stored row are equal
		// whatever their tokens.
		return safeIdAlias != null ? safeIdAlias.equals(that.safeIdAlias) : that.safeIdAlias == null;

	}

	@Override
	public int hashCode() {
		return safeIdAlias != null ? safeIdAlias.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "RobotConnection{" +
				"safeIdAlias='" + safeIdAlias + '\'' +
				", robotUserId='" + robotUserId + '}';
	}
}

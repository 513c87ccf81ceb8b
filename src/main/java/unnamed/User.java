/*
 * Holds a user's profile both as a JSON payload and as a row of the ORMLite User table keyed by
 * identifier. identifier and userId are separate fields, and equality and hashing use identifier
 * only. As a result, setUserId never changes how a User compares or where it sits in a hash-based
 * collection. acceptAgb and setUserId are the only mutators.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "User")
public final class User implements Payload {

	/**
	 * Primary key of the User table and the only field used for equality.
	 */
	@DatabaseField(id = true, columnName = "identifier")
	@JsonField(name = "identifier")
	private String identifier;
	@DatabaseField(columnName = "userId")
	@JsonField(name = "userId")
	private String userId;
	@DatabaseField(columnName = "name")
	@JsonField(name = "name")
	private String name;
	@DatabaseField(columnName = "homeBUID")
	@JsonField(name = "homeBUID")
	private String homeBuId;
	@DatabaseField(columnName = "lastName")
	@JsonField(name = "lastName")
	private String lastName;
	@DatabaseField(columnName = "middleName")
	@JsonField(name = "middleName")
	private String middleName;
	@DatabaseField(columnName = "firstName")
	@JsonField(name = "firstName")
	private String firstName;
	@DatabaseField(columnName = "title")
	@JsonField(name = "title")
	private String title;
	@DatabaseField(columnName = "dateOfBirth")
	@JsonField(name = "dateOfBirth")
	private String dateOfBirth;
	@DatabaseField(columnName = "mobile")
	@JsonField(name = "mobile")
	private String mobile;
	@DatabaseField(columnName = "gender")
	@JsonField(name = "gender")
	private String gender;
	@DatabaseField(columnName = "email")
	@JsonField(name = "email")
	private String email;
	/**
	 * The column is named agbAreAccepted although the field is agbAccepted, so renaming the field
	 * leaves the stored column name unchanged.
	 */
	@DatabaseField(columnName = "agbAreAccepted")
	@JsonField(name = "agbAreAccepted")
	private boolean agbAccepted;
	@DatabaseField(columnName = "forcePasswordChange")
	@JsonField(name = "forcePasswordChange")
	private boolean forcePasswordChange;
	@DatabaseField(columnName = "activationCode")
	@JsonField(name = "activationCode")
	private String activationCode;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getMobile() {
		return mobile;
	}

	public boolean isAgbAccepted() {
		return agbAccepted;
	}

	/**
	 * Only ever sets the flag to true. It changes this in-memory object, not the stored row.
	 */
	public void acceptAgb() {
		agbAccepted = true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing against User.class matches getClass() here, because the class is final.
		if (o == null || User.class != o.getClass()) return false;

		User user = (User) o;

		// Two Users with a null identifier are equal, and both hash to 0.
		return identifier != null ? identifier.equals(user.identifier) : user.identifier == null;

	}

	@Override
	public int hashCode() {
		return identifier != null ? identifier.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "User{" +
				"userId='" + userId + '\'' +
				", identifier='" + identifier + '\'' +
				", name='" + name + '\'' +
				", homeBUID='" + homeBuId + '\'' +
				", lastName='" + lastName + '\'' +
				", middleName='" + middleName + '\'' +
				", firstName='" + firstName + '\'' +
				", title='" + title + '\'' +
				", dateOfBirth='" + dateOfBirth + '\'' +
				", mobile=" + mobile +
				", gender='" + gender + '\'' +
				", email='" + email + '\'' +
				", agbAreAccepted=" + agbAccepted +
				", forcePasswordChange=" + forcePasswordChange +
				", activationCode='" + activationCode + '\'' +
				'}';
	}
}

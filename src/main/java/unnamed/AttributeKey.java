package unnamed;

import com.j256.ormlite.field.DatabaseField;

/**
 * A safe-id alias with the scope it belongs to. Safe stores it as a foreign reference, so only
 * the value survives in the Safe row.
 */
@SuppressWarnings("WeakerAccess")
public final class AttributeKey implements Payload {

	/**
	 * The value alone is the row key. Two keys with the same value but different attributes share
	 * one row, although equals tells them apart.
	 */
	@DatabaseField(id = true, columnName = "value")
	@JsonField(name = "value")
	private String value;
	@DatabaseField(columnName = "attribute")
	@JsonField(name = "attribute")
	private String attribute;

	public String getValue() {
		return value;
	}

	public String getAttribute() {
		return attribute;
	}

	/**
	 * Identity is value and scope together; both may be null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AttributeKey that = (AttributeKey) o;

		if (value != null ? !value.equals(that.value) : that.value != null) return false;
		return attribute != null ? attribute.equals(that.attribute) : that.attribute == null;
	}

	/**
	 * Uses the same fields as equals, with 31 as the multiplier. A null field counts as 0, so a
	 * key with both fields null hashes to 0.
	 */
	@Override
	public int hashCode() {
		int result = value != null ? value.hashCode() : 0;
		result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "AttributeKey{" +
				"value='" + value + '\'' +
				", attribute='" + attribute + '\'' +
				'}';
	}
}

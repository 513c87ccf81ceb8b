/*
 * Wraps a single string. Two instances are equal when their values are equal or both null, and
 * hashCode returns 0 for null.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class StringValue implements Payload {

	@JsonField(name = "value")
	private String value;

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		StringValue that = (StringValue) o;

		return value != null ? value.equals(that.value) : that.value == null;

	}

	@Override
	public int hashCode() {
		return value != null ? value.hashCode() : 0;
	}
}

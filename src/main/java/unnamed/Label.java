/*
 * Holds one label of the safe, decoded from JSON and stored as a row of the Label table. position
 * has no JSON key, so it is set only through setPosition. Name and color can be changed in place,
 * while favorite and hidden are read-only. Equality and hashing use the id.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A label of the safe; its id is also the role id documents carry. Identity is the id alone.
 */
@DatabaseTable(tableName = "Label")
@SuppressWarnings("WeakerAccess")
public final class Label implements Payload {

	@DatabaseField(id = true, columnName = "id")
	@JsonField(name = "id")
	private String id;
	@DatabaseField(columnName = "name")
	@JsonField(name = "name")
	private String name;
	/**
	 * The LabelColor ordinal; null when the key is missing.
	 */
	@DatabaseField(columnName = "colorCode")
	@JsonField(name = "colorCode")
	private Integer color;
	/**
	 * A missing favorite or hidden key decodes as false.
	 */
	@DatabaseField(columnName = "favorite")
	@JsonField(name = "favorite")
	private boolean favorite;
	@DatabaseField(columnName = "hidden")
	@JsonField(name = "hidden")
	private boolean hidden;
	/**
	 * Set by the client from the server's order.
	 */
	@DatabaseField(columnName = "position")
	private int position;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * May return null, so unboxing it straight into an int throws NullPointerException.
	 */
	public Integer getColor() {
		return color;
	}

	public void setColor(Integer color) {
		this.color = color;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Stays 0 after decoding until setPosition is called.
	 */
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Label label = (Label) o;

		// Two labels with null ids compare equal, and hashCode gives 0 for both.
		return id != null ? id.equals(label.id) : label.id == null;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "Label{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", colorCode=" + color +
				", favorite=" + favorite +
				", hidden=" + hidden +
				", position=" + position +
				'}';
	}
}

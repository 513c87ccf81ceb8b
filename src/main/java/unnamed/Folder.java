package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A folder of the safe; its id is also the role id documents carry. Identity is the id alone.
 */
@DatabaseTable(tableName = "Folder")
@SuppressWarnings("WeakerAccess")
public final class Folder implements Payload {

	/**
	 * This is the row key and the only input of equals and hashCode.
	 */
	@DatabaseField(id = true, columnName = "id")
	@JsonField(name = "id")
	private String id;
	@DatabaseField(columnName = "name")
	@JsonField(name = "name")
	private String name;
	/**
	 * Set by the client from the server's order.
	 */
	@DatabaseField(columnName = "position")
	private int position;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * No JSON key maps to position, so decoding leaves it at 0 until this setter runs.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Folder folder = (Folder) o;

		// Name and position are ignored, so a renamed folder still equals its old copy.
		return id != null ? id.equals(folder.id) : folder.id == null;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "Folder{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", position=" + position +
				'}';
	}
}

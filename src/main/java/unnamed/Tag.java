package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A group inside a folder; its id is the group id documents carry. Identity is the id alone.
 */
@DatabaseTable(tableName = "Tag")
@SuppressWarnings("WeakerAccess")
public final class Tag implements Payload {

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
	 * Id of the folder the group belongs to.
	 */
	@DatabaseField(columnName = "folderId")
	@JsonField(name = "group")
	private String folderId;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Decoded from the JSON key group, not from folderId.
	 */
	public String getFolderId() {
		return folderId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Tag tag = (Tag) o;

		return id != null ? id.equals(tag.id) : tag.id == null;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		// Labels folderId as group, the JSON key.
		return "Tag{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", group='" + folderId + '\'' +
				'}';
	}
}

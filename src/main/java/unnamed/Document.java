/*
 * Holds the metadata of one safe document, decodable by JsonDecoder from the keys named in its
 * JsonField annotations and stored by ORMLite under DatabaseField columns that carry the same
 * names. Most fields are read-only through getters. Title, sender, annotation, the two dates, role
 * ids and group id have setters, and the three mark methods flip local flags in place. Equality
 * and hashing look only at the id, so a Document stays findable in hash sets and maps while its
 * other fields change.
 */
package unnamed;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A document of the safe, both a JSON payload and an ORMLite row of the offline data. Identity is
 * the id alone, so a copy with another revision still equals its older one.
 */
@DatabaseTable(tableName = "Document")
@SuppressWarnings("WeakerAccess")
public final class Document implements Payload {

	/**
	 * Primary key of the Document table, so a later revision of the same docId maps to the same
	 * row key rather than a new one.
	 */
	@DatabaseField(id = true, columnName = "docId")
	@JsonField(name = "docId")
	private String id;
	@DatabaseField(columnName = "title")
	@JsonField(name = "title")
	private String title;
	@DatabaseField(columnName = "senderName")
	@JsonField(name = "senderName")
	private String sender;
	@DatabaseField(columnName = "annotation")
	@JsonField(name = "annotation")
	private String annotation;
	@DatabaseField(columnName = "effectiveDate")
	@JsonField(name = "effectiveDate")
	private String effectiveDate;
	@DatabaseField(columnName = "expiryDate")
	@JsonField(name = "expiryDate")
	private String expiryDate;
	/**
	 * An ISO-like timestamp, so sorting the strings sorts by time.
	 */
	@DatabaseField(columnName = "creationDate")
	@JsonField(name = "creationDate")
	private String date;
	@DatabaseField(columnName = "mimeType")
	@JsonField(name = "mimeType")
	private String mimeType;
	@DatabaseField(columnName = "fileName")
	@JsonField(name = "fileName")
	private String fileName;
	/**
	 * Boxed, so a missing revision key stays null rather than becoming 0.
	 */
	@DatabaseField(columnName = "revision")
	@JsonField(name = "revision")
	private Integer revision;
	/**
	 * The folder and label ids the document is filed under; null when the key is missing.
	 */
	@DatabaseField(columnName = "accessorRoleIDs", dataType = DataType.SERIALIZABLE)
	@JsonField(name = "accessorRoleIDs")
	private ArrayList<String> roleIds;
	@DatabaseField(columnName = "groupID")
	@JsonField(name = "groupID")
	private String groupId;
	@DatabaseField(columnName = "senderBUID")
	@JsonField(name = "senderBUID")
	private String senderBuId;
	@DatabaseField(columnName = "sendersObjectID")
	@JsonField(name = "sendersObjectID")
	private String sendersObjectId;
	@DatabaseField(columnName = "sendersFlowRef")
	@JsonField(name = "sendersFlowRef")
	private String sendersFlowRef;
	@DatabaseField(columnName = "ownerID")
	@JsonField(name = "ownerID")
	private String ownerId;
	@DatabaseField(columnName = "supersededDocId")
	@JsonField(name = "supersededDocId")
	private String supersededDocumentId;
	@DatabaseField(columnName = "shareId")
	@JsonField(name = "shareId")
	private String shareId;
	/**
	 * Ids of the fax connections (templates) the document is assigned to.
	 */
	@DatabaseField(columnName = "connectionIds", dataType = DataType.SERIALIZABLE)
	@JsonField(name = "connectionIds")
	private ArrayList<String> connectionIds;
	/**
	 * Primitive flags, so a missing JSON key leaves them false, which cannot be told apart from an
	 * explicit false.
	 */
	@DatabaseField(columnName = "opened")
	@JsonField(name = "opened")
	private boolean opened;
	@DatabaseField(columnName = "unread")
	@JsonField(name = "unread")
	private boolean unread;
	@DatabaseField(columnName = "forwardable")
	@JsonField(name = "forwardable")
	private boolean forwardable;
	@DatabaseField(columnName = "availableOffline")
	@JsonField(name = "availableOffline")
	private boolean availableOffline;
	@DatabaseField(columnName = "deleted")
	@JsonField(name = "deleted")
	private boolean deleted;
	@DatabaseField(columnName = "deletedAt")
	@JsonField(name = "deletedAt")
	private String deletedAt;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getDate() {
		return date;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * May return null, and unboxing that into an int throws NullPointerException.
	 */
	public Integer getRevision() {
		return revision;
	}

	/**
	 * The live list, so removing an id changes the document.
	 */
	public ArrayList<String> getRoleIds() {
		return roleIds;
	}

	/**
	 * Copies the caller's list into a new ArrayList, so later changes to that list do not reach
	 * the document; a null argument sets the field back to null.
	 */
	public void setRoleIds(List<String> roleIds) {
		this.roleIds = roleIds != null ? new ArrayList<String>(roleIds) : null;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getSenderBuId() {
		return senderBuId;
	}

	public String getSendersObjectId() {
		return sendersObjectId;
	}

	public String getSendersFlowRef() {
		return sendersFlowRef;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getSupersededDocumentId() {
		return supersededDocumentId;
	}

	public String getShareId() {
		return shareId;
	}

	/**
	 * Returns the stored list itself, like getRoleIds, and null when the key was missing.
	 */
	public ArrayList<String> getConnectionIds() {
		return connectionIds;
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean isUnread() {
		return unread;
	}

	public boolean isForwardable() {
		return forwardable;
	}

	public boolean isAvailableOffline() {
		return availableOffline;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public String getDeletedAt() {
		return deletedAt;
	}

	/**
	 * Local flags only; the server records the read on its own.
	 */
	public void markAsRead() {
		unread = false;
	}

	/**
	 * Sets only opened; unread keeps its value, so a seen document still counts as unread until
	 * markAsRead is called.
	 */
	public void markAsSeen() {
		opened = true;
	}

	/**
	 * Changes only the flag; deletedAt is left as decoded, so a document deleted locally can have
	 * deleted true and deletedAt null.
	 */
	public void markDeleted() {
		deleted = true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Document document = (Document) o;

		// Example: decoded copies of docId "a" with revisions 1 and 2 are equal and hash the same,
		// so adding both to a HashSet keeps only the first. Two documents with null ids are also
		// equal, and hashCode gives 0 for both.
		return id != null ? id.equals(document.id) : document.id == null;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		// Lists only id, title and revision; fields such as sender, annotation and the flags do
		// not appear.
		return "Document{" +
				"docId='" + id + '\'' +
				", title='" + title + '\'' +
				", revision=" + revision +
				'}';
	}
}

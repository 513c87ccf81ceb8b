/*
 * Holds one notification record as plain string and boolean fields and answers what kind of event
 * it is. The type string picks the event kind, and for access-right events uiRoleType splits it
 * further into folder, label or document. Each predicate compares a constant against the field, so
 * a null field yields false rather than throwing. equals and hashCode both use all thirteen
 * fields, which keeps the two consistent.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class Notification implements Payload {

	@JsonField(name = "read")
	private boolean read;
	@JsonField(name = "notificationEntityType")
	private String entityType;
	@JsonField(name = "historyEventCreationTimeStamp")
	private String creationTimeStamp;
	/**
	 * Event kind read by the is... predicates below, matched case-sensitively against exact
	 * constants.
	 */
	@JsonField(name = "notificationType")
	private String type;
	@JsonField(name = "roleName")
	private String roleName;
	@JsonField(name = "roleType")
	private String roleType;
	/**
	 * Second key for access-right events: Folder and Label pick those kinds, and any other value,
	 * null included, counts as a document.
	 */
	@JsonField(name = "uiRoleType")
	private String uiRoleType;
	@JsonField(name = "assignersBUname")
	private String assignersBuName;
	@JsonField(name = "expiryDate")
	private String expiryDate;
	@JsonField(name = "title")
	private String title;
	@JsonField(name = "senderName")
	private String senderName;
	@JsonField(name = "actorName")
	private String actorName;
	@JsonField(name = "docId")
	private String docId;

	/**
	 * Private base test shared by the folder, label and document predicates for granted rights.
	 */
	private boolean isNewAccessRight() {
		return "NewAccessRight".equals(type);
	}

	private boolean isRevokedAccessRight() {
		return "RevokedAccessRight".equals(type);
	}

	public boolean isRead() {
		return read;
	}

	public String getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public String getRoleName() {
		return roleName;
	}

	public String getRoleType() {
		return roleType;
	}

	public String getAssignersBuName() {
		return assignersBuName;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public String getTitle() {
		return title;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getActorName() {
		return actorName;
	}

	public String getDocId() {
		return docId;
	}

	public boolean isNewDocument() {
		return "NewDocument".equals(type);
	}

	public boolean isSupersededDocument() {
		return "SupersededDocument".equals(type);
	}

	public boolean isDocumentExpiry() {
		return "DocumentExpiry".equals(type);
	}

	public boolean isDocumentExpiryReminder() {
		return "DocumentExpiryReminder".equals(type);
	}

	public boolean isNewFolderAccessRight() {
		return isNewAccessRight() && "Folder".equals(uiRoleType);
	}

	public boolean isRevokedFolderAccessRight() {
		return isRevokedAccessRight() && "Folder".equals(uiRoleType);
	}

	public boolean isNewLabelAccessRight() {
		return isNewAccessRight() && "Label".equals(uiRoleType);
	}

	public boolean isRevokedLabelAccessRight() {
		return isRevokedAccessRight() && "Label".equals(uiRoleType);
	}

	/**
	 * Catch-all for granted rights. With type NewAccessRight and uiRoleType null or Document, both
	 * the Label and Folder tests fail, so this returns true while the folder and label forms
	 * return false. The three forms never overlap and together cover every NewAccessRight.
	 */
	public boolean isNewDocumentAccessRight() {
		return isNewAccessRight() && !"Label".equals(uiRoleType) && !"Folder".equals(uiRoleType);
	}

	/**
	 * Mirror of the granted case for RevokedAccessRight, with the same catch-all rule.
	 */
	public boolean isRevokedDocumentAccessRight() {
		return isRevokedAccessRight() && !"Label".equals(uiRoleType) && !"Folder".equals(uiRoleType);
	}

	public boolean isDocumentOpened() {
		return "DocumentOpened".equals(type);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Notification that = (Notification) o;

		// The primitive flag is compared directly. Each string field after it counts two nulls as
		// equal and never matches a null against a value.
		if (read != that.read)
			return false;
		if (entityType != null ? !entityType.equals(that.entityType) : that.entityType != null)
			return false;
		if (creationTimeStamp != null ? !creationTimeStamp.equals(that.creationTimeStamp) : that.creationTimeStamp != null)
			return false;
		if (type != null ? !type.equals(that.type) : that.type != null)
			return false;
		if (roleName != null ? !roleName.equals(that.roleName) : that.roleName != null)
			return false;
		if (roleType != null ? !roleType.equals(that.roleType) : that.roleType != null)
			return false;
		if (uiRoleType != null ? !uiRoleType.equals(that.uiRoleType) : that.uiRoleType != null)
			return false;
		if (assignersBuName != null ? !assignersBuName.equals(that.assignersBuName) : that.assignersBuName != null)
			return false;
		if (expiryDate != null ? !expiryDate.equals(that.expiryDate) : that.expiryDate != null)
			return false;
		if (title != null ? !title.equals(that.title) : that.title != null)
			return false;
		if (senderName != null ? !senderName.equals(that.senderName) : that.senderName != null)
			return false;
		if (actorName != null ? !actorName.equals(that.actorName) : that.actorName != null)
			return false;
		// The last field returns its comparison result directly instead of another early return.
		return docId != null ? docId.equals(that.docId) : that.docId == null;

	}

	@Override
	public int hashCode() {
		// Uses the same thirteen fields in the same order as equals, so equal objects always hash
		// alike. Each step multiplies by 31 and adds the field's hash, with 0 for null. For
		// example, read true with every string null gives 1 times 31 twelve times, and the int
		// overflow simply wraps.
		int result = (read ? 1 : 0);
		result = 31 * result + (entityType != null ? entityType.hashCode() : 0);
		result = 31 * result + (creationTimeStamp != null ? creationTimeStamp.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (roleName != null ? roleName.hashCode() : 0);
		result = 31 * result + (roleType != null ? roleType.hashCode() : 0);
		result = 31 * result + (uiRoleType != null ? uiRoleType.hashCode() : 0);
		result = 31 * result + (assignersBuName != null ? assignersBuName.hashCode() : 0);
		result = 31 * result + (expiryDate != null ? expiryDate.hashCode() : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (senderName != null ? senderName.hashCode() : 0);
		result = 31 * result + (actorName != null ? actorName.hashCode() : 0);
		result = 31 * result + (docId != null ? docId.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Labels are written out by hand, so renaming a field or JSON key does not update them.
		return "Notification{" +
				"read=" + read +
				", notificationEntityType='" + entityType + '\'' +
				", histroyEventCreationTimeStamp='" + creationTimeStamp + '\'' +
				", notificationType='" + type + '\'' +
				", roleName='" + roleName + '\'' +
				", roleType='" + roleType + '\'' +
				", uiRoleType='" + uiRoleType + '\'' +
				", assignersBUname='" + assignersBuName + '\'' +
				", expiryDate='" + expiryDate + '\'' +
				", title='" + title + '\'' +
				", senderName='" + senderName + '\'' +
				'}';
	}
}

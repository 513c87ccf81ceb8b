package unnamed;

import java.util.ArrayList;

/**
 * The data blocks of a safe as requested by getModel. Blocks that were not requested are null;
 * safeList, folders and labels always come.
 */
@SuppressWarnings("WeakerAccess")
public final class ModelResponse implements Payload {

	@JsonField(name = "safeList")
	private SafeList safeList;
	/**
	 * The JSON key groups maps to Tag, as in HomeStructureResponse.
	 */
	@JsonField(name = "groups")
	private ArrayList<Tag> tags;
	@JsonField(name = "folders")
	private ArrayList<Folder> folders;
	@JsonField(name = "documents")
	private ArrayList<Document> documents;
	@JsonField(name = "labels")
	private ArrayList<Label> labels;
	@JsonField(name = "passwords")
	private ArrayList<Password> passwords;
	/**
	 * The JSON key staticRoleAssignments is exposed as permissions.
	 */
	@JsonField(name = "staticRoleAssignments")
	private ArrayList<StaticRoleAssignment> permissions;
	@JsonField(name = "authorizedUsers")
	private ArrayList<Membership> memberships;
	/**
	 * Recipient and sender flows come under separate keys but share the RelationFlow type.
	 */
	@JsonField(name = "relationFlowsAsRecipient")
	private ArrayList<RelationFlow> recipientFlows;
	@JsonField(name = "relationFlowsAsSender")
	private ArrayList<RelationFlow> senderFlows;
	/**
	 * The JSON key faxConnections is decoded into Template objects.
	 */
	@JsonField(name = "faxConnections")
	private ArrayList<Template> templates;
	@JsonField(name = "notificationCount")
	private NotificationCount notificationCount;
	@JsonField(name = "newsCount")
	private NewsCountResponse newsCount;

	/**
	 * Every getter returns the field itself or null; none of them substitutes an empty list.
	 */
	public SafeList getSafeList() {
		return safeList;
	}

	public ArrayList<Tag> getTags() {
		return tags;
	}

	public ArrayList<Folder> getFolders() {
		return folders;
	}

	public ArrayList<Document> getDocuments() {
		return documents;
	}

	public ArrayList<Label> getLabels() {
		return labels;
	}

	public ArrayList<Password> getPasswords() {
		return passwords;
	}

	public ArrayList<StaticRoleAssignment> getPermissions() {
		return permissions;
	}

	public ArrayList<Membership> getMemberships() {
		return memberships;
	}

	/**
	 * The flows in which the safe is the recipient.
	 */
	public ArrayList<RelationFlow> getRecipientFlows() {
		return recipientFlows;
	}

	/**
	 * The flows in which the safe is the sender.
	 */
	public ArrayList<RelationFlow> getSenderFlows() {
		return senderFlows;
	}

	public ArrayList<Template> getTemplates() {
		return templates;
	}

	public NotificationCount getNotificationCount() {
		return notificationCount;
	}

	public NewsCountResponse getNewsCount() {
		return newsCount;
	}

	/**
	 * The safes the user may open.
	 */
	public static final class SafeList implements Payload {

		@JsonField(name = "safes")
		private ArrayList<Safe> safes;

		/**
		 * Null when the key is missing.
		 */
		public ArrayList<Safe> getSafes() {
			return safes;
		}
	}
}

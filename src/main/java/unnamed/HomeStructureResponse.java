package unnamed;

import java.util.ArrayList;

/**
 * What the robot may see of the safe: the offline data. A missing list reads as empty.
 */
@SuppressWarnings("WeakerAccess")
public final class HomeStructureResponse implements Payload {

	@JsonField(name = "documents")
	private ArrayList<Document> documents;
	@JsonField(name = "folders")
	private ArrayList<Folder> folders;
	@JsonField(name = "labels")
	private ArrayList<Label> labels;
	@JsonField(name = "groups")
	private ArrayList<Tag> groups;

	public ArrayList<Document> getDocuments() {
		// A missing list is replaced by an empty one stored in the field. Later calls return the
		// same list, so items added to it are kept.
		if (documents == null) {
			documents = new ArrayList<Document>();
		}
		return documents;
	}

	public ArrayList<Folder> getFolders() {
		if (folders == null) {
			folders = new ArrayList<Folder>();
		}
		return folders;
	}

	public ArrayList<Label> getLabels() {
		if (labels == null) {
			labels = new ArrayList<Label>();
		}
		return labels;
	}

	public ArrayList<Tag> getGroups() {
		if (groups == null) {
			groups = new ArrayList<Tag>();
		}
		return groups;
	}

	/**
	 * True when nothing at all is offered offline.
	 */
	public boolean isEmpty() {
		// Each getter may create its empty list as a side effect. The check stops at the first
		// non-empty list.
		return getDocuments().isEmpty() && getFolders().isEmpty() && getLabels().isEmpty() && getGroups().isEmpty();
	}
}

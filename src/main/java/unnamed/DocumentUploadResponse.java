package unnamed;

/**
 * Answer of an upload: the id of the new document.
 */
@SuppressWarnings("WeakerAccess")
public final class DocumentUploadResponse implements Payload {

	/**
	 * The JSON key is docId, the same key Document uses for its id.
	 */
	@JsonField(name = "docId")
	private String id;

	public String getId() {
		return id;
	}
}

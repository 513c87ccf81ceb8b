package unnamed;

/**
 * A news item. The date is an ISO-like timestamp, so sorting the strings sorts by time.
 */
@SuppressWarnings("WeakerAccess")
public final class Title implements Payload {

	@JsonField(name = "title")
	private String title;
	@JsonField(name = "content")
	private String content;
	@JsonField(name = "date")
	private String date;
	/**
	 * Primitive, so a missing key reads as false, meaning unread.
	 */
	@JsonField(name = "read")
	private boolean read;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public boolean isRead() {
		return read;
	}
}

package unnamed;

/**
 * The unread news count; Integer, the type the model keeps it in.
 */
@SuppressWarnings("WeakerAccess")
public final class NewsCountResponse implements Payload {

	/**
	 * Zero is a real count; only an absent key gives null.
	 */
	@JsonField(name = "unreadCount")
	private Integer unreadCount;

	/**
	 * Boxed, so null when the key was absent.
	 */
	public Integer getUnreadCount() {
		return unreadCount;
	}
}

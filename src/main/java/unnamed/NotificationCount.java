/*
 * Wraps an unread count as a boxed Long, so getUnreadCount may return null, and unboxing that
 * throws.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class NotificationCount implements Payload {

	@JsonField(name = "unreadCount")
	private Long unreadCount;

	public Long getUnreadCount() {
		return unreadCount;
	}

	@Override
	public String toString() {
		return "NotificationCount{" +
				"unreadCount=" + unreadCount +
				'}';
	}
}

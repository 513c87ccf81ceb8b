/*
 * One page of notifications plus previous and next page markers. getNotifications returns the list
 * object itself, not a copy, so a caller that changes the list changes this page.
 */
package unnamed;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public final class NotificationPage implements Payload {

	@JsonField(name = "previousPage")
	private String previousPage;
	@JsonField(name = "nextPage")
	private String nextPage;
	@JsonField(name = "notifications")
	private ArrayList<Notification> notifications;

	public String getNextPage() {
		return nextPage;
	}

	public ArrayList<Notification> getNotifications() {
		return notifications;
	}

	@Override
	public String toString() {
		return "NotificationPage{" +
				"previousPage='" + previousPage + '\'' +
				", nextPage='" + nextPage + '\'' +
				", notifications=" + notifications +
				'}';
	}
}

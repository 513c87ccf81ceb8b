/*
 * Carries one boolean flag, read through hasRecentActivities, telling whether recent activities
 * exist.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class ActivityStatus implements Payload {

	@JsonField(name = "hasRecentActivities")
	private boolean recentActivities;

	public boolean hasRecentActivities() {
		return recentActivities;
	}
}

package unnamed;

/**
 * Answer of an id mapping with the portal that asked for it.
 */
@SuppressWarnings("WeakerAccess")
public final class PortalInfo implements Payload {

	@JsonField(name = "portalName")
	private String portalName;

	/**
	 * Null when the answer has no portalName key.
	 */
	public String getPortalName() {
		return portalName;
	}
}

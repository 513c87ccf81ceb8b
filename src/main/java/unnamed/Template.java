package unnamed;

/**
 * A fax connection of the safe: the provider to order through and the sender's fax number.
 */
@SuppressWarnings("WeakerAccess")
public final class Template implements Payload {

	/**
	 * Only decoded from JSON and without equals, so two decoded copies are never equal.
	 */
	@JsonField(name = "id")
	private String id;
	@JsonField(name = "name")
	private String name;
	@JsonField(name = "faxProviderBUID")
	private String faxProviderBuId;
	@JsonField(name = "senderFaxNumber")
	private String senderFaxNumber;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFaxProviderBuId() {
		return faxProviderBuId;
	}

	public String getSenderFaxNumber() {
		return senderFaxNumber;
	}

	/**
	 * The sender fax number is left out of toString.
	 */
	@Override
	public String toString() {
		return "Template{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", faxProviderBUID='" + faxProviderBuId + '\'' +
				'}';
	}
}

package unnamed;

/**
 * Answer of the login; the token is the user's identifier for later calls.
 */
@SuppressWarnings("WeakerAccess")
public final class AuthenticationTokenResponse implements Payload {

	/**
	 * Stays null when the answer has no authToken key.
	 */
	@JsonField(name = "authToken")
	private String authToken;

	public String getAuthToken() {
		return authToken;
	}
}

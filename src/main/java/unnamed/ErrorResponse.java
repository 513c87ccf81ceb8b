package unnamed;

/**
 * Body of a 4xx answer; both values are copied into the DocsafeError.
 */
@SuppressWarnings("WeakerAccess")
public final class ErrorResponse implements Payload {

	/**
	 * Both fields stay null when the body has other keys or is not an object of this shape.
	 */
	@JsonField(name = "errorCode")
	private String errorCode;
	@JsonField(name = "errorMessage")
	private String errorMessage;

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}

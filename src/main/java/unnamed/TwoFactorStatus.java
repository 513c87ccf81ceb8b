/*
 * Boxed Boolean flag, so the getter may return null, and unboxing that throws.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class TwoFactorStatus implements Payload {

	@JsonField(name = "twoFactorAuthenticationRequired")
	private Boolean twoFactorAuthenticationRequired;

	public Boolean isTwoFactorAuthenticationRequired() {
		return twoFactorAuthenticationRequired;
	}
}

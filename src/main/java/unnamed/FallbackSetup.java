package unnamed;

import android.annotation.TargetApi;

/**
 * Marked as requiring API level 14.
 */
@TargetApi(14)
@SuppressWarnings("unused")
final class FallbackSetup extends BaseSetup {

	public FallbackSetup(Environment2 environment) {
		setup(environment, new Options());
	}

	/**
	 * Same as the one-argument form but passes the retry count into Options.
	 */
	public FallbackSetup(Environment2 environment, int retries) {
		setup(environment, new Options(retries));
	}
}

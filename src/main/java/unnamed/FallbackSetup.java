package unnamed;

import android.annotation.TargetApi;

/**
 * Marked as requiring API level 14.
 */
@TargetApi(14)
@SuppressWarnings("unused")
final class FallbackSetup extends BaseSetup {

	public FallbackSetup(TransitionInterface transitionInterface) {
		setup(transitionInterface, new Options());
	}

	/**
	 * Same as the one-argument form but passes the fading mode into Options.
	 */
	public FallbackSetup(TransitionInterface transitionInterface, int fadingMode) {
		setup(transitionInterface, new Options(fadingMode));
	}
}

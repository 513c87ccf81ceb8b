package unnamed;

import android.annotation.TargetApi;

/**
 * Marked as requiring API level 14.
 */
@TargetApi(14)
@SuppressWarnings("unused")
final class FallbackSetup extends BaseSetup {

	public FallbackSetup(TransitionInterface transitionInterface) {
		setup(transitionInterface, new FadeSceneTransition());
	}

	/**
	 * Same as the one-argument form but passes the fading mode into FadeSceneTransition.
	 */
	public FallbackSetup(TransitionInterface transitionInterface, int fadingMode) {
		setup(transitionInterface, new FadeSceneTransition(fadingMode));
	}
}

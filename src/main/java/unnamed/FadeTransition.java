/*
 * Wraps a platform Fade transition, built with the default or a given fading mode, and passes it
 * with the transition interface to the inherited initialize step.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Fade;

@TargetApi(Build.VERSION_CODES.KITKAT)
final class FadeTransition extends PlatformTransition {

    public FadeTransition(TransitionInterface transitionInterface) {
        Fade transition = new Fade();
        initialize(transitionInterface, transition);
    }

    public FadeTransition(TransitionInterface transitionInterface, int fadingMode) {
        Fade transition = new Fade(fadingMode);
        initialize(transitionInterface, transition);
    }
}

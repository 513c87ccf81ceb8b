// Stand-in: a piece of the API-14 transition backport; nothing in the app calls it; only lets the copied backport compile.
package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.ViewGroup;

abstract class BaseSetup extends TransitionCompat {

	SceneTransition transition;

	final void setup(TransitionInterface transitionInterface, SceneTransition transition) {
		initialize(transitionInterface, transition);
	}

	@Override
	public void initialize(TransitionInterface transitionInterface, Object transition) {
		this.transition = (SceneTransition) transition;
	}

	@Override
	public Animator createAnimator(ViewGroup sceneRoot, TransitionSnapshot startValues, TransitionSnapshot endValues) {
		return null;
	}

	@Override
	public TransitionCompat setDuration() {
		return this;
	}

	@Override
	public TransitionCompat setInterpolator(TimeInterpolator interpolator) {
		return this;
	}

	@Override
	public void captureStartValues(TransitionSnapshot values) {
	}

	@Override
	public void captureEndValues(TransitionSnapshot values) {
	}
}

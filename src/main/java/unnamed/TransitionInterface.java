/*
 * Callbacks a transition answers: capture start and end values per view, then build an Animator
 * from the two snapshots.
 */
package unnamed;

import android.animation.Animator;
import android.view.ViewGroup;

interface TransitionInterface {

  Animator createAnimator(ViewGroup sceneRoot, TransitionSnapshot startValues, TransitionSnapshot endValues);

  void captureEndValues(TransitionSnapshot values);

  void captureStartValues(TransitionSnapshot values);
}

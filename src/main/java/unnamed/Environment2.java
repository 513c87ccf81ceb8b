package unnamed;

import android.animation.Animator;
import android.view.ViewGroup;

/**
 * Callbacks a transition delegates to: fill start and end snapshots, then build the animator from
 * them.
 */
interface Environment2 {

  Animator createAnimator(ViewGroup paramViewGroup, TransitionSnapshot paramTransitionSnapshot1, TransitionSnapshot paramTransitionSnapshot2);

  void captureEndValues(TransitionSnapshot paramTransitionSnapshot);

  void captureStartValues(TransitionSnapshot paramTransitionSnapshot);
}

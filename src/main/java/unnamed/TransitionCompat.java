package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.ViewGroup;

/**
 * One transition behind a TransitionBase, implemented per API level (PlatformTransition over the
 * framework from 19 on).
 */
abstract class TransitionCompat
{
  /**
   * Takes the callbacks this transition delegates to and the transition object, which is typed
   * Object here.
   */
  public abstract void initialize(TransitionInterface transitionInterface, Object transition);

  public abstract Animator createAnimator(ViewGroup sceneRoot, TransitionSnapshot startValues, TransitionSnapshot endValues);

  public abstract TransitionCompat setDuration();

  /**
   * The setters return a TransitionCompat, so calls can be chained.
   */
  public abstract TransitionCompat setInterpolator(TimeInterpolator interpolator);

  public abstract void captureStartValues(TransitionSnapshot values);

  public abstract void captureEndValues(TransitionSnapshot values);
}

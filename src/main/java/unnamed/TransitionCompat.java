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
  public abstract void initialize(Environment2 paramEnvironment2, Object paramObject);

  public abstract Animator createAnimator(ViewGroup paramViewGroup, TransitionSnapshot paramTransitionSnapshot1, TransitionSnapshot paramTransitionSnapshot2);

  public abstract TransitionCompat setDuration();

  public abstract TransitionCompat setInterpolator(TimeInterpolator paramTimeInterpolator);

  public abstract void captureStartValues(TransitionSnapshot paramTransitionSnapshot);

  public abstract void captureEndValues(TransitionSnapshot paramTransitionSnapshot);
}

package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.ViewGroup;

/**
 * Adapts TransitionCompat onto a framework Transition, so it needs API 19. Values cross between
 * the two by copying between TransitionSnapshot and TransitionValues.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class PlatformTransition extends TransitionCompat
{
  Environment2 impl;
  Transition transition;

  /**
   * Null in gives null out, so a missing start or end state stays missing.
   */
  static TransitionSnapshot createSnapshot(TransitionValues paramTransitionValues)
  {
    if (paramTransitionValues == null)
      return null;
    TransitionSnapshot localTransitionSnapshot = new TransitionSnapshot();
    takeSnapshot(paramTransitionValues, localTransitionSnapshot);
    return localTransitionSnapshot;
  }

  /**
   * Copies values in, lets the environment add end values, and copies them back so the framework
   * sees them.
   */
  static void dispatchCaptureEnd(Environment2 paramEnvironment2, TransitionValues paramTransitionValues)
  {
    TransitionSnapshot localTransitionSnapshot = new TransitionSnapshot();
    takeSnapshot(paramTransitionValues, localTransitionSnapshot);
    paramEnvironment2.captureEndValues(localTransitionSnapshot);
    applySnapshot(localTransitionSnapshot, paramTransitionValues);
  }

  static void dispatchCaptureStart(Environment2 paramEnvironment2, TransitionValues paramTransitionValues)
  {
    TransitionSnapshot localTransitionSnapshot = new TransitionSnapshot();
    takeSnapshot(paramTransitionValues, localTransitionSnapshot);
    paramEnvironment2.captureStartValues(localTransitionSnapshot);
    applySnapshot(localTransitionSnapshot, paramTransitionValues);
  }

  /**
   * Copies the view and merges all values. Keys already in the snapshot are overwritten, others
   * kept. A null source leaves the target untouched.
   */
  private static void takeSnapshot(TransitionValues paramTransitionValues, TransitionSnapshot paramTransitionSnapshot)
  {
    if (paramTransitionValues == null)
      return;
    paramTransitionSnapshot.view = paramTransitionValues.view;
    if (paramTransitionValues.values.size() > 0)
      paramTransitionSnapshot.values.putAll(paramTransitionValues.values);
  }

  /**
   * Same merge in the other direction. A null snapshot leaves the values untouched.
   */
  private static void applySnapshot(TransitionSnapshot paramTransitionSnapshot, TransitionValues paramTransitionValues)
  {
    if (paramTransitionSnapshot == null)
      return;
    paramTransitionValues.view = paramTransitionSnapshot.view;
    if (paramTransitionSnapshot.values.size() > 0)
      paramTransitionValues.values.putAll(paramTransitionSnapshot.values);
  }

  @Override
  public final Animator createAnimator(ViewGroup paramViewGroup, TransitionSnapshot paramTransitionSnapshot1, TransitionSnapshot paramTransitionSnapshot2)
  {
    // localTransitionValues2 holds the start state and localTransitionValues1 the end state. A
    // null snapshot stays null.
    TransitionValues localTransitionValues1 = null;
    TransitionValues localTransitionValues2 = null;
    if (paramTransitionSnapshot1 != null)
    {
      localTransitionValues2 = new TransitionValues();
      applySnapshot(paramTransitionSnapshot1, localTransitionValues2);
    }
    if (paramTransitionSnapshot2 != null)
    {
      localTransitionValues1 = new TransitionValues();
      applySnapshot(paramTransitionSnapshot2, localTransitionValues1);
    }
    android.animation.Animator localAnimator = this.transition.createAnimator(paramViewGroup, localTransitionValues2, localTransitionValues1);
    return localAnimator;
  }

  @Override
  public final TransitionCompat setDuration()
  {
    // The duration is always 115 ms.
    this.transition.setDuration(115L);
    return this;
  }

  @Override
  public final TransitionCompat setInterpolator(TimeInterpolator paramTimeInterpolator)
  {
    this.transition.setInterpolator(paramTimeInterpolator);
    return this;
  }

  @Override
  public final void initialize(Environment2 paramEnvironment2, Object paramObject)
  {
    this.impl = paramEnvironment2;
    // With no framework transition given, a CallbackTransition routes framework calls to the
    // environment. Otherwise the object must be a Transition.
    Transition localTransition;
    if (paramObject == null)
      localTransition = new CallbackTransition(paramEnvironment2);
    else
      localTransition = (Transition)paramObject;
    this.transition = localTransition;
  }

  @Override
  public final void captureEndValues(TransitionSnapshot paramTransitionSnapshot)
  {
    // Round trip, so values captured by the framework transition end up back in the snapshot.
    TransitionValues localTransitionValues = new TransitionValues();
    applySnapshot(paramTransitionSnapshot, localTransitionValues);
    this.transition.captureEndValues(localTransitionValues);
    takeSnapshot(localTransitionValues, paramTransitionSnapshot);
  }

  @Override
  public final void captureStartValues(TransitionSnapshot paramTransitionSnapshot)
  {
    TransitionValues localTransitionValues = new TransitionValues();
    applySnapshot(paramTransitionSnapshot, localTransitionValues);
    this.transition.captureStartValues(localTransitionValues);
    takeSnapshot(localTransitionValues, paramTransitionSnapshot);
  }

  @Override
  public String toString()
  {
    return this.transition.toString();
  }

  /**
   * Framework Transition that forwards creation and capture to an Environment2.
   */
  private static final class CallbackTransition extends Transition
  {
    private Environment2 callback;

    public CallbackTransition(Environment2 paramEnvironment2)
    {
      this.callback = paramEnvironment2;
    }

    @Override
    public final Animator createAnimator(ViewGroup paramViewGroup, TransitionValues paramTransitionValues1, TransitionValues paramTransitionValues2)
    {
      Environment2 localEnvironment2 = this.callback;
      TransitionSnapshot localTransitionSnapshot1 = PlatformTransition.createSnapshot(paramTransitionValues1);
      TransitionSnapshot localTransitionSnapshot2 = PlatformTransition.createSnapshot(paramTransitionValues2);
      Animator localAnimator = localEnvironment2.createAnimator(paramViewGroup, localTransitionSnapshot1, localTransitionSnapshot2);
      return localAnimator;
    }

    @Override
    public final void captureStartValues(TransitionValues paramTransitionValues)
    {
      Environment2 localEnvironment2 = this.callback;
      PlatformTransition.dispatchCaptureStart(localEnvironment2, paramTransitionValues);
    }

    @Override
    public final void captureEndValues(TransitionValues paramTransitionValues)
    {
      Environment2 localEnvironment2 = this.callback;
      PlatformTransition.dispatchCaptureEnd(localEnvironment2, paramTransitionValues);
    }
  }
}

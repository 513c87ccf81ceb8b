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
  TransitionInterface impl;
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
   * Copies values in, lets the transition interface add end values, and copies them back so the framework
   * sees them.
   */
  static void dispatchCaptureEnd(TransitionInterface transitionInterface, TransitionValues paramTransitionValues)
  {
    TransitionSnapshot localTransitionSnapshot = new TransitionSnapshot();
    takeSnapshot(paramTransitionValues, localTransitionSnapshot);
    transitionInterface.captureEndValues(localTransitionSnapshot);
    applySnapshot(localTransitionSnapshot, paramTransitionValues);
  }

  static void dispatchCaptureStart(TransitionInterface transitionInterface, TransitionValues paramTransitionValues)
  {
    TransitionSnapshot localTransitionSnapshot = new TransitionSnapshot();
    takeSnapshot(paramTransitionValues, localTransitionSnapshot);
    transitionInterface.captureStartValues(localTransitionSnapshot);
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
  public final Animator createAnimator(ViewGroup sceneRoot, TransitionSnapshot startValues, TransitionSnapshot endValues)
  {
    // A null snapshot stays null.
    TransitionValues endTransitionValues = null;
    TransitionValues startTransitionValues = null;
    if (startValues != null)
    {
      startTransitionValues = new TransitionValues();
      applySnapshot(startValues, startTransitionValues);
    }
    if (endValues != null)
    {
      endTransitionValues = new TransitionValues();
      applySnapshot(endValues, endTransitionValues);
    }
    return this.transition.createAnimator(sceneRoot, startTransitionValues, endTransitionValues);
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
  public final void initialize(TransitionInterface transitionInterface, Object paramObject)
  {
    this.impl = transitionInterface;
    // With no framework transition given, a CallbackTransition routes framework calls to the
    // transition interface. Otherwise the object must be a Transition.
    Transition localTransition;
    if (paramObject == null)
      localTransition = new CallbackTransition(transitionInterface);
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
   * Framework Transition that forwards creation and capture to a TransitionInterface.
   */
  private static final class CallbackTransition extends Transition
  {
    private TransitionInterface callback;

    public CallbackTransition(TransitionInterface callback)
    {
      this.callback = callback;
    }

    @Override
    public final Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues)
    {
      TransitionSnapshot startSnapshot = PlatformTransition.createSnapshot(startValues);
      TransitionSnapshot endSnapshot = PlatformTransition.createSnapshot(endValues);
      return this.callback.createAnimator(sceneRoot, startSnapshot, endSnapshot);
    }

    @Override
    public final void captureStartValues(TransitionValues paramTransitionValues)
    {
      PlatformTransition.dispatchCaptureStart(this.callback, paramTransitionValues);
    }

    @Override
    public final void captureEndValues(TransitionValues paramTransitionValues)
    {
      PlatformTransition.dispatchCaptureEnd(this.callback, paramTransitionValues);
    }
  }
}

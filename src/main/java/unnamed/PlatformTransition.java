/*
 * Adapts an android.transition.Transition to the TransitionCompat API. Values cross between the
 * framework's TransitionValues and TransitionSnapshot by copying the view reference and the values
 * map in each direction. initialize sets the framework transition, wrapping the
 * TransitionInterface in a CallbackTransition when none is given, and must run before any other
 * instance method. Capture and createAnimator calls are converted, forwarded to that transition,
 * and their results copied back.
 */
package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.KITKAT)
class PlatformTransition extends TransitionCompat
{
  TransitionInterface impl;
  Transition transition;

  /**
   * Null stays null; CallbackTransition uses this for its createAnimator arguments.
   */
  static TransitionSnapshot createSnapshot(TransitionValues transitionValues)
  {
    if (transitionValues == null)
      return null;
    TransitionSnapshot snapshot = new TransitionSnapshot();
    takeSnapshot(transitionValues, snapshot);
    return snapshot;
  }

  /**
   * Copies values in, lets the transition interface add end values, and copies them back so the framework
   * sees them.
   */
  static void dispatchCaptureEnd(TransitionInterface transitionInterface, TransitionValues transitionValues)
  {
    TransitionSnapshot snapshot = new TransitionSnapshot();
    takeSnapshot(transitionValues, snapshot);
    transitionInterface.captureEndValues(snapshot);
    applySnapshot(snapshot, transitionValues);
  }

  /**
   * Same round trip as dispatchCaptureEnd, for start values.
   */
  static void dispatchCaptureStart(TransitionInterface transitionInterface, TransitionValues transitionValues)
  {
    TransitionSnapshot snapshot = new TransitionSnapshot();
    takeSnapshot(transitionValues, snapshot);
    transitionInterface.captureStartValues(snapshot);
    applySnapshot(snapshot, transitionValues);
  }

  /**
   * Copies the view and adds all values with putAll, which overwrites equal keys but keeps the
   * snapshot's other entries; a null source leaves the snapshot unchanged.
   */
  private static void takeSnapshot(TransitionValues transitionValues, TransitionSnapshot snapshot)
  {
    if (transitionValues == null)
      return;
    snapshot.view = transitionValues.view;
    if (transitionValues.values.size() > 0)
      snapshot.values.putAll(transitionValues.values);
  }

  /**
   * Mirror of takeSnapshot that writes into the framework values; a null snapshot leaves them
   * unchanged.
   */
  private static void applySnapshot(TransitionSnapshot snapshot, TransitionValues transitionValues)
  {
    if (snapshot == null)
      return;
    transitionValues.view = snapshot.view;
    if (snapshot.values.size() > 0)
      transitionValues.values.putAll(snapshot.values);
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
    // Takes no argument and always sets 115 ms.
    this.transition.setDuration(115L);
    return this;
  }

  @Override
  public final TransitionCompat setInterpolator(TimeInterpolator interpolator)
  {
    this.transition.setInterpolator(interpolator);
    return this;
  }

  @Override
  public final void initialize(TransitionInterface transitionInterface, Object transition)
  {
    this.impl = transitionInterface;
    // With no framework transition given, a CallbackTransition routes framework calls to the
    // transition interface. Otherwise the object must be a Transition.
    Transition platformTransition;
    if (transition == null)
      platformTransition = new CallbackTransition(transitionInterface);
    else
      platformTransition = (Transition)transition;
    this.transition = platformTransition;
  }

  @Override
  public final void captureEndValues(TransitionSnapshot snapshot)
  {
    // The snapshot fills fresh framework values, the framework transition adds its end values, and
    // these are copied back into the same snapshot so the caller sees them.
    TransitionValues transitionValues = new TransitionValues();
    applySnapshot(snapshot, transitionValues);
    this.transition.captureEndValues(transitionValues);
    takeSnapshot(transitionValues, snapshot);
  }

  @Override
  public final void captureStartValues(TransitionSnapshot snapshot)
  {
    // Same round trip, for start values.
    TransitionValues transitionValues = new TransitionValues();
    applySnapshot(snapshot, transitionValues);
    this.transition.captureStartValues(transitionValues);
    takeSnapshot(transitionValues, snapshot);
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
    /**
     * Receives every forwarded call; set once in the constructor.
     */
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
    public final void captureStartValues(TransitionValues transitionValues)
    {
      PlatformTransition.dispatchCaptureStart(this.callback, transitionValues);
    }

    @Override
    public final void captureEndValues(TransitionValues transitionValues)
    {
      PlatformTransition.dispatchCaptureEnd(this.callback, transitionValues);
    }
  }
}

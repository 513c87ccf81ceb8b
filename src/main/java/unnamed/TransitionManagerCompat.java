/*
 * Public entry point for delayed transitions; it passes the transition's delegate to an
 * implementation picked once, when the class loads.
 */
package unnamed;

import android.os.Build;
import android.view.ViewGroup;

public final class TransitionManagerCompat
{
  private static TransitionManagerImpl IMPL;

  static
  {
    // Below API 19 the TransitionManagerApi14 engine runs; from 19 on the framework
    // TransitionManager does.
    if (Build.VERSION.SDK_INT < 19)
      IMPL = new TransitionManagerImplApi14();
    else
      IMPL = new TransitionManagerImplApi19();
  }

  public static void beginDelayedTransition(ViewGroup sceneRoot, TransitionBase transition)
  {
    TransitionCompat delegate;
    // A null transition passes a null delegate, which selects the default one.
    if (transition == null)
      delegate = null;
    else
      delegate = transition.delegate;
    IMPL.beginDelayedTransition(sceneRoot, delegate);
  }
}

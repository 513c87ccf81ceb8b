/*
 * Unwraps a PlatformTransition delegate and starts a framework delayed transition with it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.ViewGroup;

@TargetApi(19)
final class TransitionManagerImplApi19 extends TransitionManagerImpl
{
  @Override
  public final void beginDelayedTransition(ViewGroup sceneRoot, TransitionCompat transition)
  {
    Transition platformTransition;
    // Any other non-null delegate type fails the cast; null lets the framework use its default
    // transition.
    if (transition == null)
      platformTransition = null;
    else
      platformTransition = ((PlatformTransition)transition).transition;
    TransitionManager.beginDelayedTransition(sceneRoot, platformTransition);
  }
}

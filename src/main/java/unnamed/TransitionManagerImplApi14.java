/*
 * Unwraps a delegate into its SceneTransition and hands it to TransitionManagerApi14.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class TransitionManagerImplApi14 extends TransitionManagerImpl
{
  @Override
  public final void beginDelayedTransition(ViewGroup sceneRoot, TransitionCompat transition)
  {
    SceneTransition sceneTransition;
    // A non-null delegate must be a BaseSetup or the cast fails; null selects the default
    // transition.
    if (transition == null)
      sceneTransition = null;
    else
      sceneTransition = ((BaseSetup)transition).transition;
    TransitionManagerApi14.beginTransition(sceneRoot, sceneTransition);
  }
}

package unnamed;

import android.annotation.TargetApi;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.ViewGroup;

@TargetApi(19)
final class TransitionManagerImplApi19 extends TransitionManagerImpl
{
  @Override
  public final void beginDelayedTransition(ViewGroup paramViewGroup, TransitionCompat paramTransitionCompat)
  {
    Transition localTransition;
    // The compat object must be a PlatformTransition. Null lets the framework use its default
    // transition.
    if (paramTransitionCompat == null)
      localTransition = null;
    else
      localTransition = ((PlatformTransition)paramTransitionCompat).transition;
    TransitionManager.beginDelayedTransition(paramViewGroup, localTransition);
  }
}

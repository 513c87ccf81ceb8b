package unnamed;

import android.os.Build;
import android.view.ViewGroup;

public final class TransitionManagerCompat
{
  private static TransitionManagerImpl IMPL;

  static
  {
    // The implementation is chosen once per process: the backport below API 19, the framework one
    // from 19 on.
    if (Build.VERSION.SDK_INT < 19)
      IMPL = new TransitionManagerImplApi14();
    else
      IMPL = new TransitionManagerImplApi19();
  }

  public static void beginDelayedTransition(ViewGroup paramViewGroup, TransitionBase paramScene)
  {
    TransitionManagerImpl localTransitionManagerImpl = IMPL;
    TransitionCompat localTransitionCompat;
    // A null scene passes a null transition, which selects the default one.
    if (paramScene == null)
      localTransitionCompat = null;
    else
      localTransitionCompat = paramScene.delegate;
    localTransitionManagerImpl.beginDelayedTransition(paramViewGroup, localTransitionCompat);
  }
}

/*
 * Common contract for the per-API delayed transition implementations.
 */
package unnamed;

import android.view.ViewGroup;

abstract class TransitionManagerImpl
{
  public abstract void beginDelayedTransition(ViewGroup sceneRoot, TransitionCompat transition);
}

/*
 * Runs delayed scene transitions without the framework transition manager. beginTransition pauses
 * the transitions already running on a root, runs a copy of the requested or default transition
 * with true, exits the current scene and waits for the root's next pre-draw. At that pre-draw
 * AttachPreDrawListener runs the copy with false, ends the earlier transitions and starts it,
 * keeping it in a per-thread map until it ends. pendingSceneRoots blocks a second begin on the
 * same root before that pre-draw. If the root detaches first, all of its transitions are ended
 * instead.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.dorvovex.ent.docsafe.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class TransitionManagerApi14
{
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  /**
   * Used when the caller passes null.
   */
  private static SceneTransition defaultTransition = new DefaultTransition();
  /**
   * Per-thread map of the running transitions for each root, held weakly; getSceneTransitionMap
   * makes a new empty map when the reference is missing or cleared.
   */
  private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<SceneTransition>>>> sceneRootTransitions = new ThreadLocal();
  /**
   * Roots between beginTransition and their first pre-draw or detach.
   */
  static ArrayList<ViewGroup> pendingSceneRoots = new ArrayList();
  private static String TAG = "TransitionManager";

  static ArrayMap<ViewGroup, ArrayList<SceneTransition>> getSceneTransitionMap()
  {
    WeakReference<ArrayMap<ViewGroup, ArrayList<SceneTransition>>> mapReference = sceneRootTransitions.get();
    if ((mapReference == null) || (mapReference.get() == null))
    {
      WeakReference<ArrayMap<ViewGroup, ArrayList<SceneTransition>>> newReference = new WeakReference<>(new ArrayMap<>());
      sceneRootTransitions.set(newReference);
      mapReference = newReference;
    }
    return mapReference.get();
  }

  public static void beginTransition(ViewGroup sceneRoot, SceneTransition transition)
  {
    // Does nothing unless the root is not yet pending and is already laid out.
    if (!pendingSceneRoots.contains(sceneRoot) && ViewCompat.isLaidOut(sceneRoot))
    {
      pendingSceneRoots.add(sceneRoot);
      if (transition == null)
        transition = defaultTransition;
      // Work is done on a copy, so neither the caller's transition nor the shared default is ever
      // run itself.
      transition = transition.copy();
      ArrayList<SceneTransition> runningTransitions = getSceneTransitionMap().get(sceneRoot);
      if ((runningTransitions != null) && (runningTransitions.size() > 0))
      {
        for (SceneTransition runningTransition : runningTransitions)
          runningTransition.pause(sceneRoot);
      }
      if (transition != null)
        transition.runTransition(sceneRoot, true);
      CurrentScene currentScene = CurrentScene.get(sceneRoot);
      if (currentScene != null)
        currentScene.exit();
      sceneRoot.setTag(R.id.transition_current_scene, null);
      if ((transition != null) && (sceneRoot != null))
      {
        AttachPreDrawListener listener = new AttachPreDrawListener(transition, sceneRoot);
        // Whichever comes first, detach or pre-draw, removes both listeners.
        sceneRoot.addOnAttachStateChangeListener(listener);
        sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
      }
    }
  }

  private static final class AttachPreDrawListener
    implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener
  {
    SceneTransition transition;
    ViewGroup sceneRoot;

    AttachPreDrawListener(SceneTransition transition, ViewGroup sceneRoot)
    {
      this.transition = transition;
      this.sceneRoot = sceneRoot;
    }

    @Override
    public final void onViewAttachedToWindow(View view)
    {
    }

    @Override
    public final void onViewDetachedFromWindow(View view)
    {
      detachListeners();
      // Leaving the pending list lets a later beginTransition on this root proceed.
      TransitionManagerApi14.pendingSceneRoots.remove(this.sceneRoot);
      ArrayList<SceneTransition> runningTransitions = getSceneTransitionMap().get(this.sceneRoot);
      if ((runningTransitions != null) && (runningTransitions.size() > 0))
      {
        // Ended from a copy, because each end() removes its transition from the list.
        for (SceneTransition runningTransition : new ArrayList<SceneTransition>(runningTransitions))
          runningTransition.end(this.sceneRoot);
      }
      // start was never called on the new transition, so it is force-ended as well.
      this.transition.forceEnd(true);
    }

    @Override
    public final boolean onPreDraw()
    {
      detachListeners();
      TransitionManagerApi14.pendingSceneRoots.remove(this.sceneRoot);
      // The end listener below captures this map strongly, which keeps the weakly held map alive
      // while the transition can still end.
      final ArrayMap<ViewGroup, ArrayList<SceneTransition>> sceneTransitionMap = getSceneTransitionMap();
      ArrayList<SceneTransition> runningTransitions = sceneTransitionMap.get(this.sceneRoot);
      ArrayList<SceneTransition> previousTransitions = null;
      if (runningTransitions == null)
      {
        runningTransitions = new ArrayList<>();
        sceneTransitionMap.put(this.sceneRoot, runningTransitions);
      }
      else if (runningTransitions.size() > 0)
      {
        // Copied before the new transition is added, so only the earlier ones are ended below.
        previousTransitions = new ArrayList<>(runningTransitions);
      }
      runningTransitions.add(this.transition);
      this.transition.addListener(new SceneTransition.TransitionListener()
      {
        @Override
        public final void onTransitionEnd(SceneTransition endedTransition)
        {
          // Removes only the ended transition, so the list holds just those still running.
          ArrayList<SceneTransition> transitions = sceneTransitionMap.get(TransitionManagerApi14.AttachPreDrawListener.this.sceneRoot);
          transitions.remove(endedTransition);
        }
      });
      this.transition.runTransition(this.sceneRoot, false);
      // Earlier transitions end after the new one has run with false and before it starts.
      if (previousTransitions != null)
      {
        for (SceneTransition previousTransition : previousTransitions)
          previousTransition.end(this.sceneRoot);
      }
      this.transition.start(this.sceneRoot);
      // Returning true lets the current frame draw.
      return true;
    }

    private void detachListeners()
    {
      ViewTreeObserver observer = this.sceneRoot.getViewTreeObserver();
      observer.removeOnPreDrawListener(this);
      this.sceneRoot.removeOnAttachStateChangeListener(this);
    }
  }
}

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

/**
 * Backport of delayed scene-root transitions for devices below API 19.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class TransitionManagerApi14
{
  private static final String[] EMPTY_STRING_ARRAY = new String[0];
  private static SceneTransition defaultTransition = new DefaultTransition();
  /**
   * Running transitions per scene root, per thread, held weakly. The map may be collected and
   * recreated empty at any time.
   */
  private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<SceneTransition>>>> sceneRootTransitions = new ThreadLocal();
  /**
   * Roots waiting for their next pre-draw. A root already listed makes beginTransition a no-op, so
   * each root has at most one pending transition.
   */
  static ArrayList<ViewGroup> pendingSceneRoots = new ArrayList();
  private static String TAG = "TransitionManager";

  static ArrayMap<ViewGroup, ArrayList<SceneTransition>> getSceneTransitionMap()
  {
    WeakReference localWeakReference1 = (WeakReference)sceneRootTransitions.get();
    // Recreated when never set or already collected.
    if ((localWeakReference1 == null) || (localWeakReference1.get() == null))
    {
      WeakReference localWeakReference2 = new WeakReference(new ArrayMap());
      sceneRootTransitions.set(localWeakReference2);
      localWeakReference1 = localWeakReference2;
    }
    return (ArrayMap)localWeakReference1.get();
  }

  public static void beginTransition(ViewGroup paramViewGroup, SceneTransition paramSceneTransition)
  {
    // Does nothing unless the root is not yet pending and is already laid out.
    if (!pendingSceneRoots.contains(paramViewGroup) && ViewCompat.isLaidOut(paramViewGroup))
    {
      pendingSceneRoots.add(paramViewGroup);
      if (paramSceneTransition == null)
        paramSceneTransition = defaultTransition;
      // Copied so that neither the shared default nor the caller's instance is changed by this
      // run.
      paramSceneTransition = paramSceneTransition.copy();
      ArrayList<SceneTransition> localArrayList = (ArrayList<SceneTransition>)getSceneTransitionMap().get(paramViewGroup);
      if ((localArrayList != null) && (localArrayList.size() > 0))
      {
        // Transitions already running on this root are paused before the new one captures.
        for (SceneTransition localSceneTransition3 : localArrayList)
          localSceneTransition3.pause(paramViewGroup);
      }
      if (paramSceneTransition != null)
        paramSceneTransition.runTransition(paramViewGroup, true);
      CurrentScene localCurrentScene = CurrentScene.get(paramViewGroup);
      if (localCurrentScene != null)
        localCurrentScene.exit();
      // The current scene is exited and cleared because the root's content is about to change.
      paramViewGroup.setTag(R.id.transition_current_scene, null);
      if ((paramSceneTransition != null) && (paramViewGroup != null))
      {
        // Registered for both events: the next pre-draw runs the transition, while detaching first
        // cancels it.
        AttachPreDrawListener localAttachPreDrawListener = new AttachPreDrawListener(paramSceneTransition, paramViewGroup);
        paramViewGroup.addOnAttachStateChangeListener(localAttachPreDrawListener);
        paramViewGroup.getViewTreeObserver().addOnPreDrawListener(localAttachPreDrawListener);
      }
    }
  }

  private static final class AttachPreDrawListener
    implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener
  {
    SceneTransition transition;
    ViewGroup sceneRoot;

    AttachPreDrawListener(SceneTransition paramSceneTransition, ViewGroup paramViewGroup)
    {
      this.transition = paramSceneTransition;
      this.sceneRoot = paramViewGroup;
    }

    @Override
    public final void onViewAttachedToWindow(View paramView)
    {
    }

    /**
     * Detached before drawing. Running transitions end, this one is force-ended, and the root
     * leaves the pending list so a later call can start again.
     */
    @Override
    public final void onViewDetachedFromWindow(View paramView)
    {
      detachListeners();
      TransitionManagerApi14.pendingSceneRoots.remove(this.sceneRoot);
      ArrayList<SceneTransition> localArrayList1 = (ArrayList<SceneTransition>)getSceneTransitionMap().get(this.sceneRoot);
      if ((localArrayList1 != null) && (localArrayList1.size() > 0))
      {
        // Ended from a copy, because each end() removes its transition from the list.
        for (SceneTransition localSceneTransition1 : new ArrayList<SceneTransition>(localArrayList1))
          localSceneTransition1.end(this.sceneRoot);
      }
      this.transition.forceEnd(true);
    }

    @Override
    public final boolean onPreDraw()
    {
      // Runs only once, because both listeners are removed first.
      detachListeners();
      TransitionManagerApi14.pendingSceneRoots.remove(this.sceneRoot);
      final ArrayMap localSceneTransitionMap = getSceneTransitionMap();
      ArrayList localArrayList1 = (ArrayList)localSceneTransitionMap.get(this.sceneRoot);
      ArrayList localPreviousTransitions = null;
      if (localArrayList1 == null)
      {
        localArrayList1 = new ArrayList();
        localSceneTransitionMap.put(this.sceneRoot, localArrayList1);
      }
      else if (localArrayList1.size() > 0)
      {
        // Earlier transitions are copied before this one is added, so only they are ended below.
        localPreviousTransitions = new ArrayList(localArrayList1);
      }
      localArrayList1.add(this.transition);
      // A finished transition removes itself, so the list holds only running ones.
      this.transition.addListener(new SceneTransition.TransitionListener()
      {
        @Override
        public final void onTransitionEnd(SceneTransition paramSceneTransition)
        {
          ArrayList localArrayList = (ArrayList)localSceneTransitionMap.get(TransitionManagerApi14.AttachPreDrawListener.this.sceneRoot);
          localArrayList.remove(paramSceneTransition);
        }
      });
      // This runs before earlier transitions are ended and this one starts.
      this.transition.runTransition(this.sceneRoot, false);
      if (localPreviousTransitions != null)
      {
        for (SceneTransition localSceneTransition2 : (ArrayList<SceneTransition>)localPreviousTransitions)
          localSceneTransition2.end(this.sceneRoot);
      }
      this.transition.start(this.sceneRoot);
      // Returning true lets the frame draw.
      return true;
    }

    private void detachListeners()
    {
      ViewTreeObserver localViewTreeObserver = this.sceneRoot.getViewTreeObserver();
      localViewTreeObserver.removeOnPreDrawListener(this);
      this.sceneRoot.removeOnAttachStateChangeListener(this);
    }
  }
}

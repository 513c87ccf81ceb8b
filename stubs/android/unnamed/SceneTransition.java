// Stand-in: a piece of the API-14 transition backport; nothing in the app calls it; only lets the copied backport compile.
package unnamed;

import android.view.ViewGroup;

class SceneTransition {

	interface TransitionListener {
		void onTransitionEnd(SceneTransition transition);
	}

	SceneTransition copy() {
		return this;
	}

	void pause(ViewGroup sceneRoot) {
	}

	void end(ViewGroup sceneRoot) {
	}

	void runTransition(ViewGroup sceneRoot, boolean start) {
	}

	void start(ViewGroup sceneRoot) {
	}

	void forceEnd(boolean start) {
	}

	void addListener(TransitionListener listener) {
	}
}

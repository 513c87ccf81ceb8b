// Stand-in: a piece of the API-14 transition backport; nothing in the app calls it; only lets the copied backport compile.
package unnamed;

import android.view.ViewGroup;

class CurrentScene {

	static CurrentScene get(ViewGroup sceneRoot) {
		return null;
	}

	void exit() {
	}
}

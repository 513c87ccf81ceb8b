// Stand-in: a piece of the API-14 transition backport; nothing in the app calls it; only lets the copied backport compile.
package unnamed;

class FadeSceneTransition extends SceneTransition {

	FadeSceneTransition() {
	}

	FadeSceneTransition(int fadingMode) {
	}
}

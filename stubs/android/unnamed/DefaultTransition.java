// Stand-in: a piece of the API-14 transition backport; it never runs on SDK >= 19, nothing calls it; only lets the copied backport compile.
package unnamed;

class DefaultTransition extends SceneTransition {
}

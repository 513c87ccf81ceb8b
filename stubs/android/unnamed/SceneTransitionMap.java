// Stand-in: a piece of the API-14 transition backport; nothing in the app calls it; only lets the copied backport compile.
package unnamed;

import java.util.HashMap;

class SceneTransitionMap<K, V> extends HashMap<K, V> {
}

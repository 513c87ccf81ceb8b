package unnamed;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The values captured for one view at the start or end of a transition.
 */
final class TransitionSnapshot
{
  /**
   * Final: captures add entries to this map, but the map itself never changes.
   */
  public final Map<String, Object> values = new HashMap<String, Object>();
  public View view;
}

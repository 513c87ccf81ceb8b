package unnamed;

/**
 * A transition handed to TransitionManagerCompat: it receives the capture callbacks and holds the
 * versioned implementation that does the work.
 */
public abstract class TransitionBase implements TransitionInterface
{
  /**
   * Package-private, so only classes in this package can set it.
   */
  TransitionCompat delegate;
}

package unnamed;

/**
 * Answer of a fax order; nothing of it is read.
 */
@SuppressWarnings("WeakerAccess")
public final class FaxOrderResponse implements Payload {
}

/*
 * Marks serializable payload types. It declares no methods, and FilePayload and TextPayload
 * implement it.
 */
package unnamed;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public interface Payload extends Serializable {
}

/*
 * Carries either a single parsed value or, when built from an HttpResponse, both the parsed entity
 * and the parsed list taken from it.
 */
package unnamed;

import com.dorvovex.docsafe.services.network.entities.HttpResponse;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class ResponseWrapper<T> {

    private T value;
    private List<T> list;

    /**
     * The list is left null here, so callers of getList must handle null for wrapped plain values.
     */
    public ResponseWrapper(final T value) {
        this.value = value;
    }

    public ResponseWrapper(final HttpResponse<T> response) {
        value = response.getParsedEntity();
        list = response.getParsedList();
    }

    public final T getValue() {
        return value;
    }

    public final List<T> getList() {
        return list;
    }

}

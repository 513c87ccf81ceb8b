/*
 * Wraps a single string as a Payload.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class TextPayload implements Payload {

    private String text;

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

}

/*
 * Wraps a File reference as a Payload. It adds no checks of its own.
 */
package unnamed;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public final class FilePayload implements Payload {

    private File file;

    public final File getFile() {
        return file;
    }

    public final void setFile(File file) {
        this.file = file;
    }
}

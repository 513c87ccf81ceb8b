/*
 * A checked exception that can carry a DocsafeError. That error, when present, also becomes the
 * message text.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public final class ServiceException extends Exception {
    private DocsafeError errorInfo;

    public ServiceException(final DocsafeError errorInfo) {
        this.errorInfo = errorInfo;
    }

    public ServiceException(final Throwable throwable, final DocsafeError errorInfo) {
        super(throwable);
        if (throwable instanceof ServiceException) {
            this.errorInfo = ((ServiceException) throwable).errorInfo;
        }
        this.errorInfo = errorInfo;
    }

    /**
     * When the cause is itself a ServiceException, its errorInfo is inherited. Otherwise errorInfo
     * stays null and getMessage falls back to the cause's message.
     */
    public ServiceException(final Throwable throwable) {
        super(throwable);
        if (throwable instanceof ServiceException) {
            this.errorInfo = ((ServiceException) throwable).errorInfo;
        }
    }

    public ServiceException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
        if (throwable instanceof ServiceException) {
            this.errorInfo = ((ServiceException) throwable).errorInfo;
        }
    }

    public final DocsafeError getErrorInfo() {
        return errorInfo;
    }

    /**
     * Prefers errorInfo.toString() over any detail message given to the constructor, so the detail
     * message is hidden whenever errorInfo is set.
     */
    @Override
    public final String getMessage() {
        if (errorInfo != null) {
            return errorInfo.toString();
        } else {
            return super.getMessage();
        }
    }
}

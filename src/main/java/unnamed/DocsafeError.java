/*
 * Enumerates the error kinds reported by the service layer; each constant also holds an optional
 * HTTP status, error code and message, set through setters and printed by toString.
 */
package unnamed;

public enum DocsafeError
{
    GENERAL_ERROR,

    MAINTENANCE_ONGOING,

    NO_CONNECTION,

    SESSION_EXPIRED,

    LOGIN_NEEDED,

    CHALLENGE_PENDING,

    CLIENT_VERSION_OUTDATED;

    /**
     * Enum constants are single shared instances, so a value set here is seen by every holder of
     * this constant until it is set again.
     */
    private Integer httpStatusCode;

    private String errorCode;

    private String errorMessage;

    /**
     * @return the error message
     */
    public final String getErrorMessage()
    {
        return errorMessage;
    }

    public final void setHttpStatusCode(Integer httpStatusCode)
    {
        this.httpStatusCode = httpStatusCode;
    }

    public final void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    public final void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    @Override
    public final String toString()
    {
        return "DocsafeError{" +
                "type='" + name() + '\'' +
                ", httpStatusCode='" + httpStatusCode + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}

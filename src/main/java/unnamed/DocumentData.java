/*
 * A field-only holder: error code, status code and retry count start at 0, and every reference
 * starts as null.
 */
package unnamed;

public final class DocumentData {
    protected String message = null;
    protected int errorCode;
    protected int statusCode;
    protected int retryCount = 0;
    protected String url = null;
    protected String authToken = null;
    protected String fileName = null;
    protected UploadRequest request = null;
}

package unnamed;

/**
 * The request held by DocumentData; it carries nothing of its own.
 */
public final class UploadRequest {
}

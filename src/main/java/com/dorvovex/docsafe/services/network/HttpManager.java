/*
 * Sends HTTP requests to the backend over HttpURLConnection and turns the replies into
 * HttpResponse objects or ServiceException errors. Each of the three public execute methods
 * follows the same steps. It builds a connection through getUrlConnection, writes its body
 * (form-encoded or JSON bytes, a multipart stream, or nothing), connects, and hands the connection
 * to readResponse. readResponse reads the status and session header, then parses JSON, keeps text,
 * writes a file, or throws a mapped error. In each execute method an IOException becomes a
 * GENERAL_ERROR ServiceException, and the connection is disconnected in a finally block.
 */
package com.dorvovex.docsafe.services.network;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.network.entities.BinaryPart;
import com.dorvovex.docsafe.services.network.entities.HttpHeader;
import com.dorvovex.docsafe.services.network.entities.HttpMethod;
import com.dorvovex.docsafe.services.network.entities.HttpRequest;
import com.dorvovex.docsafe.services.network.entities.HttpResponse;
import com.dorvovex.docsafe.services.network.entities.MultipartBody;
import com.dorvovex.docsafe.services.network.entities.NameValuePair;
import com.dorvovex.docsafe.services.network.entities.ResponseStreamInfo;
import com.dorvovex.docsafe.services.provider.BackendUris;
import com.dorvovex.docsafe.ui.helper.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import roboguice.util.Ln;

import com.google.common.reflect.TypeParameter;
import unnamed.DocsafeError;
import unnamed.ErrorResponse;
import unnamed.JsonDecoder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import unnamed.ServiceException;
import com.google.common.reflect.TypeToken;

public final class HttpManager {

    public static final String UTF_8 = "UTF-8";
    public static final String CONTENT_TYPE_STREAM = "application/octet-stream";
    /**
     * Format pattern whose %s is filled with BOUNDARY when the multipart Content-Type header is
     * set.
     */
    public static final String CONTENT_TYPE_MULTIPART = "multipart/form-data;boundary=%s";
    public static final String CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded;charset=UTF-8";
    public static final String CONTENT_TYPE__JSON = "application/json";
    private static final int HTTP_OK = 200;
    private static final int HTTP_NO_CONTENT = 204;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_MAINTENANCE_ONGOING = 503;
    /**
     * Status codes checked by createException; 600 lies outside the standard HTTP range and is
     * mapped to CLIENT_VERSION_OUTDATED.
     */
    private static final int HTTP_CLIENT_OUTDATED = 600;
    /**
     * Response header whose value is stored as the response cookies for requests that require a
     * session; Set-Cookie is used for all other requests.
     */
    private static final String ROBOT_TOKEN_HEADER = "Set-X-ds-robot-token";
    private static final String COOKIE_HEADER = "Set-Cookie";
    /**
     * Fixed separator written between multipart parts; part content must not contain this string,
     * or the receiver would split the body there.
     */
    private static final String BOUNDARY = "----WebKitFormBoundaryJAS3WEtUZhetCAsF";
    private static final String DELIMETER = "--";
    private static final String NEW_LINE = "\r\n";

    @Inject
    private FileUtils fileHelper;
    @Inject
    private BackendUris configProvider;

    /**
     * Builds name=value&name=value with each side URL-encoded as UTF-8, skipping pairs with a null
     * name or value. Example: pairs (a,1) and (b,"x y") give a=1&b=x+y. With no kept pairs the
     * result is the empty string.
     */
    private String urlEncodeParams(final List<NameValuePair> params) throws UnsupportedEncodingException {
        final StringBuilder sb = new StringBuilder();
        for (final NameValuePair param : params) {
            if (param.getName() == null || param.getValue() == null) {
                continue;
            }
            sb.append(URLEncoder.encode(param.getName(), UTF_8)).append('=').append(URLEncoder.encode(param.getValue(), UTF_8)).append('&');
        }
        // Every kept pair ends with '&', so the last one is removed; URLEncoder escapes '&' inside
        // names and values, so lastIndexOf always finds this trailing separator.
        final int lastAmpersandIndex = sb.lastIndexOf("&");
        if (lastAmpersandIndex >= 0) {
            sb.deleteCharAt(lastAmpersandIndex);
        }
        return sb.toString();
    }

    /**
     * A null or empty parameter list returns the URL unchanged, so no bare '?' is appended.
     */
    private String createUrlWithParams(final HttpRequest request) throws UnsupportedEncodingException {
        if (request.getParams() == null || request.getParams().isEmpty()) {
            return request.getUrl();
        }
        return request.getUrl() + "?" + urlEncodeParams(request.getParams());
    }

    private void closeConnection(final HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Opens and configures a connection without connecting it, so callers can still add headers,
     * write a body and then connect. contentLength sets how the body is framed. GET and DELETE
     * enable output only for a positive length. POST and PUT stream exactly that many bytes. The
     * multipart verbs use chunked streaming and ignore the length.
     */
    private HttpURLConnection getUrlConnection(final HttpRequest request, final int contentLength)
            throws IOException {
        final HttpMethod method = request.getMethod();
        final String ressource = createUrlWithParams(request);
        // Client identity value: app type, platform id and client version joined by dashes, e.g.
        // parts A, 7 and 2.1 give A-7-2.1.
        final String mobileAppSpec = String
                .format("%s-%s-%s", configProvider.getAppType(), configProvider.getPlatformId(), configProvider.getClientVersion());
        final HttpURLConnection urlConnection = (HttpURLConnection) new URL(ressource).openConnection();
        urlConnection.setRequestMethod(method.getVerb());
        urlConnection.setRequestProperty("X-ds-mobileapp-spec", mobileAppSpec);
        // Request headers are applied after the spec header, so a request header with the same
        // name replaces it.
        for (final HttpHeader header : request.getHeaders()) {
            urlConnection.setRequestProperty(header.getName(), header.getValue());
        }
        urlConnection.setConnectTimeout(configProvider.getConnectionTimeout());
        urlConnection.setReadTimeout(configProvider.getSocketTimeout());
        urlConnection.setUseCaches(false);
        // This is a JVM-wide system property, so it affects every later connection in the process,
        // not only this one.
        System.setProperty("http.keepAlive", "false");

        if (method == HttpMethod.GET || method == HttpMethod.DELETE) {
            urlConnection.setDoOutput(contentLength > 0);
            urlConnection.setDoInput(true);
        } else if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            // Output stays enabled for an empty body too: in fixed-length mode the connection
            // sends the (empty) body itself and fails when output is disabled.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Length", Integer.toString(contentLength));
            // Writing more or fewer bytes than contentLength makes the connection fail, so callers
            // must pass the exact byte count of the body.
            urlConnection.setFixedLengthStreamingMode(contentLength);
        } else if (method == HttpMethod.POST_MULTIPART || method == HttpMethod.PUT_MULTIPART) {
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // A chunk length of 0 selects the default chunk size, so a body of unknown length
            // streams without being buffered whole.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type", String.format(CONTENT_TYPE_MULTIPART, BOUNDARY));
        }
        return urlConnection;
    }

    /**
     * Read Server response headers *
     */
    private void readResponseHeaders(final HttpURLConnection urlConnection, final HttpResponse response, final boolean sessionRequired)
            throws IOException {
        // Only one header feeds the response cookies: Set-Cookie when no session is required, the
        // robot token header when one is; the other header is ignored in each case.
        final String setCookies = urlConnection.getHeaderField(COOKIE_HEADER);
        final String setRobotToken = urlConnection.getHeaderField(ROBOT_TOKEN_HEADER);

        if (setCookies != null && !sessionRequired) {
            response.setCookies(setCookies);
        } else if (setRobotToken != null && sessionRequired) {
            response.setCookies(setRobotToken);
        }
       
        // getResponseCode sends the request if it has not been sent yet and blocks until the
        // status line is read.
        try {
            response.setStatusCode(urlConnection.getResponseCode());
        } catch (final Exception ex) {
            // retry reading the status code once
            response.setStatusCode(urlConnection.getResponseCode());
        }
    }

    /**
     * Read Server response content and parse based on JSON type token *
     */
    private <T> HttpResponse<T> readResponse(final HttpURLConnection urlConnection, final HttpRequest request,
                                             final ResponseStreamInfo responseStreamInfo, final boolean sessionRequired) throws IOException, ServiceException {
        // Only 200 yields content. With stream info, an empty one keeps the body as text and any
        // other is saved to a file. Without it, JSON is parsed only when a response class is set
        // and the method is not DELETE. 204 returns just the status; any other code reaches
        // createException, which always throws.
        final HttpResponse<T> response = new HttpResponse<T>();
        readResponseHeaders(urlConnection, response, sessionRequired);

        if (response.getStatusCode() == HTTP_OK) {
            if (responseStreamInfo != null) {
                if (responseStreamInfo.isEmpty()) {
                    convertResponseToString(urlConnection.getInputStream(), response);
                } else {
                    writeResponseToFile(urlConnection, responseStreamInfo, response);
                }
            } else if (request.getResponseClass() != null && !request.getMethod().equals(HttpMethod.DELETE)) {
                readJsonContent(urlConnection, request, response);
            }
        } else if (response.getStatusCode() != HTTP_NO_CONTENT) {
            createException(urlConnection, response);
        }

        return response;
    }

    /**
     * Reads with the platform default charset; readLine drops line breaks, so "a\nb" comes back as
     * "ab".
     */
    private void convertResponseToString(final InputStream inputStream, final HttpResponse response) throws IOException {
        BufferedReader inputReader = null;
        try {
            inputReader = new BufferedReader(new InputStreamReader(inputStream));
            final StringBuilder contentStringBuilder = new StringBuilder();
            String line;
            while ((line = inputReader.readLine()) != null) {
                contentStringBuilder.append(line);
            }

            response.setContent(contentStringBuilder.toString());
        } finally {
            if (inputReader != null) {
                inputReader.close();
                // Closing the reader already closes the wrapped stream; the quiet close runs only
                // when the reader was created.
                FileUtils.closeQuietly(inputStream);
            }
        }
    }

    /**
     * Always throws. 401, 503 and 600 map to their own error kinds. Since 401 is checked first,
     * its error body is never read. Other 4xx codes try a JSON error body for a server code and
     * message. All remaining codes become GENERAL_ERROR, and the HTTP status is attached in every
     * case.
     */
    private void createException(final HttpURLConnection urlConnection, final HttpResponse response) throws ServiceException,
            IOException {
        ServiceException wsException;
        if (response.getStatusCode() == HTTP_UNAUTHORIZED) {
            wsException = new ServiceException(DocsafeError.SESSION_EXPIRED);
        } else if (response.getStatusCode() == HTTP_MAINTENANCE_ONGOING) {
            wsException = new ServiceException(DocsafeError.MAINTENANCE_ONGOING);
        } else if (response.getStatusCode() == HTTP_CLIENT_OUTDATED) {
            wsException = new ServiceException(DocsafeError.CLIENT_VERSION_OUTDATED);
        } else // # handle error case
        if (response.getStatusCode() >= 400 && response.getStatusCode() < 500) {
            wsException = new ServiceException(DocsafeError.GENERAL_ERROR);
            // # get server error message, when the server sent one
            if (urlConnection.getErrorStream() != null) {
                final JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getErrorStream(), UTF_8));
                final JsonDecoder decoder = new JsonDecoder();
                // When decode returns null, the exception keeps only its general error and status.
                final ErrorResponse errorResponse = decoder.decode(reader, ErrorResponse.class);
                if (errorResponse != null) {
                    wsException.getErrorInfo().setErrorCode(errorResponse.getErrorCode());
                    wsException.getErrorInfo().setErrorMessage(errorResponse.getErrorMessage());
                }
            }
        } else {
            wsException = new ServiceException(DocsafeError.GENERAL_ERROR);
        }
        wsException.getErrorInfo().setHttpStatusCode(response.getStatusCode());
        throw wsException;
    }

    /**
     * Parse JSON response
     */
    private <T> void readJsonContent(final HttpURLConnection urlConnection, final HttpRequest request, final HttpResponse<T> response)
            throws IOException {
        // Peeks at the first token to choose between one object and a list; a body that starts
        // with anything else, such as a string or number, leaves both parsed fields unset.
        final JsonDecoder decoder = new JsonDecoder();
        final JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), UTF_8));
        final JsonToken tokenType = reader.peek();
        if (tokenType == JsonToken.BEGIN_OBJECT) {
            final T entity = decoder.decode(reader, request.getResponseClass());
            Ln.i("Loaded #%d '%s'", entity != null ? 1 : 0, request.getResponseClass().getSimpleName());

            response.setParsedEntity(entity);
        } else if (tokenType == JsonToken.BEGIN_ARRAY) {
            // getListType rebuilds List of the response class at runtime, so the decoder knows the
            // element type despite erasure.
            final List<T> entities = decoder.decode(reader, getListType(request.getResponseClass()));
            Ln.i("Loaded #%d '%s'", entities != null ? entities.size() : 0, request.getResponseClass().getSimpleName());

            response.setParsedList(entities);
        }

        reader.close();
    }

    /**
     * Write Server response to file *
     */
    private void writeResponseToFile(final HttpURLConnection urlConnection, final ResponseStreamInfo responseStreamInfo,
                                     final HttpResponse response) throws IOException {
        // Saves the body into the directory from streamInfo under the name getSafeFileName derives
        // from the file name and mime type. The saved file's absolute path becomes the response
        // content. A missing directory is created; if it still is not a directory, an IOException
        // is thrown.
        int bytesRead;
        File documentFile = null;
        final InputStream documentContentStream = urlConnection.getInputStream();
        final byte buffer[] = new byte[0x1000];
        final String fileName = responseStreamInfo.getFileName();
        final File directory = responseStreamInfo.getFile();
        OutputStream fileOutputStream = null;

        if (!directory.exists()) {
            directory.mkdirs();
        }

        if (directory.exists() && directory.isDirectory()) {
            final String outputFileName = FileUtils.getSafeFileName(fileName, responseStreamInfo.getMimeType());
            documentFile = new File(directory, outputFileName);

            // An existing file is deleted first. If it cannot be deleted, a numeric prefix is
            // tried from 0 upward until a free name is found, e.g. doc.pdf, then 0doc.pdf, then
            // 1doc.pdf.
            if (documentFile.exists()) {
                if (!documentFile.delete()) {
                    int i = 0;
                    while (documentFile.exists()) {
                        documentFile = new File(directory, i + outputFileName);
                        i++;
                    }
                }
            }

            // createNewFile returns false when the file already exists or cannot be created, which
            // ends in the IOException below.
            if (documentFile.createNewFile()) {
                fileOutputStream = new FileOutputStream(documentFile);

                try {
                    // Copies in 4096-byte chunks until a read returns no bytes.
                    while ((bytesRead = documentContentStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }

                    fileOutputStream.flush();
                } catch (final IOException e) {
                    // A failed read leaves no open handle and no partial file behind.
                    FileUtils.closeQuietly(fileOutputStream);
                    documentFile.delete();
                    throw e;
                }
                fileOutputStream.close();

                Ln.v("Done writing document file: %s", documentFile);
                response.setContent(documentFile.getAbsolutePath());
                FileUtils.closeQuietly(documentContentStream);
            } else {
                Ln.w("Unable to create document file %s", documentFile);
                throw new IOException("Unable to create file " + documentFile, new Throwable());
            }
        } else {
            Ln.w("Unable to create download directory %s", directory);
            throw new IOException("Unable to create download directory" + directory, new Throwable());
        }
    }

    /**
     * Get the type information for List<T>
     */
    private <E> Type getListType(final Class<E> itemClass) {
        // The anonymous subclasses capture the generic types so Guava can substitute E with
        // itemClass, e.g. String.class yields the Type List<String>.
        final TypeToken<List<E>> listToken = new TypeToken<List<E>>() {
        };
        final TypeParameter<E> itemToken = new TypeParameter<E>() {
        };
        return listToken.where(itemToken, itemClass).getType();
    }

    /**
     * Sends a request with an optional body and returns its parsed response. Multipart params take
     * priority and are sent form URL-encoded, not as multipart. Otherwise a JSON body is sent as
     * UTF-8, and if neither is present no body is written. The byte length, not the character
     * count, is passed on, since non-ASCII characters take several bytes in UTF-8.
     */
    public final <T> HttpResponse<T> executeCall(final HttpRequest request) throws ServiceException {
        HttpURLConnection urlConnection = null;
        HttpResponse<T> httpResponse = null;

        try {
            final String body;
            final byte[] contentBytes;
            final String contentMimeType;
            final int contentLength;
            if (request.getMultipartParams() != null && !request.getMultipartParams().isEmpty()) {
                body = urlEncodeParams(request.getMultipartParams());
                contentBytes = body.getBytes(UTF_8);
                contentMimeType = CONTENT_TYPE_URL_ENCODED;
                contentLength = contentBytes.length;
            } else if (request.getJsonBody() != null) {
                body = request.getJsonBody().toString();
                contentBytes = body.getBytes(UTF_8);
                contentMimeType = CONTENT_TYPE__JSON;
                contentLength = contentBytes.length;
            } else {
                body = null;
                contentBytes = null;
                contentMimeType = null;
                contentLength = 0;
            }

            // The request body may carry credentials, so it is not written to the log.
            Ln.i("Executing request '%s'", request);

            urlConnection = getUrlConnection(request, contentLength);
            urlConnection.setRequestProperty("accept", "application/json");
            // Only set when a body exists, so bodiless requests get no content type from here.
            if (contentMimeType != null) {
                urlConnection.setRequestProperty("Content-Type", contentMimeType);
            }

            // # write request content when available
            if (contentBytes != null) {
                // The body has to be written before connect and before the response is read;
                // getOutputStream starts sending the request.
                final OutputStream outStream = urlConnection.getOutputStream();
                outStream.write(contentBytes);
                outStream.close();
            }

            // connect is ignored when writing the body has already opened the connection.
            urlConnection.connect();

            // Plain calls pass no stream info, so a 200 reply is parsed as JSON or left without
            // content.
            httpResponse = readResponse(urlConnection, request, null, request.isRequiresSession());
            Ln.i("Got response '%s' for request '%s'", httpResponse, request);

        } catch (final IOException e) {
            Ln.e(e, "Error executing request '%s'", request);
            throw new ServiceException(e, DocsafeError.GENERAL_ERROR);
        } finally {
            closeConnection(urlConnection);
        }

        return httpResponse;
    }

    /**
     * Streams a multipart/form-data body: text parts from the params, then file parts, then the
     * closing boundary. The -1 length is ignored because the multipart verbs use chunked mode. The
     * request must use POST_MULTIPART or PUT_MULTIPART for output and the content type to be set
     * up.
     */
    public final <T> HttpResponse<T> executeMultipartCall(final HttpRequest request, final MultipartBody body) throws ServiceException {

        HttpResponse<T> httpResponse = null;
        HttpURLConnection urlConnection = null;

        try {
            Ln.i("Executing request '%s'", request);

            urlConnection = getUrlConnection(request, -1);

            OutputStream outStream;
            PrintWriter writer;
            outStream = urlConnection.getOutputStream();
            // Writer and raw byte writes share outStream; part headers and values go through the
            // platform default charset.
            writer = new PrintWriter(new OutputStreamWriter(outStream));
            if (body.getParams() != null) {
                addFormParts(writer, body.getParams());
            }
            if (body.getFiles() != null) {
                addBinaryParts(writer, outStream, body.getFiles());
            }

            // The closing --BOUNDARY-- ends the multipart body; closing the writer also closes the
            // request output stream.
            writer.append(NEW_LINE).append(DELIMETER).append(BOUNDARY).append(DELIMETER).append(NEW_LINE);
            writer.flush();
            writer.close();

            urlConnection.connect();

            httpResponse = readResponse(urlConnection, request, null, request.isRequiresSession());
            Ln.i("Got response '%s' for request '%s'", httpResponse, request);

        } catch (final IOException e) {
            Ln.e(e, "Error executing request '%s'", request);
            throw new ServiceException(e, DocsafeError.GENERAL_ERROR);
        } finally {
            closeConnection(urlConnection);
        }
        return httpResponse;
    }

    /**
     * Downloads a body into a file, or into text for an empty stream info, using a bodiless
     * request; length 0 makes POST or PUT send an empty fixed-length body.
     */
    public final <T> HttpResponse<T> executeStreamingCall(final HttpRequest request, final ResponseStreamInfo streamInfo) throws ServiceException {
        HttpURLConnection urlConnection = null;
        HttpResponse<T> httpResponse = null;
        try {
            Ln.i("Executing streaming request '%s'", request);
            urlConnection = getUrlConnection(request, 0);
            urlConnection.setRequestProperty("accept", "application/octet-stream");
            urlConnection.connect();
            httpResponse = readResponse(urlConnection, request, streamInfo, request.isRequiresSession());
            Ln.i("Got response '%s' for request '%s'", httpResponse, request);
        } catch (final IOException e) {
            Ln.e(e, "Error executing request '%s'", request);
            throw new ServiceException(e, DocsafeError.GENERAL_ERROR);
        } finally {
            closeConnection(urlConnection);
        }
        return httpResponse;
    }

    /**
     * Writes one text part per pair: boundary line, disposition with the name, content type, blank
     * line, value. Pairs with a null or empty name or value are skipped, unlike urlEncodeParams,
     * which keeps empty strings.
     */
    private void addFormParts(final Writer writer, final List<NameValuePair> params) throws IOException {
        if (params == null || params.isEmpty()) {
            return;
        }
        for (final NameValuePair param : params) {
            if (TextUtils.isEmpty(param.getName()) || TextUtils.isEmpty(param.getValue())) {
                continue;
            }

            writer.append(DELIMETER).append(BOUNDARY).append(NEW_LINE);
            writer.append("Content-Disposition: form-data; name=\"").append(param.getName()).append("\"").append(NEW_LINE);
            writer.append("Content-Type: text/plain; charset=" + UTF_8).append(NEW_LINE);
            writer.append(NEW_LINE).append(param.getValue()).append(NEW_LINE);
            writer.flush();
        }
    }

    /**
     * A failing part is logged and fails the upload, so no body with a missing or malformed part
     * is sent as a success.
     */
    private void addBinaryParts(final Writer writer, final OutputStream stream, final List<BinaryPart> parts) throws IOException {
        // Each part's headers go through the writer and its bytes straight to stream; flushing
        // before and after the copy keeps the two in order in the output.
        for (final BinaryPart part : parts) {
            try {
                writer.append(DELIMETER).append(BOUNDARY).append(NEW_LINE);
                writer.append("Content-Disposition: form-data; name=\"").append(part.getParamName());
                writer.append("\"; filename=\"").append(part.getFullFileName()).append("\"").append(NEW_LINE);
                // A part with no mime type is sent as generic binary.
                final String mimeType = part.getMimeType() != null ? part.getMimeType() : CONTENT_TYPE_STREAM;
                writer.append("Content-Type: ").append(mimeType).append(NEW_LINE);
                writer.append("Content-Transfer-Encoding: binary").append(NEW_LINE).append(NEW_LINE);
                writer.flush();
                final InputStream binaryStream = part.getStream();

                final byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = binaryStream.read(buffer)) != -1) {
                    stream.write(buffer, 0, bytesRead);
                }
                binaryStream.close();
                writer.append(NEW_LINE);
                writer.flush();
            } catch (final Exception e) {
                Ln.e(e, "Error adding binary part '%s'", part);
                FileUtils.closeQuietly(part.getStream());
                // Every exception, including runtime ones, becomes an IOException, which
                // executeMultipartCall turns into GENERAL_ERROR.
                throw new IOException("Error adding binary part " + part, e);
            }
        }
    }

}

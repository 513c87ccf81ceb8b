/*
 * Backend stand-in: a small working replacement for the DocSafe backend, which cannot be had here.
 * One HTTP call: reads query, url-encoded, JSON and multipart request data the way the client sends them,
 * and carries the caller (user session or robot) and the answer's extra headers.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Call {

    /** An error answer: 4xx with the ErrorResponse JSON {"errorCode", "errorMessage"}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        static ApiError badRequest(String code, String message) {
            return new ApiError(400, code, message);
        }

        static ApiError notFound(String what, String id) {
            return new ApiError(404, "NOT_FOUND", "Unknown " + what + " '" + id + "'");
        }

        static ApiError forbidden(String code, String message) {
            return new ApiError(403, code, message);
        }
    }

    /** One part of a multipart body. */
    record Part(String name, String fileName, String contentType, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A binary answer (document content). */
    record Content(String contentType, byte[] data) {
    }

    /** The answer to send: status, content type (null without body), body (null for none) and extra headers. */
    record Response(int status, String contentType, byte[] body, Map<String, String> headers) {
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("[;:]\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    final HttpExchange exchange;
    final String method;
    final String path;
    final Map<String, List<String>> query;
    final Map<String, String> responseHeaders = new LinkedHashMap<>();
    Api.Session session;
    JsonObject robot;
    private byte[] body;
    private Map<String, List<String>> form;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        this.query = parseUrlEncoded(exchange.getRequestURI().getRawQuery());
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    byte[] body() throws IOException {
        if (body == null) {
            body = exchange.getRequestBody().readAllBytes();
        }
        return body;
    }

    String query(String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    String requiredQuery(String name) {
        return required(name, query(name));
    }

    /** All values of a url-encoded body field (repeated keys allowed). */
    List<String> formAll(String name) throws IOException {
        if (form == null) {
            form = parseUrlEncoded(new String(body(), StandardCharsets.UTF_8));
        }
        return form.getOrDefault(name, List.of());
    }

    String form(String name) throws IOException {
        List<String> values = formAll(name);
        return values.isEmpty() ? null : values.get(0);
    }

    String requiredForm(String name) throws IOException {
        return required(name, form(name));
    }

    static String required(String name, String value) {
        if (value == null || value.isBlank()) {
            throw ApiError.badRequest("MISSING_" + name.toUpperCase(), "Parameter '" + name + "' is missing");
        }
        return value;
    }

    JsonObject json() throws IOException {
        try {
            JsonElement parsed = JsonParser.parseString(new String(body(), StandardCharsets.UTF_8));
            if (parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // falls through to the error below
        }
        throw ApiError.badRequest("BAD_JSON", "Expected a JSON object body");
    }

    /**
     * Splits a multipart/form-data body (read as ISO-8859-1, which keeps every byte). The client writes its own
     * CRLF after the last part and then "\r\n--boundary--", so the last part's extra trailing CRLF is dropped.
     */
    List<Part> multipart() throws IOException {
        String type = Objects.toString(header("Content-Type"), "");
        Matcher boundary = BOUNDARY.matcher(type);
        if (!type.toLowerCase().startsWith("multipart/form-data") || !boundary.find()) {
            throw ApiError.badRequest("NOT_MULTIPART", "Expected a multipart/form-data body");
        }
        String data = new String(body(), StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + boundary.group(1);
        List<Part> parts = new ArrayList<>();
        int start = data.indexOf(delimiter.substring(2));
        while (start >= 0 && !data.startsWith("--", start + delimiter.length() - 2)) {
            int headerEnd = data.indexOf("\r\n\r\n", start);
            int end = headerEnd < 0 ? -1 : data.indexOf(delimiter, headerEnd + 4);
            if (end < 0) {
                throw ApiError.badRequest("BAD_MULTIPART", "The multipart body is not terminated");
            }
            String content = data.substring(headerEnd + 4, end);
            if (data.startsWith("--", end + delimiter.length()) && content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.add(part(data.substring(start, headerEnd), content.getBytes(StandardCharsets.ISO_8859_1)));
            start = end + 2;
        }
        return parts;
    }

    private static Part part(String headers, byte[] content) {
        String name = null;
        String fileName = null;
        String contentType = null;
        for (String line : new String(headers.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                Matcher nameMatcher = PART_NAME.matcher(line);
                Matcher fileMatcher = PART_FILE_NAME.matcher(line);
                name = nameMatcher.find() ? nameMatcher.group(1).trim() : null;
                fileName = fileMatcher.find() ? fileMatcher.group(1) : null;
            } else if (lower.startsWith("content-type:")) {
                contentType = line.substring("content-type:".length()).trim();
            }
        }
        return new Part(name, fileName, contentType, content);
    }

    static Map<String, List<String>> parseUrlEncoded(String raw) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return result;
    }
}

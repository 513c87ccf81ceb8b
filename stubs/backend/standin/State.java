/*
 * Backend stand-in: a small working replacement for the DocSafe backend, which cannot be had here.
 * The in-memory state: loaded from seed.json at start, changed by every call, and shaped into the
 * JSON objects the client decodes (only the keys listed here leave the stand-in).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class State {

    static final String[] USER_KEYS = {"identifier", "userId", "name", "homeBUID", "lastName", "middleName",
            "firstName", "title", "dateOfBirth", "mobile", "gender", "email", "agbAreAccepted",
            "forcePasswordChange", "activationCode"};
    static final String[] SAFE_KEYS = {"safeID", "buid", "buName", "homeBU", "docSafeID", "safeCryptoMode",
            "roleAssignmentCryptoMode", "authenticationMode", "mobilePhoneNr"};
    static final String[] FOLDER_KEYS = {"id", "name"};
    static final String[] LABEL_KEYS = {"id", "name", "colorCode", "favorite", "hidden"};
    static final String[] GROUP_KEYS = {"id", "name", "description", "group"};
    static final String[] TEMPLATE_KEYS = {"id", "name", "faxProviderBUID", "senderFaxNumber"};
    static final String[] PASSWORD_KEYS = {"id", "purpose", "associatedIdentity", "identitificationURL", "note",
            "ownedByActor", "keyChainId"};
    static final String[] MEMBERSHIP_KEYS = {"userID", "rights"};
    static final String[] STATIC_ROLE_KEYS = {"userID", "assigningBUID", "roleType"};
    static final String[] NEWS_KEYS = {"title", "content", "date", "read"};
    static final String[] FLOW_KEYS = {"sendersBUName", "senderBUID", "recipientsSafeIDAliasKey", "recipientsBUName",
            "recipientsBUTown", "recipientsBUID", "sendersObjectID", "sendersObjectAlias", "recipientsObjectAlias",
            "flowVersion", "sendersFlowRef", "sendersFlowAlias", "sendersFlowAcceptanceState",
            "recipientsFlowAcceptanceState", "autoAccessorRoleIDs"};
    static final String[] NOTIFICATION_KEYS = {"read", "notificationEntityType", "historyEventCreationTimeStamp",
            "notificationType", "roleName", "roleType", "uiRoleType", "assignersBUname", "expiryDate", "title",
            "senderName", "actorName", "docId"};
    static final String[] DOCUMENT_KEYS = {"docId", "title", "senderName", "annotation", "effectiveDate", "expiryDate",
            "creationDate", "mimeType", "fileName", "revision", "accessorRoleIDs", "groupID", "senderBUID",
            "sendersObjectID", "sendersFlowRef", "ownerID", "supersededDocId", "shareId", "connectionIds", "opened",
            "unread", "forwardable", "availableOffline", "deleted", "deletedAt"};

    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** Something that changed in a safe, for the recent-activity checks. */
    record Event(long millis, String safeId, boolean documentEvent, String flowRef) {
    }

    final List<JsonObject> users;
    final List<JsonObject> safes;
    final List<JsonObject> memberships;
    final List<JsonObject> staticRoleAssignments;
    final List<JsonObject> folders;
    final List<JsonObject> labels;
    final List<JsonObject> groups;
    final List<JsonObject> faxConnections;
    final List<JsonObject> documents;
    final List<JsonObject> passwords;
    final List<JsonObject> relationFlows;
    final List<JsonObject> notifications;
    final List<JsonObject> news;
    final List<JsonObject> portalTokens;
    final List<JsonObject> robots = new ArrayList<>();
    final Map<String, byte[]> contents = new HashMap<>();
    final List<Event> events = new ArrayList<>();

    // Side effects that are recorded instead of sent.
    final Map<String, String> pendingSmsCodes = new HashMap<>();
    final List<DocsafeBackend.Sms> sms = new ArrayList<>();
    final List<DocsafeBackend.Fax> faxes = new ArrayList<>();
    final List<DocsafeBackend.SecureLink> secureLinks = new ArrayList<>();
    final List<DocsafeBackend.Forward> forwards = new ArrayList<>();

    private int idCounter = 100;

    State(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        users = table(seed, "users");
        safes = table(seed, "safes");
        memberships = table(seed, "memberships");
        staticRoleAssignments = table(seed, "staticRoleAssignments");
        folders = table(seed, "folders");
        labels = table(seed, "labels");
        groups = table(seed, "groups");
        faxConnections = table(seed, "faxConnections");
        documents = table(seed, "documents");
        passwords = table(seed, "passwords");
        relationFlows = table(seed, "relationFlows");
        notifications = table(seed, "notifications");
        news = table(seed, "news");
        portalTokens = table(seed, "portalTokens");
        Path contentDir = seedFile.toAbsolutePath().getParent().resolve("content");
        for (JsonObject document : documents) {
            contents.put(str(document, "docId"), Files.readAllBytes(contentDir.resolve(str(document, "contentFile"))));
        }
    }

    private static List<JsonObject> table(JsonObject seed, String key) {
        List<JsonObject> rows = new ArrayList<>();
        if (seed.has(key)) {
            seed.getAsJsonArray(key).forEach(row -> rows.add(row.getAsJsonObject()));
        }
        return rows;
    }

    String newId(String prefix) {
        return prefix + "-" + (++idCounter);
    }

    // ---- lookups

    static JsonObject find(List<JsonObject> rows, String key, String value) {
        for (JsonObject row : rows) {
            if (value != null && value.equals(str(row, key))) {
                return row;
            }
        }
        return null;
    }

    static JsonObject require(List<JsonObject> rows, String key, String value, String what) {
        JsonObject row = find(rows, key, value);
        if (row == null) {
            throw Call.ApiError.notFound(what, value);
        }
        return row;
    }

    static List<JsonObject> where(List<JsonObject> rows, Predicate<JsonObject> condition) {
        return rows.stream().filter(condition).toList();
    }

    static List<JsonObject> inSafe(List<JsonObject> rows, String safeId) {
        return where(rows, row -> safeId.equals(str(row, "safeID")));
    }

    JsonObject safeByAlias(String alias) {
        for (JsonObject safe : safes) {
            if (alias != null && alias.equalsIgnoreCase(alias(safe))) {
                return safe;
            }
        }
        return null;
    }

    static String alias(JsonObject safe) {
        return str(safe.getAsJsonObject("docSafeID"), "value");
    }

    JsonObject membership(String safeId, String userId) {
        for (JsonObject membership : inSafe(memberships, safeId)) {
            if (userId.equals(str(membership, "userID"))) {
                return membership;
            }
        }
        return null;
    }

    /** Folder or label ids of a safe: the role ids documents, flows and shares refer to. */
    boolean isRole(String safeId, String roleId) {
        return find(inSafe(folders, safeId), "id", roleId) != null || find(inSafe(labels, safeId), "id", roleId) != null;
    }

    /** Role ids shared with any robot of the safe: documents carrying one are kept offline. */
    Set<String> offlineRoles(String safeId) {
        Set<String> roles = new HashSet<>();
        for (JsonObject robot : inSafe(robots, safeId)) {
            roles.addAll(robotRoles(robot));
        }
        return roles;
    }

    Set<String> robotRoles(JsonObject robot) {
        Set<String> roles = new HashSet<>();
        JsonObject membership = membership(str(robot, "safeID"), str(robot, "robotUserId"));
        if (membership != null) {
            membership.getAsJsonArray("rights").forEach(right -> roles.add(str(right.getAsJsonObject(), "roleID")));
        }
        return roles;
    }

    /** Records a change in a safe for the recent-activity checks. */
    void touch(String safeId, boolean documentEvent, String flowRef) {
        events.add(new Event(System.currentTimeMillis(), safeId, documentEvent, flowRef));
    }

    // ---- shapes sent to the client

    /** Copies the listed keys; a key the object lacks is sent as null, so the client gets complete objects. */
    static JsonObject pick(JsonObject source, String... keys) {
        JsonObject result = new JsonObject();
        for (String key : keys) {
            JsonElement value = source.get(key);
            result.add(key, value == null ? JsonNull.INSTANCE : value.deepCopy());
        }
        return result;
    }

    static JsonArray pickAll(List<JsonObject> rows, String... keys) {
        JsonArray result = new JsonArray();
        rows.forEach(row -> result.add(pick(row, keys)));
        return result;
    }

    JsonObject documentJson(JsonObject document) {
        JsonObject result = pick(document, DOCUMENT_KEYS);
        // The client reads ownerID as the owning user's id (compares it with User.userId); here it keys the safe.
        result.addProperty("ownerID", str(find(safes, "safeID", str(document, "ownerID")), "ownerUserID"));
        Set<String> offline = offlineRoles(str(document, "ownerID"));
        result.addProperty("availableOffline", strings(document, "accessorRoleIDs").stream().anyMatch(offline::contains));
        return result;
    }

    JsonArray documentsJson(List<JsonObject> rows) {
        JsonArray result = new JsonArray();
        rows.forEach(row -> result.add(documentJson(row)));
        return result;
    }

    // ---- small JSON helpers

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    static List<String> strings(JsonObject object, String key) {
        List<String> result = new ArrayList<>();
        JsonElement value = object.get(key);
        if (value != null && value.isJsonArray()) {
            value.getAsJsonArray().forEach(item -> result.add(item.getAsString()));
        }
        return result;
    }

    /** Sets key, value pairs on the object (values: null, String, Number, Boolean, JsonElement or a collection). */
    static JsonObject put(JsonObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], json(pairs[i + 1]));
        }
        return object;
    }

    static JsonObject obj(Object... pairs) {
        return put(new JsonObject(), pairs);
    }

    static JsonElement json(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement element) {
            return element;
        } else if (value instanceof Number number) {
            return new JsonPrimitive(number);
        } else if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        } else if (value instanceof Collection<?> values) {
            JsonArray array = new JsonArray();
            values.forEach(item -> array.add(json(item)));
            return array;
        }
        return new JsonPrimitive(value.toString());
    }

    static String now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(TIMESTAMP);
    }
}

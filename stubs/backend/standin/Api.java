/*
 * Backend stand-in: a small working replacement for the DocSafe backend, which cannot be had here.
 * The routes and their handlers: every path DocsafeApiService calls under /docsafe/api, the web sign-in
 * (/auth/login, /auth/complete) and the static pages. Sessions (cookie DSSESSION) and robot tokens
 * (X-ds-robot-token, rotated through Set-X-ds-robot-token) are checked here.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.Call.ApiError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Call.ApiError.badRequest;
import static standin.Call.ApiError.forbidden;
import static standin.Call.ApiError.notFound;
import static standin.Api.Access.*;
import static standin.Call.required;
import static standin.State.*;

final class Api {

    static final String CONTEXT = "/docsafe/api";
    private static final String COOKIE_NAME = "DSSESSION";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A signed-in user; the SMS and passphrase challenges passed in this session are kept here. */
    static final class Session {
        final String id;
        final String userId;
        boolean smsVerified;
        final Set<String> unlockedSafes = new HashSet<>();

        Session(String id, String userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    /** A one-time T/TS pair issued by the sign-in form. */
    private record SignIn(String reference, String userId) {
    }

    /** Who may call: anybody, a user (cookie), a user or a robot reading its own safe, only a robot. */
    enum Access { NONE, USER, READ, ROBOT }

    private interface Handler {
        Object handle(Call call, List<String> pathArgs) throws IOException;
    }

    private record Route(String method, Pattern pattern, Access access, Handler handler) {
    }

    private final State state;
    private final int port;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, SignIn> signIns = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();

    Api(State state, int port) {
        this.state = state;
        this.port = port;
        route("POST", "/login", NONE, this::login);
        route("POST", "/logout", USER, (c, a) -> none(sessions.remove(c.session.id)));
        route("GET", "/users/{}", USER, (c, a) -> pick(user(c, a.get(0)), USER_KEYS));
        route("GET", "/users/{}/safes", USER, (c, a) -> pickAll(safesOf(user(c, a.get(0))), SAFE_KEYS));
        route("POST", "/users/{}/agb", USER, (c, a) -> none(put(user(c, a.get(0)), "agbAreAccepted", true)));
        route("POST", "/users/{}/challenge/sms", USER, this::smsChallenge);
        route("GET", "/users/{}/challenge/sms/reset", USER, (c, a) -> sendSmsCode(user(c, a.get(0))));
        route("POST", "/users/{}/mobilenumber", USER, this::mobileNumber);
        route("POST", "/users/{}/safes/{}/challenge/passphrase", USER, this::passphrase);

        route("GET", "/aliases/{}/2fa", USER,
                (c, a) -> obj("twoFactorAuthenticationRequired", twoFactorPending(c, safeByAlias(c, a.get(0)))));
        route("PUT", "/aliases/{}/authenticationmode", USER, this::authenticationMode);
        route("GET", "/aliases/{}/notifications", READ, this::notifications);
        route("GET", "/aliases/{}/notifications/count", READ, (c, a) -> notificationCount(safeByAlias(c, a.get(0))));
        route("GET", "/aliases/{}/news/count", READ, (c, a) -> {
            safeByAlias(c, a.get(0)); // checks the alias and the caller's access; news are the same for all safes
            return newsCount();
        });
        route("GET", "/aliases/{}/documents/recentactivities", READ, (c, a) -> activities(c, safeByAlias(c, a.get(0)), true));
        route("GET", "/safes/{}/recentactivities", READ, (c, a) -> activities(c, safe(c, a.get(0)), false));

        route("POST", "/safes/{}/folders", USER, (c, a) -> saveRole(c, a, false, null));
        route("PUT", "/safes/{}/folders/{}", USER, (c, a) -> saveRole(c, a, false, a.get(1)));
        route("DELETE", "/safes/{}/folders/{}", USER, (c, a) -> deleteRole(c, a, false));
        route("POST", "/safes/{}/labels", USER, (c, a) -> saveRole(c, a, true, null));
        route("PUT", "/safes/{}/labels/{}", USER, (c, a) -> saveRole(c, a, true, a.get(1)));
        route("DELETE", "/safes/{}/labels/{}", USER, (c, a) -> deleteRole(c, a, true));
        route("POST", "/safes/{}/users/{}/share", USER, (c, a) -> share(c, a, true));
        route("POST", "/safes/{}/users/{}/unshare", USER, (c, a) -> share(c, a, false));
        route("GET", "/safes/{}/authorizedusers", READ,
                (c, a) -> pickAll(inSafe(state.memberships, safeId(safe(c, a.get(0)))), MEMBERSHIP_KEYS));
        route("GET", "/safes/{}/relationflows/sender", READ,
                (c, a) -> pickAll(flows(safeId(safe(c, a.get(0))), "senderBUID"), FLOW_KEYS));
        route("GET", "/safes/{}/relationflows/recipient", READ,
                (c, a) -> pickAll(flows(safeId(safe(c, a.get(0))), "recipientsBUID"), FLOW_KEYS));
        route("PUT", "/safes/{}/relationflows/recipient", USER, this::answerFlow);
        route("DELETE", "/safes/{}/relationflows/recipient", USER, this::deleteFlow);
        route("POST", "/safes/{}/robots", USER, this::createRobot);
        route("DELETE", "/safes/{}/robots", USER, this::deleteRobot);
        route("GET", "/robot/homestructure", ROBOT, this::homeStructure);
        route("GET", "/model", READ, this::model);

        route("POST", "/documents", USER, this::upload);
        route("GET", "/documents/{}/summary", READ, (c, a) -> state.documentJson(document(c, a.get(0))));
        route("PUT", "/documents/{}/summary", USER, this::changeSummary);
        route("GET", "/documents/{}/content", READ, this::content);
        route("PUT", "/documents/{}/content", USER, this::updateContent);
        route("DELETE", "/documents/{}", USER, this::deleteDocument);
        route("PUT", "/documents/{}/accessorroles", USER, this::accessorRoles);
        route("POST", "/documents/{}/forward", USER, this::forward);
        route("POST", "/documents/{}/securelink", USER, this::secureLink);
        route("POST", "/documents/{}/fax", USER, this::fax);

        route("POST", "/passwords", USER, (c, a) -> savePassword(c, null));
        route("PUT", "/passwords/{}", USER, (c, a) -> savePassword(c, password(c, a.get(0))));
        route("DELETE", "/passwords/{}", USER, this::deletePassword);
        route("GET", "/passwords/{}/value", USER, (c, a) -> obj("value", str(password(c, a.get(0)), "value")));

        route("GET", "/suggestions", USER, this::suggestions);
        route("GET", "/safesearch/{}", USER, this::safeSearch);
        route("GET", "/news", READ, (c, a) -> handOut(sortedDesc(state.news, "date"), NEWS_KEYS));
        route("POST", "/idmapping/establish", USER, this::idMapping);
    }

    private void route(String method, String template, Access access, Handler handler) {
        routes.add(new Route(method, Pattern.compile(template.replace("{}", "([^/]+)")), access, handler));
    }

    // ---- dispatch

    Call.Response handle(Call call) {
        Call.Response response;
        try {
            response = call.path.startsWith(CONTEXT + "/") ? api(call) : page(call);
        } catch (ApiError e) {
            response = json(e.status, obj("errorCode", e.code, "errorMessage", e.getMessage()), Map.of());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            response = json(500, obj("errorCode", "INTERNAL_ERROR", "errorMessage", String.valueOf(e)), Map.of());
        }
        log(call.method + " " + call.path + " -> " + response.status());
        return response;
    }

    /** Handler results: null gives 204, a JsonElement 200 with JSON, a Call.Content 200 with bytes. */
    private Call.Response api(Call call) throws IOException {
        String path = call.path.substring(CONTEXT.length());
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (!route.method.equals(call.method) || !matcher.matches()) {
                continue;
            }
            authenticate(call, route.access);
            List<String> args = new ArrayList<>();
            for (int i = 1; i <= matcher.groupCount(); i++) {
                args.add(matcher.group(i));
            }
            Object result = route.handler.handle(call, args);
            if (call.robot != null) {
                // Token exchange: each successful robot call answers a new token and drops the old one.
                String token = newToken();
                call.robot.addProperty("token", token);
                call.responseHeaders.put("Set-X-ds-robot-token", token);
            }
            if (result instanceof JsonElement json) {
                return json(200, json, call.responseHeaders);
            } else if (result instanceof Call.Content content) {
                return new Call.Response(200, content.contentType(), content.data(), call.responseHeaders);
            }
            return new Call.Response(204, null, null, call.responseHeaders);
        }
        throw notFound("path", call.method + " " + path);
    }

    private void authenticate(Call call, Access access) {
        if (access == NONE) {
            return;
        }
        Session session = sessionFromCookie(call.header("Cookie"));
        String robotToken = call.header("X-ds-robot-token");
        JsonObject robot = robotToken == null ? null : find(state.robots, "token", robotToken);
        if (access != ROBOT && session != null) {
            call.session = session;
        } else if (access != USER && robot != null) {
            call.robot = robot;
        } else if (robot != null) {
            throw forbidden("ROBOT_NOT_ALLOWED", "A robot token is not accepted for this call");
        } else {
            throw new ApiError(401, "SESSION_INVALID", "No valid session cookie or robot token");
        }
    }

    /** The client sends back the whole stored Set-Cookie value ("DSSESSION=id; Path=/; ..."): only name=value counts. */
    private Session sessionFromCookie(String header) {
        for (String pair : header == null ? new String[0] : header.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).trim().equals(COOKIE_NAME)) {
                return sessions.get(pair.substring(equals + 1).trim());
            }
        }
        return null;
    }

    // ---- access checks and lookups

    private JsonObject user(Call c, String userId) {
        if (!c.session.userId.equals(userId)) {
            throw forbidden("OTHER_USER", "The session belongs to another user");
        }
        return require(state.users, "identifier", userId, "user");
    }

    private JsonObject safe(Call c, String safeId) {
        return access(c, require(state.safes, "safeID", safeId, "safe"), false);
    }

    private JsonObject safeByAlias(Call c, String alias) {
        JsonObject safe = state.safeByAlias(alias);
        if (safe == null) {
            throw notFound("safe", alias);
        }
        return access(c, safe, false);
    }

    /** Checks the caller may use the safe; with 'challenged' also that its SMS or passphrase challenge is passed. */
    private JsonObject access(Call c, JsonObject safe, boolean challenged) {
        String safeId = safeId(safe);
        if (c.robot != null ? !safeId.equals(str(c.robot, "safeID")) : state.membership(safeId, c.session.userId) == null) {
            throw forbidden("NO_ACCESS", "No access to safe '" + safeId + "'");
        } else if (challenged && c.session != null && twoFactorPending(c, safe)) {
            throw forbidden("SMS_CHALLENGE_PENDING", "Safe '" + safeId + "' needs the SMS code first");
        } else if (challenged && c.session != null && passphrasePending(c, safe)) {
            throw forbidden("PASSPHRASE_CHALLENGE_PENDING", "Safe '" + safeId + "' needs the passphrase first");
        }
        return safe;
    }

    private static boolean twoFactorPending(Call c, JsonObject safe) {
        return "2fa".equals(str(safe, "authenticationMode")) && !c.session.smsVerified;
    }

    private static boolean passphrasePending(Call c, JsonObject safe) {
        return isPassphraseSafe(safe) && !c.session.unlockedSafes.contains(safeId(safe));
    }

    private static boolean isPassphraseSafe(JsonObject safe) {
        return "mp".equalsIgnoreCase(str(safe, "safeCryptoMode"));
    }

    private static String safeId(JsonObject safe) {
        return str(safe, "safeID");
    }

    private JsonObject document(Call c, String documentId) {
        JsonObject document = require(state.documents, "docId", documentId, "document");
        access(c, require(state.safes, "safeID", str(document, "ownerID"), "safe"), true);
        return document;
    }

    private List<JsonObject> documentsOf(String safeId) {
        return where(state.documents, d -> safeId.equals(str(d, "ownerID")));
    }

    /** The user's safes, the home safe first (the client takes the first homeBU safe as current). */
    private List<JsonObject> safesOf(JsonObject user) {
        String userId = str(user, "identifier");
        List<JsonObject> result = new ArrayList<>(where(state.safes, s -> state.membership(safeId(s), userId) != null));
        result.sort(Comparator.comparing(s -> !bool(s, "homeBU")));
        return result;
    }

    private List<JsonObject> flows(String safeId, String sideKey) {
        return where(state.relationFlows, f -> safeId.equals(str(f, sideKey)));
    }

    private void requireRoles(String safeId, List<String> roleIds) {
        roleIds.stream().filter(r -> !state.isRole(safeId, r)).findFirst().ifPresent(r -> {
            throw notFound("folder or label", r);
        });
    }

    // ---- sign-in, user, challenges

    private Object login(Call c, List<String> a) {
        SignIn signIn = signIns.remove(String.valueOf(c.header("T")));
        if (signIn == null || !signIn.reference().equals(c.header("TS"))) {
            throw new ApiError(401, "LOGIN_FAILED", "Unknown or already used sign-in token");
        }
        Session session = new Session(newToken(), signIn.userId());
        sessions.put(session.id, session);
        c.responseHeaders.put("Set-Cookie", COOKIE_NAME + "=" + session.id + "; Path=/; Secure; HttpOnly");
        return obj("authToken", signIn.userId());
    }

    private Object smsChallenge(Call c, List<String> a) throws IOException {
        String userId = str(user(c, a.get(0)), "identifier");
        if (!required("smsCode", str(c.json(), "smsCode")).equals(state.pendingSmsCodes.get(userId))) {
            throw badRequest("SMS_CODE_INVALID", "The SMS code is wrong or expired");
        }
        state.pendingSmsCodes.remove(userId);
        c.session.smsVerified = true;
        return null;
    }

    /** Makes a new code (the previous one stops working); the SMS is only recorded and printed. */
    private Object sendSmsCode(JsonObject user) {
        String mobile = str(user, "mobile");
        if (mobile == null || mobile.isBlank()) {
            throw badRequest("NO_MOBILE_NUMBER", "No mobile number is registered");
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        state.pendingSmsCodes.put(str(user, "identifier"), code);
        state.sms.add(new DocsafeBackend.Sms(mobile, code));
        log("SMS code for " + mobile + ": " + code);
        return null;
    }

    /** The number is kept at once and a code is sent to it (the client then posts that code). */
    private Object mobileNumber(Call c, List<String> a) throws IOException {
        JsonObject user = user(c, a.get(0));
        String number = required("mobilenumber", str(c.json(), "mobilenumber")).replace(" ", "");
        if (!number.matches("\\+?[0-9]{6,15}")) {
            throw badRequest("MOBILE_NUMBER_INVALID", "'" + number + "' is not a mobile number");
        }
        user.addProperty("mobile", number);
        return sendSmsCode(user);
    }

    /** A passphrase safe ("mp") needs its passphrase; for other safes the call (often with {}) just succeeds. */
    private Object passphrase(Call c, List<String> a) throws IOException {
        user(c, a.get(0));
        JsonObject safe = safe(c, a.get(1));
        if (isPassphraseSafe(safe)) {
            if (!Objects.equals(str(c.json(), "passphrase"), str(safe, "passphrase"))) {
                throw badRequest("PASSPHRASE_INVALID", "The passphrase is wrong");
            }
            c.session.unlockedSafes.add(safeId(safe));
        }
        return null;
    }

    private Object authenticationMode(Call c, List<String> a) throws IOException {
        JsonObject safe = safeByAlias(c, a.get(0));
        String mode = c.requiredForm("authenticationMode");
        if (!mode.equals("1fa") && !mode.equals("2fa")) {
            throw badRequest("AUTHENTICATION_MODE_INVALID", "authenticationMode must be 1fa or 2fa");
        }
        if (mode.equals("2fa") && Objects.toString(str(user(c, c.session.userId), "mobile"), "").isBlank()) {
            throw badRequest("NO_MOBILE_NUMBER", "2fa needs a registered mobile number");
        }
        safe.addProperty("authenticationMode", mode);
        state.touch(safeId(safe), false, null);
        return null;
    }

    // ---- notifications, activities

    /** pagePointer is the offset of the page; nextPage is null on the last page. What a page hands out is read from then on. */
    private Object notifications(Call c, List<String> a) {
        JsonObject safe = safeByAlias(c, a.get(0));
        int max = (int) number(Objects.requireNonNullElse(c.query("maxEntries"), "10"), "maxEntries");
        int offset = (int) number(Objects.requireNonNullElse(c.query("pagePointer"), "0"), "pagePointer");
        List<JsonObject> all = sortedDesc(inSafe(state.notifications, safeId(safe)), "historyEventCreationTimeStamp");
        if (max < 1 || offset < 0 || offset > all.size()) {
            throw badRequest("PAGE_INVALID", "maxEntries must be positive and pagePointer within the list");
        }
        return obj("previousPage", offset > 0 ? String.valueOf(Math.max(0, offset - max)) : null,
                "nextPage", offset + max < all.size() ? String.valueOf(offset + max) : null,
                "notifications", handOut(all.subList(offset, Math.min(all.size(), offset + max)), NOTIFICATION_KEYS));
    }

    /** The rows as they are, then marked read. */
    private static JsonArray handOut(List<JsonObject> rows, String... keys) {
        JsonArray result = pickAll(rows, keys);
        rows.forEach(row -> row.addProperty("read", true));
        return result;
    }

    private JsonObject notificationCount(JsonObject safe) {
        return obj("unreadCount", where(inSafe(state.notifications, safeId(safe)), n -> !bool(n, "read")).size());
    }

    private JsonObject newsCount() {
        return obj("unreadCount", where(state.news, n -> !bool(n, "read")).size());
    }

    /** Document activities leave out those of ignoreFlowRef (the app's own uploads); admin activities count all. */
    private Object activities(Call c, JsonObject safe, boolean documentsOnly) {
        long since = System.currentTimeMillis() - number(c.requiredQuery("checkedMillisAgo"), "checkedMillisAgo");
        String ignored = c.query("ignoreFlowRef");
        return obj("hasRecentActivities", state.events.stream().anyMatch(e -> e.safeId().equals(safeId(safe))
                && e.millis() >= since && (!documentsOnly || e.documentEvent())
                && (ignored == null || !ignored.equals(e.flowRef()))));
    }

    // ---- folders, labels, sharing

    /** Creates (roleId null) or renames/recolours a folder or label. */
    private Object saveRole(Call c, List<String> a, boolean label, String roleId) throws IOException {
        String safeId = safeId(safe(c, a.get(0)));
        String name = c.requiredForm("name");
        long color = number(Objects.requireNonNullElse(c.form("colorCode"), "0"), "colorCode");
        if (color < 0 || color > 12) {
            throw badRequest("COLORCODE_INVALID", "colorCode must be 0..12");
        }
        List<JsonObject> table = label ? state.labels : state.folders;
        JsonObject role = roleId != null ? require(inSafe(table, safeId), "id", roleId, label ? "label" : "folder")
                : obj("id", state.newId(label ? "lbl" : "fld"), "safeID", safeId, "favorite", false, "hidden", false);
        if (roleId == null) {
            table.add(role);
        }
        put(role, "name", name);
        if (label && (roleId == null || c.form("colorCode") != null)) {
            put(role, "colorCode", color);
        }
        state.touch(safeId, false, null);
        return pick(role, label ? LABEL_KEYS : FOLDER_KEYS);
    }

    /** Deleting a folder or label also takes it off documents, shares, flows and groups. */
    private Object deleteRole(Call c, List<String> a, boolean label) {
        String safeId = safeId(safe(c, a.get(0)));
        String roleId = a.get(1);
        List<JsonObject> table = label ? state.labels : state.folders;
        table.remove(require(inSafe(table, safeId), "id", roleId, label ? "label" : "folder"));
        documentsOf(safeId).forEach(d -> removeValue(d, "accessorRoleIDs", roleId));
        flows(safeId, "recipientsBUID").forEach(f -> removeValue(f, "autoAccessorRoleIDs", roleId));
        inSafe(state.memberships, safeId).forEach(m -> removeRight(m, roleId));
        where(inSafe(state.groups, safeId), g -> roleId.equals(str(g, "group"))).forEach(g -> put(g, "group", null));
        state.touch(safeId, false, null);
        return null;
    }

    /** Grants or revokes folders/labels (propertyRoleId) for an authorized user of the safe, e.g. the robot. */
    private Object share(Call c, List<String> a, boolean grant) throws IOException {
        String safeId = safeId(safe(c, a.get(0)));
        String userId = a.get(1);
        JsonObject membership = state.membership(safeId, userId);
        if (membership == null) {
            throw notFound("authorized user", userId);
        }
        List<String> roleIds = c.formAll("propertyRoleId");
        required("propertyRoleId", roleIds.isEmpty() ? null : roleIds.get(0));
        requireRoles(safeId, roleIds);
        for (String roleId : roleIds) {
            removeRight(membership, roleId);
            if (grant) {
                membership.getAsJsonArray("rights").add(obj("roleID", roleId,
                        "roleType", find(state.labels, "id", roleId) != null ? "Label" : "Folder", "userID", userId,
                        "commentText", "", "hasNewDocsForwardedByEmail", false, "hasExtraAuthorization", false));
            }
        }
        state.touch(safeId, false, null);
        return null;
    }

    private static void removeRight(JsonObject membership, String roleId) {
        JsonArray rights = membership.getAsJsonArray("rights");
        for (int i = rights.size() - 1; i >= 0; i--) {
            if (roleId.equals(str(rights.get(i).getAsJsonObject(), "roleID"))) {
                rights.remove(i);
            }
        }
    }

    private static void removeValue(JsonObject object, String key, String value) {
        List<String> values = strings(object, key);
        values.remove(value);
        put(object, key, values);
    }

    // ---- relation flows

    private JsonObject recipientFlow(String safeId, String sender, String objectId, String flowRef) {
        return flows(safeId, "recipientsBUID").stream().filter(f -> sender.equals(str(f, "senderBUID"))
                        && objectId.equals(str(f, "sendersObjectID")) && flowRef.equals(str(f, "sendersFlowRef")))
                .findFirst().orElseThrow(() -> notFound("relation flow", sender + "/" + objectId + "/" + flowRef));
    }

    private Object answerFlow(Call c, List<String> a) throws IOException {
        String safeId = safeId(safe(c, a.get(0)));
        JsonObject flow = recipientFlow(safeId, c.requiredForm("senderBUID"), c.requiredForm("sendersObjectID"),
                c.requiredForm("sendersFlowRef"));
        String answer = c.requiredForm("flowAcceptanceState");
        if (!answer.equals("A") && !answer.equals("R")) {
            throw badRequest("FLOW_STATE_INVALID", "flowAcceptanceState must be A or R");
        }
        flow.addProperty("recipientsFlowAcceptanceState", answer);
        state.touch(safeId, false, null);
        return pick(flow, FLOW_KEYS);
    }

    private Object deleteFlow(Call c, List<String> a) {
        String safeId = safeId(safe(c, a.get(0)));
        state.relationFlows.remove(recipientFlow(safeId, c.requiredQuery("senderBUID"),
                c.requiredQuery("sendersObjectID"), c.requiredQuery("sendersFlowRef")));
        state.touch(safeId, false, null);
        return null;
    }

    // ---- robots, home structure, model

    /** The robot becomes an authorized user of the safe (a Membership with userID == robotUserId). */
    private Object createRobot(Call c, List<String> a) throws IOException {
        JsonObject safe = safe(c, a.get(0));
        String safeId = safeId(safe);
        if (isPassphraseSafe(safe)) {
            throw badRequest("ROBOT_NOT_ALLOWED", "A passphrase safe cannot be synced offline");
        }
        String robotUserId = state.newId("robot");
        JsonObject robot = obj("robotUserId", robotUserId, "safeID", safeId, "robotName", c.form("robotName"),
                "robotType", c.form("robotType"), "hostName", c.form("hostName"), "token", newToken());
        state.robots.add(robot);
        state.memberships.add(obj("safeID", safeId, "userID", robotUserId, "rights", new JsonArray()));
        state.touch(safeId, false, null);
        log("Robot " + robotUserId + " (" + c.form("robotName") + ") created for safe " + safeId);
        return obj("robotToken", str(robot, "token"), "robotDocSafeID", alias(safe), "robotUserId", robotUserId);
    }

    private Object deleteRobot(Call c, List<String> a) {
        String safeId = safeId(safe(c, a.get(0)));
        String robotUserId = c.requiredQuery("robotUserId");
        state.robots.remove(require(inSafe(state.robots, safeId), "robotUserId", robotUserId, "robot"));
        state.memberships.remove(state.membership(safeId, robotUserId));
        state.touch(safeId, false, null);
        return null;
    }

    /** The robot's view: documents in the folders and labels shared with it, plus the safe's structure. */
    private Object homeStructure(Call c, List<String> a) {
        String safeId = str(c.robot, "safeID");
        Set<String> roles = state.robotRoles(c.robot);
        return obj("documents", state.documentsJson(where(documentsOf(safeId),
                        d -> strings(d, "accessorRoleIDs").stream().anyMatch(roles::contains))),
                "folders", pickAll(inSafe(state.folders, safeId), FOLDER_KEYS),
                "labels", pickAll(inSafe(state.labels, safeId), LABEL_KEYS),
                "groups", pickAll(inSafe(state.groups, safeId), GROUP_KEYS));
    }

    /** safeList, folders and labels always; the other blocks as asked by the repeated requestedData. */
    private Object model(Call c, List<String> a) {
        JsonObject safe = access(c, require(state.safes, "safeID", c.requiredQuery("safeOwnerBusinessUnitID"), "safe"), true);
        String safeId = safeId(safe);
        String userId = c.session == null ? null : c.session.userId;
        JsonObject result = obj("safeList", obj("safes", pickAll(userId == null ? List.of(safe) : safesOf(user(c, userId)), SAFE_KEYS)),
                "folders", pickAll(inSafe(state.folders, safeId), FOLDER_KEYS),
                "labels", pickAll(inSafe(state.labels, safeId), LABEL_KEYS));
        for (String block : c.query.getOrDefault("requestedData", List.of())) {
            switch (block) {
                case "FOLDERS", "LABELS" -> {
                    // always sent
                }
                case "NOTIFICATIONCOUNT" -> result.add("notificationCount", notificationCount(safe));
                case "NEWSCOUNT" -> result.add("newsCount", newsCount());
                case "GROUPS" -> result.add("groups", pickAll(inSafe(state.groups, safeId), GROUP_KEYS));
                case "DOCUMENTS" -> result.add("documents", state.documentsJson(documentsOf(safeId)));
                case "PASSWORDS" -> result.add("passwords",
                        pickAll(where(state.passwords, p -> Objects.equals(userId, str(p, "userID"))), PASSWORD_KEYS));
                case "STATICROLEASSIGNEMENTS" -> result.add("staticRoleAssignments", pickAll(where(state.staticRoleAssignments,
                        r -> safeId.equals(str(r, "assigningBUID")) && (userId == null || userId.equals(str(r, "userID")))),
                        STATIC_ROLE_KEYS));
                case "AUTHORIZEDUSERS" -> result.add("authorizedUsers", pickAll(inSafe(state.memberships, safeId), MEMBERSHIP_KEYS));
                case "RELATIONFLOWSASRECIPIENT" -> result.add("relationFlowsAsRecipient", pickAll(flows(safeId, "recipientsBUID"), FLOW_KEYS));
                case "RELATIONFLOWSASSENDER" -> result.add("relationFlowsAsSender", pickAll(flows(safeId, "senderBUID"), FLOW_KEYS));
                case "FAXCONNECTIONS" -> result.add("faxConnections", pickAll(inSafe(state.faxConnections, safeId), TEMPLATE_KEYS));
                default -> throw badRequest("REQUESTEDDATA_INVALID", "Unknown requestedData '" + block + "'");
            }
        }
        return result;
    }

    // ---- documents

    /** Multipart: text parts (title, annotation, sendersBuid, safeIdAlias, accessorRoleId*, groupID, ...) and the file part "document". */
    private Object upload(Call c, List<String> a) throws IOException {
        Map<String, List<String>> fields = new HashMap<>();
        Call.Part file = null;
        for (Call.Part part : c.multipart()) {
            if ("document".equals(part.name())) {
                file = part;
            } else if (part.name() != null) {
                fields.computeIfAbsent(part.name(), k -> new ArrayList<>()).add(part.text());
            }
        }
        if (file == null) {
            throw badRequest("MISSING_DOCUMENT", "The file part 'document' is missing");
        }
        String alias = first(fields, "safeIdAlias");
        String sendersBuid = first(fields, "sendersBuid");
        JsonObject safe = alias != null ? state.safeByAlias(alias) : find(state.safes, "safeID", sendersBuid);
        if (safe == null) {
            throw notFound("safe", required("safeIdAlias", alias != null ? alias : sendersBuid));
        }
        String safeId = safeId(access(c, safe, true));
        List<String> roles = fields.getOrDefault("accessorRoleId", List.of());
        requireRoles(safeId, roles);
        String groupId = first(fields, "groupID");
        if (groupId != null) {
            require(inSafe(state.groups, safeId), "id", groupId, "group");
        }
        String fileName = file.fileName() == null || file.fileName().isBlank() ? "document" : file.fileName();
        String flowRef = first(fields, "sendersFlowRef");
        String documentId = state.newId("doc");
        state.documents.add(obj("docId", documentId, "ownerID", safeId,
                "title", Objects.requireNonNullElse(first(fields, "title"), fileName.replaceFirst("\\.[^.]*$", "")),
                "senderName", str(user(c, c.session.userId), "name"),
                "annotation", Objects.requireNonNullElse(first(fields, "annotation"), ""),
                "effectiveDate", LocalDate.now().toString(), "creationDate", now(),
                "mimeType", Objects.requireNonNullElse(file.contentType(), "application/octet-stream"),
                "fileName", fileName, "revision", 1, "accessorRoleIDs", roles, "groupID", groupId,
                "senderBUID", Objects.requireNonNullElse(sendersBuid, safeId),
                "sendersObjectID", first(fields, "sendersDocumentId"), "sendersFlowRef", flowRef,
                "connectionIds", List.of(), "opened", true, "unread", false, "forwardable", true, "deleted", false));
        state.contents.put(documentId, file.data());
        notifyArrival(find(state.documents, "docId", documentId));
        state.touch(safeId, true, flowRef);
        return obj("docId", documentId);
    }

    /** Only the fields sent change; an empty date clears it, ignoreExpiryDate=true drops the expiry date. */
    private Object changeSummary(Call c, List<String> a) throws IOException {
        JsonObject document = document(c, a.get(0));
        for (String key : List.of("title", "annotation", "senderName", "effectiveDate", "expiryDate")) {
            String value = c.form(key);
            if (value == null) {
                continue;
            } else if (key.equals("title") && value.isBlank()) {
                throw badRequest("TITLE_EMPTY", "A document needs a title");
            } else if (key.endsWith("Date") && !value.isEmpty()) {
                try {
                    value = LocalDate.parse(value).toString();
                } catch (DateTimeParseException e) {
                    throw badRequest("DATE_INVALID", key + " must be yyyy-MM-dd");
                }
            }
            put(document, key, key.endsWith("Date") && value.isEmpty() ? null : value);
        }
        if ("true".equalsIgnoreCase(c.form("ignoreExpiryDate"))) {
            put(document, "expiryDate", null);
        }
        state.touch(str(document, "ownerID"), true, null);
        return null;
    }

    /** A user reading the content marks the document opened; the robot's offline download does not. */
    private Object content(Call c, List<String> a) {
        JsonObject document = document(c, a.get(0));
        if (c.session != null) {
            put(document, "opened", true, "unread", false);
        }
        return new Call.Content(str(document, "mimeType"), state.contents.get(str(document, "docId")));
    }

    private Object updateContent(Call c, List<String> a) throws IOException {
        JsonObject document = document(c, a.get(0));
        Call.Part file = c.multipart().stream().filter(p -> "document".equals(p.name())).findFirst()
                .orElseThrow(() -> badRequest("MISSING_DOCUMENT", "The file part 'document' is missing"));
        state.contents.put(str(document, "docId"), file.data());
        put(document, "revision", document.get("revision").getAsInt() + 1);
        state.touch(str(document, "ownerID"), true, null);
        return null;
    }

    private Object deleteDocument(Call c, List<String> a) {
        JsonObject document = document(c, a.get(0));
        state.documents.remove(document);
        state.contents.remove(str(document, "docId"));
        state.touch(str(document, "ownerID"), true, null);
        return null;
    }

    private Object accessorRoles(Call c, List<String> a) throws IOException {
        JsonObject document = document(c, a.get(0));
        String safeId = str(document, "ownerID");
        List<String> added = c.formAll("addRoleId");
        requireRoles(safeId, added);
        String addGroup = c.form("addGroupId");
        if (addGroup != null) {
            require(inSafe(state.groups, safeId), "id", addGroup, "group");
        }
        List<String> roles = strings(document, "accessorRoleIDs");
        roles.removeAll(c.formAll("removeRoleId"));
        added.stream().filter(r -> !roles.contains(r)).forEach(roles::add);
        put(document, "accessorRoleIDs", roles);
        if (c.form("removeGroupId") != null && c.form("removeGroupId").equals(str(document, "groupID"))) {
            put(document, "groupID", null);
        }
        if (addGroup != null) {
            put(document, "groupID", addGroup);
        }
        state.touch(safeId, true, null);
        return null;
    }

    /** Copies the document into the target safe (recorded for tests as a Forward). */
    private Object forward(Call c, List<String> a) throws IOException {
        JsonObject document = document(c, a.get(0));
        JsonObject source = require(state.safes, "safeID", str(document, "ownerID"), "safe");
        String alias = c.requiredForm("targetSafeIdAlias");
        JsonObject target = state.safeByAlias(alias);
        if (target == null) {
            throw notFound("safe", alias);
        } else if (target == source) {
            throw badRequest("FORWARD_TARGET_INVALID", "A document cannot be forwarded to its own safe");
        } else if (!bool(document, "forwardable")) {
            throw badRequest("NOT_FORWARDABLE", "This document may not be forwarded");
        }
        String copyId = state.newId("doc");
        state.documents.add(put(document.deepCopy(), "docId", copyId, "ownerID", safeId(target),
                "senderName", str(source, "buName"), "senderBUID", safeId(source), "sendersObjectID", str(document, "docId"),
                "sendersFlowRef", "forward", "creationDate", now(), "accessorRoleIDs", List.of(), "connectionIds", List.of(),
                "groupID", null, "supersededDocId", null, "shareId", null, "opened", false, "unread", true));
        state.contents.put(copyId, state.contents.get(str(document, "docId")).clone());
        state.forwards.add(new DocsafeBackend.Forward(str(document, "docId"), safeId(target), copyId));
        notifyArrival(find(state.documents, "docId", copyId));
        log("Forwarded " + str(document, "docId") + " to safe " + safeId(target) + " as " + copyId);
        state.touch(safeId(target), true, "forward");
        return null;
    }

    /** A document that arrives in a safe is a new unread notification there. */
    private void notifyArrival(JsonObject document) {
        state.notifications.add(obj("safeID", str(document, "ownerID"), "notificationEntityType", "Document", "read", false,
                "notificationType", "NewDocument", "historyEventCreationTimeStamp", now(), "title", str(document, "title"),
                "senderName", str(document, "senderName"), "docId", str(document, "docId")));
    }

    private Object secureLink(Call c, List<String> a) throws IOException {
        JsonObject document = document(c, a.get(0));
        String addressee = c.requiredForm("addressee");
        if (!addressee.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw badRequest("ADDRESSEE_INVALID", "'" + addressee + "' is not an e-mail address");
        }
        String shareId = state.newId("share");
        String link = "https://localhost:" + port + "/share/" + shareId;
        put(document, "shareId", shareId);
        state.secureLinks.add(new DocsafeBackend.SecureLink(str(document, "docId"), addressee, link));
        log("E-mail to " + addressee + ": secure link " + link);
        state.touch(str(document, "ownerID"), true, null);
        return null;
    }

    /** The fax connection is found by faxProviderBUID and senderFaxNumber among the safe's fax connections. */
    private Object fax(Call c, List<String> a) {
        JsonObject document = document(c, a.get(0));
        String provider = c.requiredQuery("faxProviderBUID");
        String sender = c.requiredQuery("senderFaxNumber");
        String destination = c.requiredQuery("destinationFaxNumber");
        if (where(inSafe(state.faxConnections, str(document, "ownerID")),
                t -> provider.equals(str(t, "faxProviderBUID")) && sender.equals(str(t, "senderFaxNumber"))).isEmpty()) {
            throw notFound("fax connection", provider + "/" + sender);
        }
        String orderId = state.newId("fax");
        state.faxes.add(new DocsafeBackend.Fax(orderId, str(document, "docId"), provider, sender, destination));
        log("Fax " + orderId + ": document " + str(document, "docId") + " from " + sender + " to " + destination);
        state.touch(str(document, "ownerID"), true, null);
        return obj("faxOrderId", orderId);
    }

    // ---- passwords

    private JsonObject password(Call c, String passwordId) {
        JsonObject password = find(state.passwords, "id", passwordId);
        if (password == null || !c.session.userId.equals(str(password, "userID"))) {
            throw notFound("password", passwordId);
        }
        return password;
    }

    /** Creates (password null; purpose and value required) or changes the fields sent; purpose and value never empty. */
    private Object savePassword(Call c, JsonObject password) throws IOException {
        List<String> keys = List.of("value", "purpose", "associatedIdentity", "identitificationURL", "note");
        for (String key : keys.subList(0, 2)) {
            if (password == null || c.form(key) != null) {
                required(key, c.form(key));
            }
        }
        if (password == null) {
            password = obj("id", state.newId("pw"), "ownedByActor", true, "keyChainId", "kc-" + c.session.userId,
                    "userID", c.session.userId);
            state.passwords.add(password);
        }
        for (String key : keys) {
            if (c.form(key) != null) {
                put(password, key, c.form(key));
            }
        }
        return pick(password, PASSWORD_KEYS);
    }

    private Object deletePassword(Call c, List<String> a) {
        state.passwords.remove(password(c, a.get(0)));
        return null;
    }

    // ---- search, pairing

    /** Recipients that safeSearch resolves: the owner names and DocSafe ids of the safes that contain searchString. */
    private Object suggestions(Call c, List<String> a) {
        String needle = c.requiredQuery("searchString").toLowerCase();
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (JsonObject safe : state.safes) {
            names.add(ownerName(safe));
            names.add(State.alias(safe));
        }
        return State.json(names.stream().filter(n -> n.toLowerCase().contains(needle)).limit(20).toList());
    }

    /** By DocSafe id, else by owner name (an owner's home safe first). */
    private Object safeSearch(Call c, List<String> a) {
        JsonObject safe = state.safeByAlias(a.get(0));
        if (safe == null) {
            safe = state.safes.stream().filter(named -> ownerName(named).equalsIgnoreCase(a.get(0)))
                    .min(Comparator.comparing((JsonObject named) -> !bool(named, "homeBU")))
                    .orElseThrow(() -> notFound("docsafe id", a.get(0)));
        }
        return obj("safeID", safeId(safe), "docsafeID", safe.get("docSafeID"),
                "safeOwnerName", ownerName(safe), "safeOwnerTown", str(safe, "town"));
    }

    private String ownerName(JsonObject safe) {
        JsonObject owner = find(state.users, "identifier", str(safe, "ownerUserID"));
        return owner != null ? str(owner, "name") : str(safe, "buName");
    }

    /** tentativeMode=true only looks the token up; false pairs the portal with the user. */
    private Object idMapping(Call c, List<String> a) throws IOException {
        String mode = c.requiredQuery("tentativeMode");
        if (!mode.equals("true") && !mode.equals("false")) {
            throw badRequest("TENTATIVEMODE_INVALID", "tentativeMode must be true or false");
        }
        JsonObject portal = find(state.portalTokens, "token", required("token", str(c.json(), "token")));
        if (portal == null) {
            throw new ApiError(404, "PORTAL_TOKEN_UNKNOWN", "This code does not belong to any portal");
        } else if (mode.equals("false")) {
            put(portal, "pairedBy", c.session.userId);
            log("Paired portal '" + str(portal, "portalName") + "' with " + c.session.userId);
        }
        return obj("portalName", str(portal, "portalName"));
    }

    // ---- web pages

    private Call.Response page(Call c) throws IOException {
        return switch (c.path) {
            case "/static/terms.html" -> html(200, "Terms of use", "<p>Terms of use of the test backend. Nothing here is binding.</p>");
            case "/static/help.html" -> html(200, "Help", "<p>Sign in, open your safe, upload, file and share documents.</p>");
            case "/static/service.html" -> html(200, "Service description",
                    "<p>The test backend keeps documents, folders, labels and passwords in memory until it stops.</p>");
            case "/auth/login" -> signIn(c);
            case "/auth/complete" -> html(200, "Signed in", "<p>Sign-in complete.</p>");
            default -> html(404, "Not found", "<p>Nothing here.</p>");
        };
    }

    /** GET shows the form; POST checks user and password and sends the browser on to /auth/complete?T=..&TS=.. */
    private Call.Response signIn(Call c) throws IOException {
        if (!c.method.equals("POST")) {
            return loginForm(c.query("lang"), "");
        }
        JsonObject user = find(where(state.users, u -> u.has("login")), "login", c.form("user"));
        if (user == null || !Objects.equals(str(user, "password"), c.form("password"))) {
            return loginForm(c.form("lang"), "<p class=\"error\">Wrong user name or password.</p>");
        }
        String token = newToken();
        String reference = newToken();
        signIns.put(token, new SignIn(reference, str(user, "identifier")));
        return new Call.Response(302, null, null,
                Map.of("Location", "https://localhost:" + port + "/auth/complete?T=" + token + "&TS=" + reference));
    }

    private Call.Response loginForm(String lang, String error) {
        String language = lang == null ? "" : lang.replaceAll("[^A-Za-z-]", "");
        return html(200, "Sign in", error + "<form method=\"post\" action=\"/auth/login\">"
                + "<input type=\"hidden\" name=\"lang\" value=\"" + language + "\">"
                + "<p><label>User <input name=\"user\" autocomplete=\"username\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    private static Call.Response html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Call.Response(status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    // ---- helpers

    /** For handlers that only change state: the call answers 204. */
    private static Object none(Object ignored) {
        return null;
    }

    private static Call.Response json(int status, JsonElement body, Map<String, String> headers) {
        return new Call.Response(status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8), headers);
    }

    private static List<JsonObject> sortedDesc(List<JsonObject> rows, String key) {
        List<JsonObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparing((JsonObject row) -> String.valueOf(str(row, key))).reversed());
        return sorted;
    }

    private static String first(Map<String, List<String>> fields, String key) {
        List<String> values = fields.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static long number(String value, String name) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw badRequest(name.toUpperCase() + "_INVALID", name + " must be a number");
        }
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void log(String message) {
        System.out.println("[standin] " + message);
    }
}

/*
 * Serves every /v1/ request from one handler on a single HTTPS server and keeps all data in static
 * maps. start() resets those maps and the id counter, so each run begins with an empty store and
 * ids counting up from 1, shared by all record kinds. GET files/<name> is answered before any
 * token is read. Every other request has its query, form or multipart body decoded, and its bearer
 * token resolved to a user under the class lock. route then picks a branch from a key built from
 * the method and the path segments, such as "PUT groups/{}/users". Writes check the caller's role
 * in roles and hand an event to Events.trigger, and any Failure or runtime error is sent back as a
 * JSON error body with its status.
 */
package hosts.social;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import hosts.Events;
import hosts.Host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the social server the social half calls: the REST API on
 * https://api.groupmap.example/v1 (files also under api.social-app.example) and the Pusher channel
 * auth on https://api.app.example/v1/auth/broadcasting, all on one address (stubs/etc/hosts).
 * It keeps what it is sent in memory and answers from it: the bearer token is the signed-in
 * e-mail (a user is made the first time a token is seen), groups with their members' roles,
 * messages, points, routes, drawings, posts, their media and comments, devices and uploaded
 * files. Each write is handed to hosts.Events on channel presence-group.&lt;group id&gt;.
 */
public final class SocialServer {

    /** The Pusher app key the app connects with, and the secret the channel auth signs with. */
    public static final String PUSHER_KEY = "YOUR_PUSHER_APP_KEY";
    public static final String PUSHER_SECRET = "social-stand-in-secret";

    static final String FILES = "https://api.social-app.example/v1/files/";
    private static final String[] KINDS = {"users", "groups", "messages", "points", "routes", "drawings",
            "posts", "pictures", "audios", "videos", "comments", "devices"};

    private static HttpsServer server;
    private static final Map<String, Map<Long, JSONObject>> tables = new HashMap<>();
    private static final Map<String, Long> tokens = new HashMap<>();
    /** group id -> (user id -> role) */
    private static final Map<Long, Map<Long, String>> roles = new HashMap<>();
    private static final Set<String> muted = new HashSet<>();
    private static final Map<String, Object[]> files = new HashMap<>();
    private static long nextId;

    private SocialServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        for (String kind : KINDS) {
            tables.put(kind, new LinkedHashMap<Long, JSONObject>());
        }
        tokens.clear();
        roles.clear();
        muted.clear();
        files.clear();
        nextId = 0;
        server = Host.https("api.groupmap.example");
        server.createContext("/v1/", SocialServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A failure the API answers as {"error":{"code":n,"message":"..."}}. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        String type = "application/json";
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override.toUpperCase();
            }
            String path = exchange.getRequestURI().getRawPath().substring("/v1/".length());
            String[] parts = path.split("/");
            if (parts[0].equals("files") && parts.length == 2 && method.equals("GET")) {
                Object[] file;
                synchronized (SocialServer.class) {
                    file = files.get(URLDecoder.decode(parts[1], "UTF-8"));
                }
                if (file == null) {
                    throw new Failure(404, "No such file.");
                }
                Host.reply(exchange, 200, (String) file[0], (byte[]) file[1]);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object[]> uploads = new LinkedHashMap<>();
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), uploads);
            } else {
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (SocialServer.class) {
                JSONObject me = user(auth, !parts[0].equals("auth"));
                answer = route(method, parts, params, uploads, me).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            status = f.status;
            answer = error(f.status, f.getMessage());
        } catch (RuntimeException | JSONException e) {
            status = 400;
            answer = error(400, String.valueOf(e));
        }
        if (System.getenv("HOSTS_SOCIAL_LOG") != null) {
            String text = new String(answer, StandardCharsets.UTF_8);
            System.out.println("social: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
                    + " " + text.substring(0, Math.min(text.length(), 300)));
        }
        Host.reply(exchange, status, type, answer);
    }

    private static byte[] error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object route(String method, String[] p, Map<String, String> q, Map<String, Object[]> uploads,
                                JSONObject me) throws JSONException {
        String head = p[0];
        String key = method + " " + head + (p.length > 1 ? "/{}" : "") + (p.length > 2 ? "/" + p[2] : "");
        switch (key) {
            case "POST auth/{}":
                return broadcastingAuth(q, me);
            case "POST files":
                return upload(uploads);
            case "GET users":
                return page(tables.get("users").values(), q, me, null);
            case "GET users/{}":
                return render("users", userById(p[1], me), me, includes(q));
            case "PUT users/{}": {
                JSONObject user = userById(p[1], me);
                if (user != me) {
                    throw new Failure(403, "This action is unauthorized.");
                }
                copy(q, user, "username", "full_name", "gender", "birthday", "locale", "avatar");
                if (q.containsKey("avatar")) {
                    user.put("avatar_url", FILES + q.get("avatar"));
                }
                touch(user);
                return render("users", user, me, null);
            }
            case "GET users/{}/groups": {
                long uid = userById(p[1], me).getLong("id");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject g : tables.get("groups").values()) {
                    if (roles.get(g.getLong("id")).containsKey(uid)) {
                        list.add(g);
                    }
                }
                return page(list, q, me, "groups");
            }
            case "GET categories":
                return page(categories(), q, me, null);
            case "GET groups":
            case "GET clients/{}/groups": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject g : tables.get("groups").values()) {
                    String type = g.optString("type");
                    if (head.equals("clients") ? type.equals("channel") : type.equals("open") || type.equals("channel")) {
                        list.add(g);
                    }
                }
                return page(list, q, me, "groups");
            }
            case "POST groups": {
                if (empty(q.get("name"))) {
                    throw new Failure(422, "The name field is required.");
                }
                JSONObject g = insert("groups", q, "type", "name", "short_name", "description", "avatar", "category_id");
                g.put("avatar_url", q.containsKey("avatar") ? FILES + q.get("avatar") : JSONObject.NULL);
                if (q.containsKey("category_id")) {
                    g.put("category_id", Long.parseLong(q.get("category_id")));
                }
                Map<Long, String> members = new LinkedHashMap<>();
                members.put(me.getLong("id"), "owner");
                roles.put(g.getLong("id"), members);
                return render("groups", g, me, null);
            }
            case "GET groups/{}":
                return render("groups", find("groups", p[1]), me, includes(q));
            case "PUT groups/{}": {
                JSONObject g = find("groups", p[1]);
                need(g, me, "owner", "administrator");
                copy(q, g, "name", "short_name", "description", "avatar");
                if (q.containsKey("avatar")) {
                    g.put("avatar_url", FILES + q.get("avatar"));
                }
                if (q.containsKey("category_id")) {
                    g.put("category_id", Long.parseLong(q.get("category_id")));
                }
                touch(g);
                trigger(g, "group.updated", render("groups", g, null, null));
                return render("groups", g, me, null);
            }
            case "PUT groups/{}/settings": {
                JSONObject g = find("groups", p[1]);
                need(g, me, "owner", "administrator", "member");
                String flag = g.getLong("id") + ":" + me.getLong("id");
                if ("1".equals(q.get("muted"))) {
                    muted.add(flag);
                } else if ("0".equals(q.get("muted"))) {
                    muted.remove(flag);
                }
                return render("groups", g, me, null);
            }
            case "GET groups/{}/users": {
                JSONObject g = find("groups", p[1]);
                return page(members(g), q, me, null);
            }
            case "POST groups/{}/users":
            case "PUT groups/{}/users":
            case "DELETE groups/{}/users":
                return membership(method, find("groups", p[1]), q, me);
            case "GET groups/{}/messages":
            case "GET groups/{}/points":
            case "GET groups/{}/routes":
            case "GET groups/{}/drawings":
            case "GET groups/{}/posts": {
                JSONObject g = find("groups", p[1]);
                return page(children(p[2], "group_id", g.getLong("id")), q, me, p[2]);
            }
            case "GET points/{}":
            case "GET routes/{}":
            case "GET drawings/{}":
            case "GET posts/{}":
                return render(head, find(head, p[1]), me, includes(q));
            case "POST messages":
            case "POST points":
            case "POST routes":
            case "POST drawings":
            case "POST posts":
                return create(head, q, me);
            case "PUT messages/{}":
            case "PUT points/{}":
            case "PUT routes/{}":
            case "PUT posts/{}":
                return update(head, find(head, p[1]), q, me);
            case "POST points/{}/children":
            case "POST routes/{}/children":
            case "POST drawings/{}/children":
                return share(head, find(head, p[1]), q, me);
            case "POST pictures":
            case "POST audios":
            case "POST videos": {
                JSONObject point = find("points", q.get("point_id"));
                need(find("groups", String.valueOf(point.getLong("group_id"))), me, "owner", "administrator", "member");
                JSONObject media = insert(head, q, "filename");
                media.put("point_id", point.getLong("id"));
                media.put("url", q.containsKey("filename") ? FILES + q.get("filename") : JSONObject.NULL);
                mediaEvent(head, media, "created");
                return media;
            }
            case "POST comments": {
                String type = q.containsKey("point_id") ? "points" : "posts";
                JSONObject target = find(type, q.get(type.equals("points") ? "point_id" : "post_id"));
                need(find("groups", String.valueOf(target.getLong("group_id"))), me, "owner", "administrator", "member");
                JSONObject comment = insert("comments", q, "content");
                comment.put("user_id", me.getLong("id"));
                comment.put("commentable_type", type.equals("points") ? "point" : "post");
                comment.put("commentable_id", target.getLong("id"));
                trigger(find("groups", String.valueOf(target.getLong("group_id"))), "comment.created",
                        new JSONObject().put("comment", comment).put("creator", render("users", me, null, null)));
                return comment;
            }
            case "POST devices": {
                JSONObject device = insert("devices", q, "manufacturer", "model", "platform", "platform_ver", "fcm_token", "client_id");
                device.put("user_id", me.getLong("id"));
                return deviceJson(device);
            }
            case "PUT devices/{}": {
                JSONObject device = own(find("devices", p[1]), me);
                copy(q, device, "platform_ver", "fcm_token");
                touch(device);
                return deviceJson(device);
            }
            case "DELETE devices/{}": {
                JSONObject device = own(find("devices", p[1]), me);
                tables.get("devices").remove(device.getLong("id"));
                return deviceJson(device);
            }
            case "DELETE messages/{}":
            case "DELETE points/{}":
            case "DELETE routes/{}":
            case "DELETE drawings/{}":
            case "DELETE posts/{}":
                return delete(head, find(head, p[1]), me);
            case "DELETE pictures/{}":
            case "DELETE audios/{}":
            case "DELETE videos/{}": {
                JSONObject media = find(head, p[1]);
                JSONObject point = find("points", String.valueOf(media.getLong("point_id")));
                need(find("groups", String.valueOf(point.getLong("group_id"))), me, "owner", "administrator", "member");
                media.put("deleted_at", now());
                touch(media);
                mediaEvent(head, media, "deleted");
                return media;
            }
            default:
                throw new Failure(404, "No route " + method + " /v1/" + String.join("/", p));
        }
    }

    // ---- identity

    /** The caller named by the bearer token; a new token makes its user unless it must be known. */
    private static JSONObject user(String auth, boolean create) throws Failure, JSONException {
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7 || auth.equals("Bearer null")) {
            throw new Failure(401, "Unauthenticated.");
        }
        String email = auth.substring(7).trim();
        Long id = tokens.get(email);
        if (id != null) {
            return tables.get("users").get(id);
        }
        if (!create) {
            throw new Failure(403, "Unknown token.");
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("email", email);
        fields.put("username", email.contains("@") ? email.substring(0, email.indexOf('@')) : email);
        fields.put("full_name", fields.get("username"));
        JSONObject user = insert("users", fields, "email", "username", "full_name", "gender", "birthday", "locale", "avatar");
        user.put("avatar_url", JSONObject.NULL);
        tokens.put(email, user.getLong("id"));
        return user;
    }

    private static JSONObject userById(String id, JSONObject me) throws Failure {
        return id.equals("me") ? me : find("users", id);
    }

    private static JSONObject broadcastingAuth(Map<String, String> q, JSONObject me) throws Failure, JSONException {
        String socket = q.get("socket_id");
        String channel = q.get("channel_name");
        if (socket == null || channel == null) {
            throw new Failure(422, "socket_id and channel_name are required.");
        }
        if (channel.startsWith("presence-group.")) {
            need(find("groups", channel.substring("presence-group.".length())), me, "owner", "administrator", "member");
        }
        String data = new JSONObject().put("user_id", String.valueOf(me.getLong("id")))
                .put("user_info", new JSONObject().put("username", me.get("username")).put("avatar_url", me.get("avatar_url")))
                .toString();
        return new JSONObject().put("auth", PUSHER_KEY + ":" + sign(socket + ":" + channel + ":" + data))
                .put("channel_data", data);
    }

    /** HMAC-SHA256 of text with PUSHER_SECRET, in lower-case hex. */
    public static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(PUSHER_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- members

    private static List<JSONObject> members(JSONObject g) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<Long, String> member : roles.get(g.getLong("id")).entrySet()) {
            list.add(new JSONObject(tables.get("users").get(member.getKey()).toString()).put("role", member.getValue()));
        }
        return list;
    }

    private static String role(JSONObject g, JSONObject user) throws JSONException {
        return user == null ? null : roles.get(g.getLong("id")).get(user.getLong("id"));
    }

    private static void need(JSONObject g, JSONObject me, String... allowed) throws Failure, JSONException {
        if (!Arrays.asList(allowed).contains(role(g, me))) {
            throw new Failure(403, "This action is unauthorized.");
        }
    }

    /** Join, invite, approve, promote, accept, kick and quit on /groups/{g}/users. */
    private static Object membership(String method, JSONObject g, Map<String, String> q, JSONObject me)
            throws Failure, JSONException {
        Map<Long, String> members = roles.get(g.getLong("id"));
        long meId = me.getLong("id");
        long target = q.containsKey("user_id") ? find("users", q.get("user_id")).getLong("id") : meId;
        String current = members.get(target);
        String event;
        if (method.equals("POST")) {
            if (current != null) {
                throw new Failure(422, "The user is already in the group.");
            }
            if (target == meId) {
                String type = g.optString("type");
                members.put(target, type.equals("open") || type.equals("channel") ? "member" : "expectant");
            } else {
                need(g, me, "owner", "administrator", "member");
                members.put(target, "invitee");
            }
            event = "member.created";
        } else if (method.equals("PUT")) {
            if (current == null) {
                throw new Failure(404, "The user is not in the group.");
            }
            if (target == meId && current.equals("invitee")) {
                members.put(target, "member");
            } else {
                need(g, me, "owner", "administrator");
                String role = q.containsKey("role") ? q.get("role") : "member";
                if (current.equals("owner") || !Arrays.asList("administrator", "member").contains(role)) {
                    throw new Failure(403, "This action is unauthorized.");
                }
                members.put(target, role);
            }
            event = "member.updated";
        } else {
            if (current == null) {
                throw new Failure(404, "The user is not in the group.");
            }
            if (target != meId) {
                need(g, me, "owner", "administrator");
                if (current.equals("owner")) {
                    throw new Failure(403, "This action is unauthorized.");
                }
            }
            members.remove(target);
            event = "member.deleted";
        }
        JSONObject user = new JSONObject(tables.get("users").get(target).toString())
                .put("role", members.containsKey(target) ? members.get(target) : JSONObject.NULL);
        trigger(g, event, new JSONObject().put("user", user).put("group", render("groups", g, null, null)));
        return new JSONObject().put("group_id", g.getLong("id")).put("user_id", target)
                .put("role", user.get("role"));
    }

    // ---- group content

    private static final Map<String, String[]> FIELDS = new HashMap<>();

    static {
        FIELDS.put("messages", new String[]{"type", "content", "filename", "resource_type", "resource_id"});
        FIELDS.put("points", new String[]{"parent_id", "type", "title", "description", "emoji", "params"});
        FIELDS.put("routes", new String[]{"parent_id", "title", "description", "tracking_duration", "color"});
        FIELDS.put("drawings", new String[]{"parent_id", "filename"});
        FIELDS.put("posts", new String[]{"title", "content", "cover"});
    }

    private static String single(String kind) {
        return kind.substring(0, kind.length() - 1);
    }

    private static JSONObject create(String kind, Map<String, String> q, JSONObject me)
            throws Failure, JSONException {
        JSONObject g = find("groups", q.get("group_id"));
        need(g, me, "owner", "administrator", "member");
        JSONObject record = insert(kind, q, FIELDS.get(kind));
        record.put("user_id", me.getLong("id"));
        record.put("group_id", g.getLong("id"));
        content(kind, record, q);
        trigger(g, single(kind) + ".created", wrap(kind, record, "creator", me, g));
        return render(kind, record, me, null);
    }

    /** What each kind keeps besides its plain fields. */
    private static void content(String kind, JSONObject record, Map<String, String> q) throws JSONException {
        switch (kind) {
            case "messages":
                if (q.containsKey("is_announcement")) {
                    record.put("is_announcement", "1".equals(q.get("is_announcement")));
                } else if (!record.has("is_announcement")) {
                    record.put("is_announcement", false);
                }
                String file = record.isNull("filename") ? record.optString("content") : record.getString("filename");
                record.put("url", files.containsKey(file) ? FILES + file : JSONObject.NULL);
                break;
            case "points":
                number(q, record, "lat", "lng");
                break;
            case "routes":
                if (q.containsKey("coordinates")) {
                    record.put("coordinates", new JSONArray(q.get("coordinates")));
                } else if (!record.has("coordinates")) {
                    record.put("coordinates", new JSONArray());
                }
                if (!record.isNull("tracking_duration")) {
                    record.put("tracking_duration", Integer.parseInt(record.get("tracking_duration").toString()));
                }
                break;
            case "drawings":
                number(q, record, "tl_lat", "tl_lng", "tr_lat", "tr_lng", "bl_lat", "bl_lng");
                record.put("url", record.isNull("filename") ? JSONObject.NULL : FILES + record.getString("filename"));
                break;
            case "posts":
                record.put("url_prefix", FILES);
                break;
            default:
        }
    }

    private static JSONObject update(String kind, JSONObject record, Map<String, String> q, JSONObject me)
            throws Failure, JSONException {
        JSONObject g = find("groups", String.valueOf(record.getLong("group_id")));
        mine(record, g, me);
        copy(q, record, FIELDS.get(kind));
        content(kind, record, q);
        touch(record);
        trigger(g, single(kind) + ".updated", wrap(kind, record, "updater", me, g));
        return render(kind, record, me, null);
    }

    private static JSONObject delete(String kind, JSONObject record, JSONObject me) throws Failure, JSONException {
        JSONObject g = find("groups", String.valueOf(record.getLong("group_id")));
        mine(record, g, me);
        if (kind.equals("messages")) {
            tables.get(kind).remove(record.getLong("id"));
        } else {
            record.put("deleted_at", now());
            touch(record);
        }
        trigger(g, single(kind) + ".deleted", wrap(kind, record, "deleter", me, g));
        return render(kind, record, me, null);
    }

    /** Copies a point, route or drawing into another group (its parent_id the original). */
    private static JSONObject share(String kind, JSONObject record, Map<String, String> q, JSONObject me)
            throws Failure, JSONException {
        JSONObject from = find("groups", String.valueOf(record.getLong("group_id")));
        need(from, me, "owner", "administrator", "member");
        JSONObject to = find("groups", q.get("group_id"));
        need(to, me, "owner", "administrator", "member");
        JSONObject copy = new JSONObject(record.toString());
        long id = ++nextId;
        String time = now();
        copy.put("id", id).put("parent_id", record.getLong("id")).put("group_id", to.getLong("id"))
                .put("user_id", me.getLong("id")).put("created_at", time).put("updated_at", time);
        tables.get(kind).put(id, copy);
        trigger(to, single(kind) + ".shared", wrap(kind, copy, "sharer", me, to));
        return render(kind, copy, me, null);
    }

    /** Only the writer, or the group's owner or administrators, change or delete a record. */
    private static void mine(JSONObject record, JSONObject g, JSONObject me) throws Failure, JSONException {
        if (record.getLong("user_id") != me.getLong("id")) {
            need(g, me, "owner", "administrator");
        }
    }

    private static JSONObject wrap(String kind, JSONObject record, String who, JSONObject me, JSONObject g)
            throws JSONException {
        return new JSONObject().put(single(kind), render(kind, record, null, null))
                .put(who, render("users", me, null, null)).put("group", render("groups", g, null, null));
    }

    private static void mediaEvent(String kind, JSONObject media, String what) throws Failure, JSONException {
        JSONObject point = find("points", String.valueOf(media.getLong("point_id")));
        trigger(find("groups", String.valueOf(point.getLong("group_id"))), single(kind) + "." + what,
                new JSONObject().put(single(kind), media).put("point", render("points", point, null, null)));
    }

    private static void trigger(JSONObject g, String event, JSONObject data) throws JSONException {
        Events.trigger("presence-group." + g.getLong("id"), event, data.toString());
    }

    private static List<JSONObject> children(String kind, String field, long id) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject record : tables.get(kind).values()) {
            if (record.getLong(field) == id) {
                list.add(record);
            }
        }
        return list;
    }

    private static JSONObject deviceJson(JSONObject device) throws JSONException {
        return new JSONObject(device.toString()).put("platformVer", device.get("platform_ver"))
                .put("fcmToken", device.get("fcm_token"));
    }

    private static JSONObject own(JSONObject record, JSONObject me) throws Failure, JSONException {
        if (record.getLong("user_id") != me.getLong("id")) {
            throw new Failure(403, "This action is unauthorized.");
        }
        return record;
    }

    // ---- files and categories

    /** A file above the server's upload limit (-Dhosts.social.maxUpload bytes, 100 MB) fails, as Laravel answers it. */
    private static JSONObject upload(Map<String, Object[]> uploads) throws JSONException {
        for (Map.Entry<String, Object[]> part : uploads.entrySet()) {
            if (((byte[]) part.getValue()[2]).length > Long.getLong("hosts.social.maxUpload", 100 << 20)) {
                throw new Failure(422, "The " + part.getKey() + " failed to upload.");
            }
        }
        JSONObject answer = new JSONObject();
        for (Map.Entry<String, Object[]> part : uploads.entrySet()) {
            String original = (String) part.getValue()[0];
            String name = (++nextId) + "-" + original.replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(name, new Object[]{part.getValue()[1], part.getValue()[2]});
            answer.put(part.getKey(), new JSONObject().put("mime", part.getValue()[1]).put("filename", name)
                    .put("url", FILES + name));
        }
        return answer;
    }

    private static List<JSONObject> categories() throws Failure, JSONException {
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("hosts.social.categories", "stubs/hosts/social/categories.json"))),
                    StandardCharsets.UTF_8));
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
            return list;
        } catch (IOException e) {
            throw new Failure(500, "categories: " + e);
        }
    }

    // ---- rendering

    /** nested includes of the query: include=points:limit(5):updated_after(...),routes */
    private static Map<String, Map<String, String>> includes(Map<String, String> q) {
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        if (q == null || !q.containsKey("include")) {
            return map;
        }
        for (String item : q.get("include").split(",")) {
            String[] bits = item.split(":");
            Map<String, String> params = new HashMap<>();
            for (int i = 1; i < bits.length; i++) {
                int open = bits[i].indexOf('(');
                if (open > 0 && bits[i].endsWith(")")) {
                    params.put(bits[i].substring(0, open), bits[i].substring(open + 1, bits[i].length() - 1));
                }
            }
            map.put(bits[0], params);
        }
        return map;
    }

    private static JSONObject render(String kind, JSONObject record, JSONObject me,
                                     Map<String, Map<String, String>> include) throws JSONException, Failure {
        JSONObject out = new JSONObject(record.toString());
        if (kind.equals("groups")) {
            String role = role(record, me);
            out.put("role", role != null ? role : JSONObject.NULL);
            out.put("muted", me != null && muted.contains(record.getLong("id") + ":" + me.getLong("id")));
            out.put("status", JSONObject.NULL);
        }
        if (include == null) {
            return out;
        }
        for (Map.Entry<String, Map<String, String>> inc : include.entrySet()) {
            String sub = inc.getKey();
            if (!tables.containsKey(sub) || sub.equals("devices") && !kind.equals("users")) {
                continue;
            }
            List<JSONObject> list;
            if (kind.equals("groups") && sub.equals("users")) {
                list = members(record);
            } else if (kind.equals("users") && sub.equals("groups")) {
                list = new ArrayList<>();
                for (JSONObject g : tables.get("groups").values()) {
                    if (roles.get(g.getLong("id")).containsKey(record.getLong("id"))) {
                        list.add(g);
                    }
                }
            } else if (kind.equals("points") || kind.equals("posts")) {
                list = sub.equals("comments")
                        ? commentsOf(single(kind), record.getLong("id"))
                        : children(sub, "point_id", record.getLong("id"));
            } else {
                list = children(sub, kind.equals("users") ? "user_id" : "group_id", record.getLong("id"));
            }
            out.put(sub, page(list, inc.getValue(), me, sub));
        }
        return out;
    }

    private static List<JSONObject> commentsOf(String type, long id) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : tables.get("comments").values()) {
            if (c.getString("commentable_type").equals(type) && c.getLong("commentable_id") == id) {
                list.add(c);
            }
        }
        return list;
    }

    /** One page {items,count,total,limit,sort,order,page} of records the query's filters keep. */
    private static JSONObject page(java.util.Collection<JSONObject> all, Map<String, String> q, JSONObject me,
                                   String kind) throws JSONException, Failure {
        List<JSONObject> kept = new ArrayList<>();
        String trashed = q.get("only_trashed");
        long after = q.containsKey("updated_after") ? parse(q.get("updated_after")) : Long.MIN_VALUE;
        for (JSONObject r : all) {
            boolean deleted = r.has("deleted_at") && !r.isNull("deleted_at");
            if (trashed == null ? deleted : trashed.equals("1") && !deleted) {
                continue;
            }
            if (r.has("updated_at") && parse(r.getString("updated_at")) < after
                    || !matches(q.get("type"), r.opt("type")) || !matches(q.get("role"), r.opt("role"))
                    || !anyOf(q, r, "username", "email", "phone")
                    || q.containsKey("is_announcement") && r.has("is_announcement")
                    && r.getBoolean("is_announcement") != q.get("is_announcement").equals("1")) {
                continue;
            }
            kept.add(r);
        }
        if ("desc".equals(q.get("order"))) {
            Collections.reverse(kept);
        }
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20;
        int page = q.containsKey("page") ? Math.max(1, Integer.parseInt(q.get("page"))) : 1;
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * limit; i < kept.size() && i < page * limit; i++) {
            items.put(kind == null ? kept.get(i) : render(kind, kept.get(i), me, includes(q)));
        }
        return new JSONObject().put("items", items).put("count", items.length()).put("total", kept.size())
                .put("limit", limit).put("sort", q.containsKey("sort") ? q.get("sort") : "id")
                .put("order", q.containsKey("order") ? q.get("order") : "asc").put("page", page);
    }

    /** A look-up by name, e-mail or phone: with any of these asked for, r must hold one of the values asked. */
    private static boolean anyOf(Map<String, String> q, JSONObject r, String... fields) {
        boolean asked = false;
        for (String field : fields) {
            asked |= q.containsKey(field);
            if (q.containsKey(field) && matches(q.get(field), r.opt(field))) {
                return true;
            }
        }
        return !asked;
    }

    private static boolean matches(String wanted, Object value) {
        return wanted == null || value != null && Arrays.asList(wanted.split(",")).contains(value.toString());
    }

    // ---- records

    private static JSONObject find(String kind, String id) throws Failure {
        JSONObject record = null;
        try {
            record = id == null ? null : tables.get(kind).get(Long.parseLong(id));
        } catch (NumberFormatException e) {
            // an id that is no number names nothing
        }
        if (record == null) {
            throw new Failure(404, "No " + single(kind) + " " + id + ".");
        }
        return record;
    }

    /** A new record of kind with the given fields (null where not sent) and its dates. */
    private static JSONObject insert(String kind, Map<String, String> q, String... fields) throws JSONException {
        JSONObject record = new JSONObject();
        long id = ++nextId;
        record.put("id", id);
        for (String field : fields) {
            record.put(field, q.containsKey(field) ? q.get(field) : JSONObject.NULL);
        }
        String time = now();
        record.put("created_at", time).put("updated_at", time);
        if (!kind.equals("users") && !kind.equals("groups") && !kind.equals("devices")) {
            record.put("deleted_at", JSONObject.NULL);
        }
        tables.get(kind).put(id, record);
        return record;
    }

    private static void copy(Map<String, String> q, JSONObject record, String... fields) throws JSONException {
        for (String field : fields) {
            if (q.containsKey(field)) {
                record.put(field, q.get(field));
            }
        }
    }

    private static void number(Map<String, String> q, JSONObject record, String... fields) throws JSONException {
        for (String field : fields) {
            if (q.containsKey(field)) {
                record.put(field, Double.parseDouble(q.get(field)));
            } else if (!record.has(field)) {
                record.put(field, 0.0);
            }
        }
    }

    private static void touch(JSONObject record) throws JSONException {
        record.put("updated_at", now());
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    private static long parse(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
        } catch (ParseException e) {
            throw new Failure(422, "Not a date: " + date);
        }
    }

    // ---- request reading

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** The parts of a multipart body: field name -> {file name, content type, bytes}. */
    private static void multipart(byte[] body, String boundary, Map<String, Object[]> parts) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher type = java.util.regex.Pattern.compile("Content-Type: *(\\S+)").matcher(head);
            if (!name.find()) {
                continue;
            }
            String data = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String filename = file.find() ? file.group(1) : name.group(1);
            parts.put(name.group(1), new Object[]{filename.substring(filename.lastIndexOf('/') + 1),
                    type.find() ? type.group(1) : "application/octet-stream", data.getBytes(StandardCharsets.ISO_8859_1)});
        }
    }
}

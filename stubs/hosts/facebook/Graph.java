package hosts.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import hosts.Host;

/**
 * Stand-in for the Facebook Graph API (graph.facebook.com) as the app and the Facebook SDK's login
 * call it: {@code me}, {@code me/permissions/publish_video}, {@code {user}/live_videos} and
 * {@code {live video id}} read, update and end. A user access token is the user's identity (user id
 * = token, name = the part before '@'); live videos are kept in memory with their owner.
 */
public final class Graph {
    private static HttpsServer server;
    private static final Map<String, JSONObject> videos = new HashMap<>();

    private Graph() {
    }

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = Host.https("graph.facebook.com");
        server.createContext("/", Graph::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        server = null;
        videos.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        read(ex.getRequestURI().getRawQuery(), p);
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (raw.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(raw, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("multipart/form-data"))
            multipart(body, type.substring(type.indexOf("boundary=") + 9), p);
        else
            read(body, p);
        String path = ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/").replaceFirst("^/+", "");
        String method = "POST".equals(ex.getRequestMethod()) && p.containsKey("method") ? p.get("method").toUpperCase() : ex.getRequestMethod();
        try {
            synchronized (Graph.class) {
                answer(ex, method, path, p);
            }
        } catch (JSONException e) {
            error(ex, 1, "An unknown error occurred");
        }
    }

    private static void answer(HttpExchange ex, String method, String path, Map<String, String> p) throws IOException, JSONException {
        String token = p.get("access_token");
        String user = token != null && !token.isEmpty() && token.indexOf('|') < 0 ? token : null;
        if (user != null && (path.equals("me") || path.equals(user)) && method.equals("GET")) {
            String name = user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
            JSONObject me = new JSONObject().put("id", user).put("name", name).put("first_name", name)
                    .put("last_name", "").put("link", "https://www.facebook.com/" + user);
            // With no fields asked for, this returns every kept field (id, name, first_name,
            // last_name, link). The Graph API returns only id and name by default.
            json(ex, 200, only(me, p.get("fields")));
            return;
        }
        if (user != null && path.equals("me/permissions/publish_video") && method.equals("DELETE")) {
            // Answers success without revoking anything, since no permissions are kept here. The
            // Graph API removes the permission, so later calls would lack it.
            json(ex, 200, new JSONObject().put("success", true));
            return;
        }
        if (user != null && path.equals(user + "/live_videos") && method.equals("POST")) {
            String id = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 1000000000000000L);
            String key = "FB-" + id + "-0-" + UUID.randomUUID().toString().replace("-", "");
            JSONObject video = new JSONObject().put("id", id).put("owner", user)
                    .put("title", p.containsKey("title") ? p.get("title") : "")
                    .put("description", p.containsKey("description") ? p.get("description") : "")
                    .put("is_spherical", "true".equals(p.get("is_spherical")))
                    .put("privacy", p.containsKey("privacy") ? p.get("privacy") : "{\"value\":\"SELF\"}")
                    .put("status", "UNPUBLISHED").put("seconds_left", 14400)
                    .put("stream_url", "rtmps://live-api-s.facebook.com:443/rtmp/" + key)
                    .put("permalink_url", "/" + user + "/videos/" + id + "/");
            videos.put(id, video);
            json(ex, 200, new JSONObject().put("id", id).put("stream_url", video.getString("stream_url")));
            return;
        }
        JSONObject video = videos.get(path);
        if (user != null && video != null && video.getString("owner").equals(user)) {
            if (method.equals("GET")) {
                json(ex, 200, only(video, p.get("fields")));
                return;
            }
            if (method.equals("POST")) {
                if ("true".equals(p.get("end_live_video"))) {
                    video.put("status", "VOD").put("seconds_left", 0);
                }
                for (String field : new String[]{"title", "description"})
                    if (p.containsKey(field))
                        video.put(field, p.get(field));
                if (p.containsKey("is_spherical"))
                    video.put("is_spherical", "true".equals(p.get("is_spherical")));
                json(ex, 200, new JSONObject().put("success", true));
                return;
            }
        }
        if (user == null && (path.equals("me") || path.startsWith("me/") || path.endsWith("/live_videos"))) {
            Host.reply(ex, 400, "application/json", new JSONObject().put("error", new JSONObject()
                    .put("message", "An active access token must be used to query information about the current user.")
                    .put("type", "OAuthException").put("code", 2500)).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        error(ex, 100, "Unsupported " + method.toLowerCase() + " request. Object with ID '" + path + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.");
    }

    /** The object with just the fields asked for (all when none are named), id always. */
    private static JSONObject only(JSONObject o, String fields) throws JSONException {
        if (fields == null)
            return o;
        JSONObject out = new JSONObject().put("id", o.get("id"));
        for (String f : fields.split(","))
            if (o.has(f.trim()))
                out.put(f.trim(), o.get(f.trim()));
        return out;
    }

    private static void read(String form, Map<String, String> into) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void multipart(String body, String boundary, Map<String, String> into) {
        for (String part : body.split("--" + boundary)) {
            int name = part.indexOf("name=\"");
            int start = part.indexOf("\r\n\r\n");
            if (name < 0 || start < 0)
                continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(start + 4);
            into.put(key, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
    }

    private static void json(HttpExchange ex, int status, JSONObject o) throws IOException {
        Host.reply(ex, status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        try {
            json(ex, 400, new JSONObject().put("error", new JSONObject().put("message", message)
                    .put("type", "GraphMethodException").put("code", code)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}

package hosts.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import hosts.Host;

/**
 * Stand-in for the update servers: testapi.vendor.example/v2.1 answers the firmware record
 * ({@code /fw_updates/{id}}) and the newest app release ({@code /clients/{client}/sw_updates}) from
 * data/updates.json beside this file, and testapi.updates.example/v2.1 serves their files from
 * data/files with their Content-Length. Both names share one address of the hosts file.
 */
public final class UpdateServer {

    private static final File DATA = new File("stubs/hosts/update/data");
    private static HttpsServer server;

    private UpdateServer() {
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = Host.https("testapi.vendor.example");
            server.createContext("/v2.1/", UpdateServer::answer);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v2.1".length());
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        try {
            if (host.startsWith("testapi.updates.example")) {
                sendFile(exchange, path);
                return;
            }
            JSONObject updates = new JSONObject(new String(Files.readAllBytes(new File(DATA, "updates.json").toPath()), StandardCharsets.UTF_8));
            String[] parts = path.split("/");
            if (parts.length == 3 && parts[1].equals("fw_updates")) {
                JSONObject record = find(updates.getJSONArray("fw_updates"), parts[2]);
                if (record != null) {
                    Host.reply(exchange, 200, "application/json", record.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            } else if (parts.length == 4 && parts[1].equals("clients") && parts[3].equals("sw_updates")) {
                Host.reply(exchange, 200, "application/json", new JSONObject()
                        .put("items", newestFirst(updates.getJSONArray("sw_updates"), exchange.getRequestURI().getQuery()))
                        .toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Host.reply(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not found\"}}".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Host.reply(exchange, 500, "application/json", ("{\"error\":{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A record with its file's address on the download host. */
    private static JSONObject find(JSONArray records, String id) throws Exception {
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            if (record.getString("id").equals(id)) {
                return new JSONObject(record.toString()).put("download_url", "/files/" + record.getString("filename"));
            }
        }
        return null;
    }

    /** The releases by created_at, newest first, as many as the query's limit allows. */
    private static JSONArray newestFirst(JSONArray records, String query) throws Exception {
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            sorted.add(find(records, records.getJSONObject(i).getString("id")));
        }
        sorted.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        int limit = sorted.size();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("limit=")) {
                limit = Math.min(limit, Integer.parseInt(pair.substring(6)));
            }
        }
        return new JSONArray(sorted.subList(0, limit));
    }

    private static void sendFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(DATA, path);
        if (!path.startsWith("/files/") || path.contains("..") || !file.isFile()) {
            Host.reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}

package hosts.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for a JieLi Wi-Fi camera, the device behind the JieLi SDK stand-in
 * (com.jieli.lib.dv.control.DeviceClient): commands as JSON lines on TCP 3333, each answered by
 * notifications (topic, params, errorType); the media list and the files over HTTP on 8080. It
 * keeps its settings by topic, its record state and a card: a folder the run fills (DCIM/ holds
 * the clips). Started only by tests and runs behind the licence gate, on a 127.x address; it stops
 * by itself after ten minutes.
 */
public class JieliCamera {
    private static final String MEDIA_LIST = "media_list.json";
    private final String address;
    private final File folder;
    /** topic -> its params, as the camera notifies them; PHOTO_QUALITY goes last (access granted) */
    public final Map<String, Map<String, String>> settings = new LinkedHashMap<>();
    private ServerSocket control;
    private HttpServer http;

    public JieliCamera(String address, File folder) {
        this.address = address;
        this.folder = folder;
        topic("VIDEO_CTRL", "status", "0");
        topic("VIDEO_MIC", "mic", "1");
        topic("LIGHT_FRE", "fre", "50");
        // The card's total and free space stay at these fixed values: writing or deleting clips
        // never changes them, whereas a camera reports its own card.
        topic("TF_CAP", "total", "16000", "left", "8000");
        topic("KEEP_ALIVE_INTERVAL", "timeout", "6000");
        topic("PHOTO_QUALITY", "qua", "2");
    }

    private void topic(String name, String... pairs) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        settings.put(name, params);
    }

    public void start() throws Exception {
        new File(folder, "DCIM").mkdirs();
        InetAddress at = InetAddress.getByName(address);
        control = new ServerSocket(3333, 4, at);
        new Thread(() -> {
            while (!control.isClosed()) {
                try {
                    final Socket s = control.accept();
                    new Thread(() -> serve(s), "jieli-session").start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "jieli-3333").start();
        http = HttpServer.create(new InetSocketAddress(at, 8080), 4);
        http.createContext("/", this::file);
        http.start();
        Thread timer = new Thread(() -> {
            try { Thread.sleep(600_000); } catch (InterruptedException e) { }
            stop();
        });
        timer.setDaemon(true);
        timer.start();
    }

    public void stop() {
        try { control.close(); } catch (Exception e) { }
        if (http != null) http.stop(0);
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject request = new JSONObject(line);
                for (JSONObject n : answer(request.getString("op"), request.optString("topic"), request.optJSONObject("params"), request.optJSONArray("files"))) {
                    out.write((n.toString() + "\n").getBytes("UTF-8"));
                    out.flush();
                }
            }
        } catch (Exception e) {
            // the phone closed the session
        }
    }

    private static JSONObject notice(String topic, Map<String, String> params, int errorType) throws Exception {
        JSONObject n = new JSONObject().put("topic", topic).put("errorType", errorType);
        if (params != null) n.put("params", new JSONObject(params));
        return n;
    }

    private synchronized java.util.List<JSONObject> answer(String op, String topic, JSONObject params, JSONArray files) throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        switch (op) {
            case "ACCESS": // the camera tells all its settings
                for (Map.Entry<String, Map<String, String>> e : settings.entrySet())
                    out.add(notice(e.getKey(), e.getValue(), 0));
                break;
            case "GET":
                out.add(settings.containsKey(topic) ? notice(topic, settings.get(topic), 0) : notice(topic, null, 4));
                break;
            case "PUT": {
                Map<String, String> kept = settings.get(topic);
                if (kept == null || params == null) {
                    out.add(notice(topic, null, 4));
                    break;
                }
                for (Iterator<String> k = params.keys(); k.hasNext(); ) {
                    String key = k.next();
                    kept.put(key, params.getString(key));
                }
                out.add(notice(topic, kept, 0));
                break;
            }
            case "RECORD": {
                boolean start = Boolean.parseBoolean(params.getString("start"));
                Map<String, String> ctrl = settings.get("VIDEO_CTRL");
                if (start == ctrl.get("status").equals("1")) {
                    out.add(notice("VIDEO_CTRL", ctrl, 3));
                    break;
                }
                ctrl.put("status", start ? "1" : "0");
                if (!start) {
                    Map<String, String> finish = new LinkedHashMap<>();
                    finish.put("desc", new JSONObject().put("f", "DCIM/" + write("MOV", ".MOV").getName()).toString());
                    out.add(notice("VIDEO_FINISH", finish, 0));
                }
                out.add(notice("VIDEO_CTRL", ctrl, 0));
                break;
            }
            case "PHOTO": {
                Map<String, String> desc = new LinkedHashMap<>();
                desc.put("desc", new JSONObject().put("f", "DCIM/" + write("PIC", ".JPG").getName()).toString());
                out.add(notice("PHOTO_CTRL", desc, 0));
                break;
            }
            case "MEDIA": { // the list is written as a file the phone fetches over HTTP
                Map<String, String> path = new LinkedHashMap<>();
                path.put("path", MEDIA_LIST);
                out.add(notice("FORWARD_MEDIA_FILES_LIST", path, 0));
                break;
            }
            case "DELETE": {
                boolean all = true;
                for (int i = 0; i < files.length(); i++) {
                    File f = new File(folder, files.getString(i));
                    all &= f.isFile() && f.delete();
                }
                out.add(notice("FILES_DELETE", new LinkedHashMap<>(), all ? 0 : 4));
                break;
            }
            default: // stream open/close, keep-alive: nothing to tell
                break;
        }
        return out;
    }

    private File write(String prefix, String ending) throws Exception {
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File dcim = new File(folder, "DCIM");
        File f = new File(dcim, name + ending);
        for (int i = 1; f.exists(); i++) f = new File(dcim, name + "_" + i + ending);
        // A clip or photo here is one line of text under a media file name, not footage, so
        // whatever fetches and decodes it gets no picture or video.
        Files.write(f.toPath(), (prefix + " taken by the JieLi stand-in\n").getBytes("UTF-8"));
        return f;
    }

    /** GET /media_list.json (the card's DCIM files) or GET /DCIM/name (that file). */
    private void file(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        int status = 200;
        try {
            if (path.equals(MEDIA_LIST)) {
                JSONArray list = new JSONArray();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                for (File f : new File(folder, "DCIM").listFiles())
                    list.put(new JSONObject().put("f", "DCIM/" + f.getName()).put("s", String.valueOf(f.length()))
                            .put("t", format.format(new Date(f.lastModified()))));
                body = new JSONObject().put("file_list", list).toString().getBytes("UTF-8");
            } else {
                File f = new File(folder, path);
                if (path.contains("..") || !f.isFile()) throw new java.io.FileNotFoundException(path);
                body = Files.readAllBytes(f.toPath());
            }
        } catch (Exception e) {
            status = 404;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

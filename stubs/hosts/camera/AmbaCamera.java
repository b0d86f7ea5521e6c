/*
 * Runs a JSON command session on TCP 7878, with one thread per connection, and pushes file bytes
 * over a single reused connection accepted on 8787. All sessions share the settings, record state,
 * working folder and session token in memory. start must run before any client connects, and a
 * daemon timer calls stop after ten minutes.
 */
package hosts.camera;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for a Wi-Fi camera of the Amba kind (brisavio.camera.client.CameraClient): JSON
 * commands on TCP 7878 (msg_id 257 starts the session), file data on TCP 8787. It keeps its
 * settings, its record state and a card: a folder the run fills (DCIM/ holds the clips); started only by
 * tests and runs behind the licence gate, on a 127.x address. It stops by itself after ten minutes.
 */
public class AmbaCamera {
    private static final String CARD = "/tmp/fuse_d/", ROOT = CARD + "DCIM/";
    private final String address;
    private final File folder;
    /** camera setting name -> current value, and its options (null: free text) */
    public final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, String[]> options = new LinkedHashMap<>();
    private ServerSocket control, data;
    private volatile Socket dataSocket;
    private volatile OutputStream controlOut;
    private int token = 0;
    private String cwd = ROOT;
    private long recordStart;

    public AmbaCamera(String address, File folder) {
        this.address = address;
        this.folder = folder;
        option("app_status", "idle", "idle", "record");
        option("app_mode", "video", "video", "photo");
        option("video_resolution", "1920x1080 30P 16:9", "1920x1080 30P 16:9", "1280x720 60P 16:9");
        option("video_quality", "S.Fine", "S.Fine", "Fine", "Normal");
        option("driver_id", "", (String[]) null);
    }

    private void option(String name, String value, String... values) {
        settings.put(name, value);
        options.put(name, values);
    }

    public void start() throws Exception {
        new File(folder, "DCIM").mkdirs();
        InetAddress at = InetAddress.getByName(address);
        control = new ServerSocket(7878, 4, at);
        data = new ServerSocket(8787, 4, at);
        new Thread(() -> accept(control), "amba-7878").start();
        Thread timer = new Thread(() -> {
            try { Thread.sleep(600_000); } catch (InterruptedException e) { }
            stop();
        });
        timer.setDaemon(true);
        timer.start();
    }

    public void stop() {
        try { control.close(); } catch (Exception e) { }
        try { data.close(); } catch (Exception e) { }
        try { if (dataSocket != null) dataSocket.close(); } catch (Exception e) { }
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                new Thread(() -> serve(s), "amba-session").start();
            } catch (Exception e) {
                return;
            }
        }
    }

    /** Reads brace-balanced JSON commands and answers each. */
    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            controlOut = socket.getOutputStream();
            StringBuilder text = new StringBuilder();
            int level = 0, c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
                if (c == '{') level++;
                else if (c == '}' && --level == 0) {
                    JSONObject request = new JSONObject(text.toString());
                    text.setLength(0);
                    JSONObject answer = answer(request);
                    if (answer != null) send(answer);
                }
            }
        } catch (Exception e) {
            // the phone closed the session
        }
    }

    private synchronized void send(JSONObject message) throws Exception {
        controlOut.write(message.toString().getBytes("UTF-8"));
        controlOut.flush();
    }

    private JSONObject reply(int msgId, int rval) throws Exception {
        return new JSONObject().put("msg_id", msgId).put("rval", rval);
    }

    private JSONObject answer(JSONObject request) throws Exception {
        int msgId = request.getInt("msg_id");
        String param = request.optString("param", null);
        if (msgId != 257 && request.optInt("token", -1) != token) return reply(msgId, -4);
        switch (msgId) {
            case 257: // session start
                return reply(msgId, 0).put("param", token = token + 1);
            case 258: // session end
                return reply(msgId, 0);
            case 11: // operating mode and folders
                return reply(msgId, 0).put("model", "Amba stand-in").put("brand", "Stand-in")
                        .put("media_folder", ROOT).put("event_folder", "/tmp/fuse_d/EVENT/");
            case 3: { // all settings
                JSONArray all = new JSONArray();
                for (Map.Entry<String, String> e : settings.entrySet())
                    all.put(new JSONObject().put(e.getKey(), e.getValue()));
                return reply(msgId, 0).put("param", all);
            }
            case 9: { // options of one setting
                String[] values = options.get(param);
                if (!settings.containsKey(param)) return reply(msgId, -9);
                JSONObject r = reply(msgId, 0).put("param", param)
                        .put("permission", param.equals("app_status") ? "readonly" : "settable");
                if (values != null) r.put("options", new JSONArray(values));
                return r;
            }
            case 1: { // read a setting
                String type = request.optString("type");
                if (!settings.containsKey(type)) return reply(msgId, -9);
                return reply(msgId, 0).put("type", type).put("param", settings.get(type));
            }
            case 2: { // write a setting
                String type = request.optString("type");
                String[] values = options.get(type);
                if (!settings.containsKey(type) || param == null) return reply(msgId, -9);
                if (values != null && !java.util.Arrays.asList(values).contains(param)) return reply(msgId, -14);
                settings.put(type, param);
                return reply(msgId, 0).put("type", type);
            }
            case 5: // free space, in KB
                return reply(msgId, 0).put("param", folder.getUsableSpace() / 1024);
            case 13: // battery
                // The battery is always reported as "100" in this stub, whatever happens, whereas
                // a real camera reports its actual charge.
                return reply(msgId, 0).put("param", "100");
            case 15: // no zoom
                return reply(msgId, -9);
            case 259: // stream type
            case 260: // viewfinder stop
                return reply(msgId, 0);
            case 513: // record start
                if (settings.get("app_status").equals("record")) return reply(msgId, -21);
                settings.put("app_status", "record");
                recordStart = System.currentTimeMillis();
                return reply(msgId, 0);
            case 514: { // record stop: the clip lands in the folder
                if (!settings.get("app_status").equals("record")) return reply(msgId, -21);
                settings.put("app_status", "idle");
                write("MOV", ".MP4");
                return reply(msgId, 0);
            }
            case 515: // record time
                return reply(msgId, 0).put("param", settings.get("app_status").equals("record")
                        ? (System.currentTimeMillis() - recordStart) / 1000 : 0);
            case 769: // take a photo
                return reply(msgId, 0).put("param", ROOT + write("PIC", ".JPG").getName());
            case 770:
                return reply(msgId, 0);
            case 1284: // working folder
                return reply(msgId, 0).put("pwd", cwd);
            case 1283: // change folder
                cwd = param;
                return reply(msgId, 0);
            case 1282: { // listing of the working folder ("name/" for a folder)
                JSONArray listing = new JSONArray();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                File dir = file(cwd);
                File[] files = dir != null && dir.isDirectory() ? dir.listFiles() : new File[0];
                for (File f : files)
                    listing.put(new JSONObject().put(f.getName() + (f.isDirectory() ? "/" : ""),
                            f.length() + " bytes|" + format.format(new Date(f.lastModified()))));
                return reply(msgId, 0).put("listing", listing);
            }
            case 1281: { // delete
                File f = file(param);
                return reply(msgId, f != null && f.isFile() && f.delete() ? 0 : -26);
            }
            case 1026: { // file details
                File f = file(param);
                if (f == null || !f.isFile()) return reply(msgId, -26);
                return reply(msgId, 0).put("size", f.length())
                        .put("media_type", f.getName().endsWith(".JPG") ? "jpg" : "mov");
            }
            case 1285: // file data, sent on 8787
            case 1025: { // thumbnail: the camera keeps none apart, it sends the file
                File f = file(param);
                if (f == null || !f.isFile()) return reply(msgId, -26);
                long offset = request.optLong("offset", 0);
                JSONObject r = reply(msgId, 0).put("size", f.length());
                if (msgId == 1025) r.put("md5sum", md5(f));
                send(r);
                sendData(f, offset);
                if (msgId == 1285)
                    send(new JSONObject().put("msg_id", 7).put("type", "get_file_complete").put("param", param));
                return null;
            }
            default:
                return reply(msgId, -9);
        }
    }

    /** The card's file at a camera path (under /tmp/fuse_d/), or null. */
    private File file(String path) {
        if (path == null || !path.startsWith(CARD)) return null;
        File f = new File(folder, path.substring(CARD.length()));
        return f.exists() ? f : null;
    }

    private File write(String prefix, String ending) throws Exception {
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File dcim = new File(folder, "DCIM");
        File f = new File(dcim, name + ending);
        for (int i = 1; f.exists(); i++) f = new File(dcim, name + "_" + i + ending);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            // Clips and photos hold only this one line of text in this stub, whereas a real camera
            // writes encoded video or image data.
            out.write((prefix + " taken by the Amba stand-in\n").getBytes("UTF-8"));
        }
        return f;
    }

    /**
     * The phone's data connection. The phone connects it before it asks for data and closes it
     * when its transfers run out, so a connection it has closed gives way to the one it made since
     * (taken here, not by a thread of its own, which a busy machine could run too late).
     */
    private Socket dataSocket() throws Exception {
        Socket s = dataSocket;
        if (s != null) {
            s.setSoTimeout(1);
            try {
                if (s.getInputStream().read() == -1) {
                    s.close();
                    s = null;
                }
            } catch (SocketTimeoutException e) {
                // still open
            }
        }
        if (s == null) {
            data.setSoTimeout(30000);
            dataSocket = s = data.accept();
        }
        return s;
    }

    private void sendData(File f, long offset) throws Exception {
        Socket s = dataSocket();
        try (InputStream in = new FileInputStream(f)) {
            in.skip(offset);
            byte[] buf = new byte[8192];
            int n;
            OutputStream out = s.getOutputStream();
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        }
    }

    private static String md5(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}

package hosts.camera;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Novatek-chip Wi-Fi camera, as NovatekCameraClient speaks to it: HTTP
 * /?custom=1&cmd=N[&par=|&str=] with XML replies (Function Cmd/Status/Value, the 3014 list of
 * every setting, the 3015 list of the card's files), and the TCP 3333 notification socket, held
 * open while the app is connected. It keeps the values it is set, records (2001) and takes photos
 * (1001) into the card folder, serves the card's files (with ?custom=1&cmd=4001 thumbnails) and
 * deletes them (4003).
 */
public class NovatekCamera extends CameraHttp {
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    /** Setting command to its value (an option index or a string). */
    private final Map<String, String> values = new LinkedHashMap<>();
    private final ServerSocket notify;
    private long recordStart;
    private final List<Socket> listeners = new CopyOnWriteArrayList<>();

    public NovatekCamera(String address, File card) throws IOException {
        super(address, 80, card);
        values.put("3001", "1");   // mode: 0 photo, 1 video, 2 playback
        values.put("2002", "0");   // video resolution
        values.put("2003", "1");   // loop recording
        values.put("2005", "6");   // exposure
        values.put("2007", "1");   // audio
        values.put("2016", "0");   // recording
        values.put("3010", "");    // format
        values.put("3011", "");    // reset
        // Battery (3019) and free space (3017) stay at these fixed values, because their own case
        // in command answers them and only the default branch stores values; a camera reports its
        // real levels instead.
        values.put("3019", "5");   // battery
        values.put("3017", "1024"); // free space
        notify = new ServerSocket();
        notify.bind(new InetSocketAddress(InetAddress.getByName(address), 3333));
    }

    @Override
    public CameraHttp start() {
        Thread t = new Thread(() -> {
            while (!notify.isClosed()) {
                try {
                    Socket s = notify.accept();
                    listeners.add(s);
                    Thread reader = new Thread(() -> {
                        try (Socket held = s; InputStream in = held.getInputStream()) {
                            while (in.read() >= 0) { /* the app sends nothing; held until it closes */ }
                        } catch (IOException e) {
                            // closed
                        }
                        listeners.remove(s);
                    }, "novatek notify");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "novatek 3333");
        t.setDaemon(true);
        t.start();
        return super.start();
    }

    @Override
    public void stop() {
        try {
            notify.close();
        } catch (IOException e) {
            // already closed
        }
        super.stop();
    }

    /** Pushes a status to every app connected on 3333 (1 recording started, 2 stopped). */
    private void push(int status) {
        byte[] msg = (HEAD + status("3020", status, "")).getBytes(StandardCharsets.UTF_8);
        for (Socket s : listeners)
            try {
                s.getOutputStream().write(msg);
                s.getOutputStream().flush();
            } catch (IOException e) {
                listeners.remove(s);
            }
    }

    /** The value the camera holds for a setting command. */
    public synchronized String get(String cmd) {
        return values.get(cmd);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        List<String[]> q = query(ex);
        String cmd = param(q, "cmd");
        String path = ex.getRequestURI().getPath();
        if (cmd == null || cmd.equals("4001") && !path.equals("/")) {
            serveFile(ex, file(path));
            return;
        }
        String body;
        synchronized (this) {
            body = command(cmd, param(q, "par"), param(q, "str"));
        }
        reply(ex, 200, "text/xml", (HEAD + body).getBytes(StandardCharsets.UTF_8));
    }

    private static String status(String cmd, int status, String extra) {
        return "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n" + extra + "</Function>\n";
    }

    private String command(String cmd, String par, String str) throws IOException {
        switch (cmd) {
            case "3012":
                return status(cmd, 0, "<String>NVT_STANDIN_V1.0</String>\n");
            case "3023":
            case "3016":
                return status(cmd, 0, "");
            case "3002": {
                StringBuilder sb = new StringBuilder("<Function>\n");
                for (String c : new String[] {"1001", "2001", "3037"}) sb.append("<Cmd>").append(c).append("</Cmd>\n");
                for (String c : values.keySet()) sb.append("<Cmd>").append(c).append("</Cmd>\n");
                return sb.append("</Function>\n").toString();
            }
            case "3014": {
                StringBuilder sb = new StringBuilder("<Function>\n");
                for (Map.Entry<String, String> e : values.entrySet())
                    if (!e.getValue().isEmpty())
                        sb.append("<Cmd>").append(e.getKey()).append("</Cmd>\n<Status>").append(e.getValue()).append("</Status>\n");
                return sb.append("</Function>\n").toString();
            }
            case "3037": // the mode as the camera reports it
                return status(cmd, 0, "<Value>" + new String[] {"4", "1", "3"}[Integer.parseInt(values.get("3001"))] + "</Value>\n");
            case "3017":
            case "3019":
                return status(cmd, 0, "<Value>" + values.get(cmd) + "</Value>\n");
            case "2016": // seconds recorded so far
                return status(cmd, 0, "<Value>" + (recordStart == 0 ? 0 : (System.currentTimeMillis() - recordStart) / 1000) + "</Value>\n");
            case "2001":
                if ("1".equals(par)) {
                    values.put("2016", "1");
                    recordStart = System.currentTimeMillis();
                    push(1);
                } else if ("1".equals(values.get("2016"))) {
                    values.put("2016", "0");
                    recordStart = 0;
                    push(2);
                    // The clip is a few bytes of text with an .MP4 name, not video, and the photo
                    // under 1001 is likewise text with a .JPG name.
                    record("CARDV/MOVIE", "MOV_", ".MP4", "clip".getBytes(StandardCharsets.UTF_8));
                }
                return status(cmd, 0, "");
            case "1001": {
                File f = record("CARDV/PHOTO", "IMG_", ".JPG", "photo".getBytes(StandardCharsets.UTF_8));
                return status(cmd, 0, "<File>\n<Name>" + f.getName() + "</Name>\n<FPATH>" + xml(camera(f)) + "</FPATH>\n</File>\n");
            }
            case "3015": {
                StringBuilder sb = new StringBuilder("<LIST>\n");
                for (String dir : new String[] {"CARDV/MOVIE", "CARDV/PHOTO"})
                    for (File f : files(dir))
                        sb.append("<ALLFile><File>\n<NAME>").append(xml(f.getName())).append("</NAME>\n<FPATH>").append(xml(camera(f)))
                                .append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIMECODE>0</TIMECODE>\n<TIME>")
                                .append(date(f).replace('-', '/')).append("</TIME>\n<ATTR>32</ATTR>\n</File></ALLFile>\n");
                return sb.append("</LIST>\n").toString();
            }
            case "4003": {
                File f = str == null ? null : file(str.replace("A:", "").replace('\\', '/'));
                return status(cmd, f != null && f.isFile() && f.delete() ? 0 : -1, "");
            }
            case "3010":
                // Formatting here only deletes the files in the two folders. Anything else in the
                // card folder stays and no setting changes, whereas formatting a camera's card
                // erases all of it.
                for (String dir : new String[] {"CARDV/MOVIE", "CARDV/PHOTO"})
                    for (File f : files(dir)) f.delete();
                return status(cmd, 0, "");
            default:
                if (values.containsKey(cmd)) {
                    if (par != null || str != null) values.put(cmd, par != null ? par : str);
                    return status(cmd, 0, "");
                }
                return status(cmd, -256, "");
        }
    }

    /** The camera's own spelling of a card path: A:\CARDV\MOVIE\F.MP4. */
    private String camera(File f) {
        return "A:" + path(f).replace('/', '\\');
    }
}

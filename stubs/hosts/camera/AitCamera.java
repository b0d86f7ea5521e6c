package hosts.camera;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for an AIT-chip Wi-Fi camera, as AitCameraClient speaks to it: HTTP
 * /cgi-bin/Config.cgi?action=get|set|del|dir|reardir|lock|GetSta&property=..., plain-text replies
 * ("0\nOK\n" then property=value lines; XML pages for folder listings). It keeps the properties it
 * is set, records and takes photos into the card folder, serves the card's files (and their
 * thumbnails under /thumb) and deletes them.
 */
public class AitCamera extends CameraHttp {
    private final Map<String, String> props = new LinkedHashMap<>();
    private final Set<File> locked = new HashSet<>();
    private long recordStart;
    private int listed;

    public AitCamera(String address, File card) throws IOException {
        super(address, 80, card);
        reset();
    }

    private synchronized void reset() {
        props.clear();
        props.put("Camera.Preview.MJPEG.status.record", "Standby");
        props.put("Camera.Preview.MJPEG.status.recordtime", "0");
        props.put("Camera.Preview.MJPEG.status.mute", "Off");
        props.put("Camera.Preview.RTSP.av", "1");
        props.put("Camera.Menu.FWversion", "AIT_V1.0.0");
        props.put("Camera.Menu.UIMode", "VIDEO");
        props.put("Camera.Menu.List.UIMode", "VIDEO,CAMERA");
        props.put("Camera.Menu.VideoRes", "1080P30");
        props.put("Camera.Menu.AWB", "Auto");
        props.put("Camera.Menu.EV", "EV0");
        props.put("Camera.Menu.Flicker", "50Hz");
        props.put("Camera.Menu.VideoClipTime", "3MIN");
        props.put("TimeSettings", new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss", Locale.ENGLISH).format(new Date()));
        props.put("FactoryReset", "");
        props.put("Net.WIFI_AP.SSID", "AIT-CAM");
        props.put("Net.WIFI_AP.CryptoKey", "12345678");
        props.put("Net.Dev.1.Type", "AP");
    }

    /** A property as the camera holds it now. */
    public synchronized String get(String property) {
        return props.get(property);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/cgi-bin/Config.cgi")) {
            serveFile(ex, file(path.startsWith("/thumb/") ? path.substring(6) : path));
            return;
        }
        List<String[]> q = query(ex);
        String action = param(q, "action");
        String property = param(q, "property");
        String body;
        synchronized (this) {
            body = command(action == null ? "" : action, property, q);
        }
        reply(ex, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private String command(String action, String property, List<String[]> q) throws IOException {
        if (property == null) return "701\nInvalid\n";
        switch (action) {
            case "get":
                return read(property);
            case "set":
                return set(q);
            case "del": {
                File f = file(property.replace('$', '/'));
                return !locked.contains(f) && f.isFile() && f.delete() ? "0\nOK\n" : "723\nNo such file\n";
            }
            case "dir":
                return list(property, q);
            case "reardir":
                return list(property + "/Rear", q);
            case "lock": {
                File f = file(property.replace('$', '/'));
                return f.isFile() && locked.add(f) ? "0\nOK\n" : "723\nNo such file\n";
            }
            case "GetSta":
                return "0\nOK\n";
            case "setcamid":
                props.put(property, param(q, "value"));
                return "0\nOK\n";
            default:
                return "701\nInvalid action\n";
        }
    }

    private String read(String property) {
        if (recordStart > 0)
            props.put("Camera.Preview.MJPEG.status.recordtime", String.valueOf(System.currentTimeMillis() - recordStart));
        StringBuilder sb = new StringBuilder("0\nOK\n");
        boolean all = property.endsWith("*");
        String prefix = all ? property.substring(0, property.length() - 1) : property;
        for (Map.Entry<String, String> e : props.entrySet())
            if (all ? e.getKey().startsWith(prefix) : e.getKey().equalsIgnoreCase(prefix))
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return sb.toString();
    }

    /** Each property/value pair in turn; Video record|capture, UIMode, Playback, SD0, FactoryReset, Net act. */
    private String set(List<String[]> q) throws IOException {
        String property = null;
        for (String[] p : q) {
            if (p[0].equals("property")) {
                property = p[1];
            } else if (p[0].equals("value") && property != null) {
                String value = p[1];
                if (property.equals("Video") && value.equals("record")) {
                    if (recordStart == 0) {
                        recordStart = System.currentTimeMillis();
                        props.put("Camera.Preview.MJPEG.status.record", "Recording");
                    } else {
                        recordStart = 0;
                        props.put("Camera.Preview.MJPEG.status.record", "Standby");
                        props.put("Camera.Preview.MJPEG.status.recordtime", "0");
                        record("DCIM", "MOV_", ".MP4", "clip".getBytes(StandardCharsets.UTF_8));
                    }
                } else if (property.equals("Video") && value.equals("capture")) {
                    record("DCIM", "IMG_", ".JPG", "photo".getBytes(StandardCharsets.UTF_8));
                } else if (property.equals("UIMode")) {
                    props.put("Camera.Menu.UIMode", value);
                } else if (property.equals("Playback")) {
                    if (!value.equals("heartbeat"))
                        props.put("Camera.Menu.Playback", value.equals("enter") ? "running" : "stopped");
                } else if (property.equals("SD0") || property.equals("SD1")) {
                    for (File f : files("DCIM")) f.delete();
                } else if (property.equals("FactoryReset")) {
                    reset();
                    return "0\nOK\n";
                } else if (property.equals("Net") || property.equals("Net.Dev.1.Type")) {
                    // a network restart: nothing to keep
                } else {
                    // the set commands name a menu property in full or by its last part
                    String known = property;
                    for (String k : props.keySet())
                        if (k.equalsIgnoreCase(property) || k.toLowerCase(Locale.ENGLISH).endsWith("." + property.toLowerCase(Locale.ENGLISH))) known = k;
                    props.put(known, value);
                }
                property = null;
            }
        }
        return "0\nOK\n";
    }

    /** One page of a card folder: from is the first index, -1 the next page after the last one. */
    private String list(String folder, List<String[]> q) {
        List<File> all = files(folder);
        int count = Integer.parseInt(param(q, "count") == null ? "16" : param(q, "count"));
        int from = Integer.parseInt(param(q, "from") == null ? "0" : param(q, "from"));
        if (from < 0) from = listed;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DCIM>\n");
        int i = from;
        for (; i < all.size() && i < from + count; i++) {
            File f = all.get(i);
            boolean video = f.getName().toUpperCase(Locale.ENGLISH).endsWith(".MP4");
            sb.append("<file>\n<name>").append(xml(path(f))).append("</name>\n")
                    .append("<format").append(video ? " size=\"1920x1080\" fps=\"30\" time=\"10\"" : "").append('>')
                    .append(video ? "mov" : "jpeg").append("</format>\n")
                    .append("<size>").append(f.length()).append("</size>\n")
                    .append("<attr>").append(locked.contains(f) ? "R" : "RW").append("</attr>\n")
                    .append("<time>").append(date(f)).append("</time>\n</file>\n");
        }
        listed = i;
        return sb.append("</DCIM>\n0\nOK\n").toString();
    }
}

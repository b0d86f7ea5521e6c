package hosts.camera;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a HiSilicon-chip Wi-Fi camera, as HisnetCamera speaks to it: HTTP
 * /cgi-bin/hisnet/NAME.cgi?&-key=value with CGI replies (var x="..."; lines, a bare "Success", or
 * SvrFuncResult="code" on failure). It registers the phone, reports its attributes and work state,
 * keeps the work-mode parameters it is set, records (workmodecmd start/stop) into the card folder,
 * lists, describes, serves and deletes the card's files.
 */
public class HisiliconCamera extends CameraHttp {
    private static final String DIR = "sd/DCIM/100HSCAM";
    private final Map<String, String> params = new LinkedHashMap<>();
    private String workmode = "NORM_REC";
    private boolean running;
    private String client;

    public HisiliconCamera(String address, File card) throws IOException {
        super(address, 80, card);
        params.put("NORM_REC-MEDIAMODE", "1080P30");
    }

    /** The work state as the camera holds it: mode and whether it is running. */
    public synchronized String state() {
        return workmode + (running ? " running" : " idle");
    }

    /** A work-mode parameter (mode-TYPE) as the camera holds it. */
    public synchronized String param(String key) {
        return params.get(key);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/cgi-bin/hisnet/")) {
            serveFile(ex, file(path));
            return;
        }
        String name = path.substring("/cgi-bin/hisnet/".length()).replace(".cgi", "");
        List<String[]> q = query(ex);
        String body;
        synchronized (this) {
            body = command(name, q);
        }
        reply(ex, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String arg(List<String[]> q, String key) {
        return param(q, "-" + key);
    }

    private static String vars(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            sb.append("var ").append(pairs[i]).append("=\"").append(pairs[i + 1]).append("\";\r\n");
        return sb.toString();
    }

    private static String fail() {
        return vars("SvrFuncResult", "-1");
    }

    private String command(String name, List<String[]> q) throws IOException {
        switch (name) {
            case "client":
                client = "register".equals(arg(q, "operation")) ? arg(q, "ip") : null;
                return "Success\r\n";
            case "getdeviceattr":
                return vars("model", "HS-STANDIN", "softversion", "HS_V1.0");
            case "getworkstate":
                return vars("workmode", workmode, "running", String.valueOf(running));
            case "getworkmode":
                return vars("workmode", workmode);
            case "getworkmodeparamcapability":
                if ("MEDIAMODE".equals(arg(q, "type")))
                    return vars("capability", "1080P30,720P30,");
                return fail();
            case "getworkmodeparam": {
                String value = params.get(arg(q, "workmode") + "-" + arg(q, "type"));
                return value == null ? fail() : vars("value", value);
            }
            case "setworkmodeparam": {
                String key = arg(q, "workmode") + "-" + arg(q, "type");
                if (!params.containsKey(key)) return fail();
                params.put(key, arg(q, "value"));
                return "Success\r\n";
            }
            case "setworkmode":
                workmode = arg(q, "workmode");
                return "Success\r\n";
            case "workmodecmd":
                if ("start".equals(arg(q, "cmd"))) {
                    running = true;
                } else if (running) {
                    running = false;
                    record(DIR, "MOV_", ".MP4", "clip".getBytes(StandardCharsets.UTF_8));
                }
                return "Success\r\n";
            case "getfilecount":
                return vars("count", String.valueOf(files(DIR).size()));
            case "getfilelist": {
                StringBuilder sb = new StringBuilder();
                for (File f : files(DIR)) sb.append(path(f).substring(1)).append(';');
                return sb.append("\r\n").toString();
            }
            case "getfileinfo": {
                File f = file(arg(q, "name"));
                if (!f.isFile()) return fail();
                return vars("create", date(f).replace('-', '/'), "size", String.valueOf(f.length()), "time", "10000");
            }
            case "deletefile": {
                File f = file(arg(q, "name"));
                return f.isFile() && f.delete() ? "Success\r\n" : fail();
            }
            default:
                return fail();
        }
    }
}

/*
 * Wraps a JDK HttpServer on a 127.x address only, using a four-thread daemon pool, and sends every
 * path to the subclass's handle. Any exception becomes a 500 reply carrying the exception text.
 * Subclasses get helpers that map camera paths onto the card folder, write timestamped media files
 * with an _N suffix on name clashes, serve files from an open-ended Range start, and parse raw
 * query pairs.
 */
package hosts.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The part the camera stand-ins share: a plain HTTP server on a loopback address (the camera as
 * the phone's Wi-Fi gateway), the card as a folder the run fills, and files served from it.
 */
abstract class CameraHttp {
    protected final File card;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "camera stand-in");
        t.setDaemon(true);
        return t;
    });

    protected CameraHttp(String address, int port, File card) throws IOException {
        if (!address.startsWith("127.")) throw new IllegalArgumentException("loopback only: " + address);
        this.card = card;
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
        });
    }

    /** Answers one request; files not claimed by the camera's commands go to serveFile. */
    protected abstract void handle(HttpExchange ex) throws IOException;

    public CameraHttp start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The card's file at a camera path ("/DCIM/A.MP4"). */
    public File file(String path) {
        return new File(card, path.startsWith("/") ? path.substring(1) : path);
    }

    /** Media files of a card folder, by name. */
    protected List<File> files(String folder) {
        File[] all = file(folder).listFiles(f -> f.isFile() && !f.isHidden());
        if (all == null) return new ArrayList<>();
        Arrays.sort(all);
        return new ArrayList<>(Arrays.asList(all));
    }

    /** The camera path of a card file. */
    protected String path(File f) {
        return "/" + card.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    protected static String date(File f) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(f.lastModified()));
    }

    /** Writes a new media file, as the camera does at the end of a clip or a shot. */
    protected File record(String folder, String prefix, String ext, byte[] data) throws IOException {
        File dir = file(folder);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File f = new File(dir, prefix + stamp + ext);
        for (int i = 1; f.exists(); i++) f = new File(dir, prefix + stamp + "_" + i + ext);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Sends a card file, honouring a "Range: bytes=N-" start as downloads resume. */
    protected void serveFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-'));
            from = start.isEmpty() ? 0 : Math.min(Integer.parseInt(start), data.length);
        }
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            reply(ex, 206, "application/octet-stream", Arrays.copyOfRange(data, from, data.length));
        } else {
            reply(ex, 200, "application/octet-stream", data);
        }
    }

    protected static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** The query's name=value pairs in order (a name may come more than once). */
    protected static List<String[]> query(HttpExchange ex) {
        List<String[]> pairs = new ArrayList<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return pairs;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            pairs.add(new String[] {decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1))});
        }
        return pairs;
    }

    protected static String param(List<String[]> pairs, String name) {
        for (String[] p : pairs)
            if (p[0].equals(name)) return p[1];
        return null;
    }

    protected static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    protected static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

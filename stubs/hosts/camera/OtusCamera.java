package hosts.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for a Wi-Fi camera of the Otus kind (otus.control.OtusCameraControl): binary frames on
 * TCP 9002 (little-endian length, 4-byte system id, socket id, type, command id, data, 4-byte end
 * id; the camera opens with a type 2 frame that hands out the session ids, answers come as type 1
 * under their reply id, their data led by an error byte), the card's folder list and files over
 * HTTP on port 80 under /vrecord/. It keeps its mode, record state and exposure setting, and a card:
 * a folder the run fills (DCIM/ is what it serves as /vrecord/). At firmware 94 it also keeps the
 * stream address and station network the phone sets, and streams to that address while on.
 * Started only by tests and runs behind the licence gate, on a 127.x address; it stops by itself
 * after ten minutes.
 */
public class OtusCamera {
    private static final byte[] SYSTEM = "OTUS".getBytes(), END = "TAIL".getBytes();
    /** request command id -> the id its answer carries */
    private static final Map<Integer, Integer> REPLY = new HashMap<>();
    static {
        int[][] pairs = {{1, 1}, {3, 2}, {4, 3}, {5, 4}, {6, 5}, {7, 5}, {8, 6}, {24, 6}, {17, 15}, {33, 15},
                {40, 22}, {51, 25}, {56, 30}, {71, 39}, {74, 42}, {78, 46}};
        for (int[] p : pairs) REPLY.put(p[0], p[1]);
    }
    static { // firmware 94: stream address get/set, station set, stream status, on, off; sensitivity, clock get/set
        int[][] pairs = {{83, 50}, {84, 50}, {89, 54}, {90, 55}, {92, 57}, {85, 51}, {93, 57}, {35, 17}, {63, 31}, {57, 31}};
        for (int[] p : pairs) REPLY.put(p[0], p[1]);
    }
    private final String address;
    private final File folder;
    /** 0 video, 2 photo */
    public volatile int mode = 0;
    public volatile boolean recording;
    /** exposure in tenths of a step */
    public volatile int ev = 0;
    /** the set/get command count it reports, which the phone reads as its firmware level (94 streams) */
    public volatile int firmware = 30;
    /** the stream address the phone set, the station network ("ssid|password") it joins to stream */
    public volatile String streamAddress = "", station = "|";
    /** where it streams now (null: not streaming) */
    public volatile String streamingTo;
    private ServerSocket control;
    private HttpServer http;

    public OtusCamera(String address, File folder) {
        this.address = address;
        this.folder = folder;
    }

    public void start() throws Exception {
        new File(folder, "DCIM").mkdirs();
        InetAddress at = InetAddress.getByName(address);
        control = new ServerSocket(9002, 4, at);
        new Thread(() -> {
            while (!control.isClosed()) {
                try {
                    final Socket s = control.accept();
                    new Thread(() -> serve(s), "otus-session").start();
                } catch (Exception e) {
                    return;
                }
            }
        }, "otus-9002").start();
        http = HttpServer.create(new InetSocketAddress(at, 80), 4);
        http.createContext("/vrecord/", this::file);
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

    private static byte[] frame(int type, int command, byte[] data) {
        int length = 9 + data.length + 2;
        byte[] raw = new byte[length + 2];
        raw[0] = (byte) length;
        raw[1] = (byte) (length >> 8);
        System.arraycopy(SYSTEM, 0, raw, 2, 4);
        raw[6] = 1;
        raw[7] = (byte) type;
        raw[8] = (byte) command;
        System.arraycopy(data, 0, raw, 9, data.length);
        System.arraycopy(END, 0, raw, raw.length - 4, 4);
        return raw;
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            Thread.sleep(300); // the phone sets up its session before the camera greets it
            out.write(frame(2, 0, new byte[0]));
            out.flush();
            while (true) {
                int lo = in.read(), hi = in.read();
                if (lo < 0 || hi < 0) return;
                byte[] rest = new byte[lo | hi << 8];
                for (int n = 0; n < rest.length; ) {
                    int r = in.read(rest, n, rest.length - n);
                    if (r < 0) return;
                    n += r;
                }
                int command = rest[6] & 0xff;
                byte[] data = new byte[rest.length - 11];
                System.arraycopy(rest, 7, data, 0, data.length);
                Integer reply = REPLY.get(command);
                byte[] answer = reply == null ? new byte[]{2} : answer(command, data);
                out.write(frame(1, reply == null ? command : reply, answer));
                out.flush();
            }
        } catch (Exception e) {
            // the phone closed the session
        }
    }

    private synchronized byte[] answer(int command, byte[] data) throws Exception {
        switch (command) {
            case 78: { // firmware and api version
                byte[] a = new byte[41];
                byte[] fw = "stand-in 1.0".getBytes(), api = "1.0.0".getBytes();
                System.arraycopy(fw, 0, a, 1, fw.length);
                System.arraycopy(api, 0, a, 33, api.length);
                return a;
            }
            case 1: // command counts; the first is the firmware level (30: an early one, no optional settings)
                return new byte[]{0, (byte) firmware, 0, 0};
            case 3: // record switch: on
                return new byte[]{0, 1};
            case 4: // video settings as tags: 4 = exposure
                return new byte[]{0, 4, 1, (byte) ev};
            case 5: { // camera status as tags: 0 = mode, 1 = card (status, total and free MiB), 3 = record state
                byte[] card = card();
                byte[] a = new byte[]{0, 0, 1, (byte) mode, 1, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, (byte) (recording ? 1 : 0)};
                System.arraycopy(card, 0, a, 6, 9);
                return a;
            }
            case 74: { // the card alone
                byte[] a = new byte[10];
                System.arraycopy(card(), 0, a, 1, 9);
                return a;
            }
            case 7:
                return new byte[]{0, (byte) mode};
            case 6:
                mode = data[0];
                return new byte[]{0};
            case 24: // record state
                return new byte[]{0, (byte) (recording ? 1 : 0)};
            case 33:
                return new byte[]{0, (byte) ev};
            case 17:
                ev = data[0];
                return new byte[]{0};
            case 8: { // record start (1) or stop (0); the clip lands on the card
                boolean start = data[0] == 1;
                if (start == recording) return new byte[]{4};
                recording = start;
                // The clip and, under 40, the photo are one line of text under a media file name,
                // not footage.
                if (!start) write("MOV", ".MP4");
                return new byte[]{0};
            }
            case 40: // photo
                write("PIC", ".JPG");
                return new byte[]{0};
            case 71: { // delete: folder (64 bytes, "" for the root) and name (64 bytes)
                String name = new String(data, 64, 64, "UTF-8").trim();
                File f = new File(new File(folder, "DCIM"), name);
                return new byte[]{(byte) (!name.contains("/") && f.isFile() && f.delete() ? 0 : 2)};
            }
            case 35: // sensor sensitivity: off
                return new byte[]{0, 0};
            case 63: { // clock: year (2 bytes), month, day, hour, minute, second
                java.util.Calendar c = java.util.Calendar.getInstance();
                int y = c.get(java.util.Calendar.YEAR);
                return new byte[]{0, (byte) y, (byte) (y >> 8), (byte) (c.get(java.util.Calendar.MONTH) + 1), (byte) c.get(java.util.Calendar.DAY_OF_MONTH),
                        (byte) c.get(java.util.Calendar.HOUR_OF_DAY), (byte) c.get(java.util.Calendar.MINUTE), (byte) c.get(java.util.Calendar.SECOND)};
            }
            // The clock the phone sends is ignored, so 63 keeps reporting the host's local time
            // rather than the time that was set.
            case 57: // the phone sets the clock
                return new byte[]{0};
            case 83: { // stream address, 60 bytes
                byte[] a = new byte[61];
                byte[] url = streamAddress.getBytes("UTF-8");
                System.arraycopy(url, 0, a, 1, Math.min(60, url.length));
                return a;
            }
            case 84:
                streamAddress = new String(data, "UTF-8").trim();
                return new byte[]{0};
            case 89: // station name, then password: a length byte and the text
            case 90: {
                String[] s = station.split("\\|", -1);
                s[command - 89] = new String(data, 1, data[0] & 0xff, "UTF-8");
                station = s[0] + "|" + s[1];
                return new byte[]{0};
            }
            case 92: // stream status: platform (1 YouTube), link (2 connected)
                return streamingTo == null ? new byte[]{0, 0, 0} : new byte[]{0, 1, 2};
            // Turning streaming on only copies the address into streamingTo: nothing is sent to
            // that address, and no station network is joined. Status 92 then reports connected at
            // once.
            case 85: // streaming on, to the address set
                if (streamAddress.isEmpty()) return new byte[]{1};
                streamingTo = streamAddress;
                return new byte[]{0};
            case 93: // streaming off
                streamingTo = null;
                return new byte[]{0};
            default:
                return new byte[]{2};
        }
    }

    /** Card status (0, inserted), then its total and free space in MiB, little-endian. */
    private byte[] card() {
        // The card sizes are the total and usable space of the host file system that holds the
        // folder, not a card's, and they are reported in MiB.
        long total = folder.getTotalSpace() >> 20, free = folder.getUsableSpace() >> 20;
        byte[] a = new byte[9];
        for (int i = 0; i < 4; i++) {
            a[1 + i] = (byte) (total >> (8 * i));
            a[5 + i] = (byte) (free >> (8 * i));
        }
        return a;
    }

    private void write(String prefix, String ending) throws Exception {
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File dcim = new File(folder, "DCIM");
        File f = new File(dcim, name + ending);
        for (int i = 1; f.exists(); i++) f = new File(dcim, name + "_" + i + ending);
        Files.write(f.toPath(), (prefix + " taken by the Otus stand-in\n").getBytes("UTF-8"));
    }

    /** GET /vrecord/ (a directory listing) or GET /vrecord/name (that file). */
    private void file(HttpExchange exchange) throws java.io.IOException {
        String name = exchange.getRequestURI().getPath().substring("/vrecord/".length());
        File dcim = new File(folder, "DCIM");
        byte[] body;
        int status = 200;
        if (name.isEmpty()) {
            StringBuilder page = new StringBuilder("<html><body><table>\n");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH);
            for (File f : dcim.listFiles())
                page.append("<tr><td class=\"n\"><a href=\"").append(f.getName()).append("\">").append(f.getName())
                        .append("</a></td><td class=\"m\">").append(format.format(new Date(f.lastModified())))
                        .append("</td><td class=\"s\">").append(String.format(Locale.ENGLISH, "%.1fK", f.length() / 1024f))
                        .append("</td></tr>\n");
            body = page.append("</table></body></html>\n").toString().getBytes("UTF-8");
        } else {
            File f = new File(dcim, name);
            if (name.contains("/") || !f.isFile()) {
                status = 404;
                body = new byte[0];
            } else {
                body = Files.readAllBytes(f.toPath());
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

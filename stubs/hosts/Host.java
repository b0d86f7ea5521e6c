package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * What the stand-ins of the app's servers share: each answers on the address that the hosts file
 * (stubs/etc/hosts, bound over /etc/hosts by .ci/test) gives its name, port 443, with the one
 * certificate of stubs/etc/hosts.p12 that the test JVM trusts (surefire's argLine).
 */
public final class Host {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static SSLContext tls;

    private Host() {
    }

    /** The server side of TLS, from the default provider (Conscrypt under Robolectric). */
    public static synchronized SSLContext tls() {
        if (tls == null) {
            try (InputStream in = new FileInputStream(System.getProperty("hosts.keystore", "stubs/etc/hosts.p12"))) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(in, PASSWORD);
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, PASSWORD);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keys.getKeyManagers(), null, null);
                tls = context;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in certificate", e);
            }
        }
        return tls;
    }

    /** An HTTPS server on the address the hosts file gives name, port 443; not started yet. */
    public static HttpsServer https(String name) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(name), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    /** The request body as UTF-8 text. */
    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Sends status, type and body, and ends the exchange. */
    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

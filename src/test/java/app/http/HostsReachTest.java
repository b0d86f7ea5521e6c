/*
 * Starts an HTTPS server through Host.https for a name from the hosts file and records each
 * request it receives. HttpGetHelper.httpGet and HttpPostTask must both reach it with the bearer
 * token. NetworkPing.pingAsync must report that the internet is reachable.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrivel.doweing.util.NetworkPing;
import com.sun.net.httpserver.HttpsServer;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.http.post.HttpPostTask;
import hosts.Host;

/** The app's own requests reach a server name of the hosts file over TLS, and its connection check passes. */
@RunWith(RobolectricTestRunner.class)
public class HostsReachTest {

    /**
     * Written on the server's threads while the test reads it, hence the thread-safe list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    @Before
    public void listen() throws Exception {
        server = Host.https("api.groupmap.example");
        server.createContext("/", exchange -> {
            // Each request becomes one line of method, URI, Authorization value and body,
            // separated by spaces.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + Host.body(exchange));
            Host.reply(exchange, 200, "application/json", "{\"ok\":true}".getBytes());
        });
        server.start();
    }

    @After
    public void close() {
        server.stop(0);
    }

    @Test
    public void getAndPostReachTheMappedNameOverTls() throws Exception {
        assertEquals("{\"ok\":true}", HttpGetHelper.httpGet("https://api.groupmap.example/v1/users/me", "Bearer ann", true));
        // The GET has an empty body, so its line ends in a space.
        assertEquals("GET /v1/users/me Bearer ann ", seen.get(0));

        final String[] answer = new String[1];
        HttpPostTask task = new HttpPostTask();
        task.setListener((success, type, id, data) -> answer[0] = success + " " + data.trim());
        HttpPostTask.PostRequest request = new HttpPostTask.PostRequest();
        request.url = new URL("https://api.groupmap.example/v1/groups");
        request.params = new HashMap<>();
        request.params.put("name", "Riders");
        request.authorization = "Bearer ann";
        // get waits up to 10 s for the background request. The listener is checked only after the
        // main looper has been idled.
        task.execute(request).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true {\"ok\":true}", answer[0]);
        // The single param is sent as a form body, name=Riders.
        assertEquals("POST /v1/groups Bearer ann name=Riders", seen.get(1));
    }

    @Test
    public void connectionCheckPingsTheServiceHost() throws Exception {
        final Boolean[] online = new Boolean[1];
        NetworkPing.pingAsync(RuntimeEnvironment.getApplication(), hasInternet -> online[0] = hasInternet);
        // Up to 200 rounds of a 50 ms sleep and an idle, about 10 s, ending once the callback has
        // set a value.
        for (int i = 0; i < 200 && online[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(online[0]);
    }
}

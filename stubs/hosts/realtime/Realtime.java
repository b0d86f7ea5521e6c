/*
 * Runs a TLS 1.2 WebSocket server on port 443 of whatever address ws-ap1.pusher.com resolves to,
 * and speaks the Pusher wire format over it. startHost blocks until onStart, or an onError with no
 * socket, releases the latch, and only then routes hosts.Events writes into publish. Every handler
 * that touches the channel map is synchronized on the one instance, so that map needs no other
 * lock. The socket id attached in onOpen is the value subscribe checks the signature against.
 * Closing a socket runs leave on every channel, and other members hear member_removed only when no
 * socket with that user_id remains.
 */
package hosts.realtime;

import hosts.Events;
import hosts.Host;
import hosts.social.SocialServer;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;

/**
 * Stand-in for the Pusher realtime service the group sync connects to (wss://ws-ap1.pusher.com/app/KEY,
 * protocol as the served pusher-java-client speaks it): connection_established with a socket id,
 * ping/pong, presence channels whose subscribe carries the auth endpoint's signature of
 * "socket_id:channel:channel_data" (HMAC-SHA256 with the app secret of hosts.social.SocialServer),
 * the member list and member_added/removed, client events relayed to the channel's other members,
 * and the social stand-in's writes (hosts.Events) sent to the channel's subscribers.
 */
public final class Realtime extends WebSocketServer {

    /** The app key the client is built with. */
    static final String KEY = SocialServer.PUSHER_KEY;

    private static Realtime running;

    /** Per channel, its sockets and the member (channel_data) each joined as. */
    private final Map<String, Map<WebSocket, JSONObject>> channels = new LinkedHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private int sockets;

    private Realtime(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
        // TLS 1.2: under TLS 1.3 the client's Finished and its upgrade request can arrive in one read,
        // and the library's SSL channel over the Conscrypt engine then leaves the request unread (no answer)
        SSLParameters tls12 = new SSLParameters();
        tls12.setProtocols(new String[] {"TLSv1.2"});
        setWebSocketFactory(new SSLParametersWebSocketServerFactory(Host.tls(), tls12));
    }

    /** Listens on the address the hosts file gives ws-ap1.pusher.com, port 443, and takes hosts.Events. */
    public static synchronized void startHost() throws Exception {
        if (running != null) {
            return;
        }
        Realtime server = new Realtime(new InetSocketAddress(InetAddress.getByName("ws-ap1.pusher.com"), 443));
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS) || server.failure != null) {
            throw new IllegalStateException("realtime stand-in did not start", server.failure);
        }
        running = server;
        Events.sink = server::publish;
    }

    public static synchronized void stopHost() {
        if (running == null) {
            return;
        }
        Events.sink = null;
        try {
            running.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        running = null;
    }

    private static String event(String event, String channel, Object data) {
        try {
            JSONObject message = new JSONObject().put("event", event).put("data", data);
            return (channel == null ? message : message.put("channel", channel)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket socket, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().split("\\?")[0].equals("/app/" + KEY)) {
            socket.send(event("pusher:error", null, "{\"code\":4001,\"message\":\"App key not in this app\"}"));
            socket.close(4001);
            return;
        }
        String id = ++sockets + "." + System.identityHashCode(socket);
        socket.setAttachment(id);
        socket.send(event("pusher:connection_established", null, "{\"socket_id\":\"" + id + "\",\"activity_timeout\":120}"));
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String name = message.getString("event");
            Object raw = message.opt("data");
            JSONObject data = raw instanceof String ? new JSONObject((String) raw)
                    : raw instanceof JSONObject ? (JSONObject) raw : new JSONObject();
            if (name.equals("pusher:ping")) {
                socket.send(event("pusher:pong", null, "{}"));
            } else if (name.equals("pusher:subscribe")) {
                subscribe(socket, data.getString("channel"), data.optString("auth"), data.optString("channel_data"));
            } else if (name.equals("pusher:unsubscribe")) {
                leave(socket, data.getString("channel"));
            } else if (name.startsWith("client-")) {
                String channel = message.getString("channel");
                Map<WebSocket, JSONObject> members = channels.get(channel);
                if (members == null || !members.containsKey(socket)) {
                    throw new IllegalStateException("client event on a channel not subscribed: " + channel);
                }
                JSONObject relayed = new JSONObject(text).put("user_id", members.get(socket).getString("user_id"));
                for (WebSocket other : members.keySet()) {
                    if (other != socket) {
                        other.send(relayed.toString());
                    }
                }
            }
        } catch (Exception e) {
            socket.send(event("pusher:error", null, "{\"code\":4009,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"));
        }
    }

    /** Joins socket to a presence channel when auth is the app's signature of its socket id, channel and member. */
    private void subscribe(WebSocket socket, String channel, String auth, String channelData) throws Exception {
        // Pusher also accepts public and private- channels, but this stub refuses any channel
        // without the presence- prefix with a pusher:error, so only presence subscriptions can
        // succeed here.
        if (!channel.startsWith("presence-")) {
            throw new IllegalArgumentException("Only presence channels here: " + channel);
        }
        if (!auth.equals(KEY + ":" + SocialServer.sign(socket.getAttachment() + ":" + channel + ":" + channelData))) {
            throw new SecurityException("Invalid signature: auth for " + channel + " does not match socket " + socket.getAttachment());
        }
        JSONObject member = new JSONObject(channelData);
        String userId = member.getString("user_id");
        Map<WebSocket, JSONObject> members = channels.get(channel);
        if (members == null) {
            channels.put(channel, members = new LinkedHashMap<>());
        }
        boolean present = present(members, userId);
        members.put(socket, member);
        JSONObject hash = new JSONObject();
        for (JSONObject each : members.values()) {
            hash.put(each.getString("user_id"), each.opt("user_info") == null ? JSONObject.NULL : each.get("user_info"));
        }
        JSONObject presence = new JSONObject().put("count", hash.length()).put("ids", hash.names()).put("hash", hash);
        socket.send(event("pusher_internal:subscription_succeeded", channel, new JSONObject().put("presence", presence).toString()));
        if (!present) {
            tell(members, socket, channel, "pusher_internal:member_added", member.toString());
        }
    }

    private static boolean present(Map<WebSocket, JSONObject> members, String userId) {
        for (JSONObject each : members.values()) {
            if (each.optString("user_id").equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private void tell(Map<WebSocket, JSONObject> members, WebSocket except, String channel, String name, String data) {
        for (WebSocket other : members.keySet()) {
            if (other != except) {
                try {
                    other.send(event(name, channel, data));
                } catch (WebsocketNotConnectedException e) {
                    // a socket already closing misses the event; its onClose takes it off the channel
                }
            }
        }
    }

    /** Takes socket off channel; the others hear member_removed once the member has no socket left on it. */
    private void leave(WebSocket socket, String channel) {
        Map<WebSocket, JSONObject> members = channels.get(channel);
        JSONObject member = members == null ? null : members.remove(socket);
        if (member == null) {
            return;
        }
        String userId = member.optString("user_id");
        if (!present(members, userId)) {
            tell(members, socket, channel, "pusher_internal:member_removed", "{\"user_id\":" + JSONObject.quote(userId) + "}");
        }
        if (members.isEmpty()) {
            channels.remove(channel);
        }
    }

    /** A server event (the social stand-in's write) to every socket on channel. */
    private synchronized void publish(String channel, String name, String data) {
        Map<WebSocket, JSONObject> members = channels.get(channel);
        if (members != null) {
            tell(members, null, channel, name, data);
        }
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        for (String channel : channels.keySet().toArray(new String[0])) {
            leave(socket, channel);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        if (socket == null) {
            failure = e;
            started.countDown();
        }
    }
}

/*
 * Stands in for the YouTube Data API at the HTTP transport level. client() builds a real YouTube
 * client over this transport, and every request it executes is logged in calls as "METHOD path"
 * and answered by answer() from a few mutable fields that describe the single broadcast "b1" bound
 * to stream "s1". Writes (create, update, transition, delete) change those fields, and later reads
 * render them back through broadcast(), so a test sees its own edits come back. Tests steer the
 * service by setting lifeCycle or deleted beforehand, then assert on calls afterwards.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.youtube.YouTube;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory YouTube Data API for one broadcast ("b1" bound to stream "s1"), answering the calls
 * YouTubeLiveStream makes through a MockHttpTransport, so no test reaches a server.
 */
class FakeYouTubeApi extends MockHttpTransport {
    /**
     * Every executed request as its method plus the path after the API root, with the query
     * dropped, e.g. "POST liveBroadcasts/transition"; tests check membership to know whether a
     * call was made.
     */
    final List<String> calls = new ArrayList<>();
    String title = "Old title";
    String description = "";
    String privacy = "public";
    /**
     * Reported as the broadcast's lifeCycleStatus; only a transition whose query asks for complete
     * changes it.
     */
    String lifeCycle = "ready";
    String categoryId = "22";
    /**
     * Once true, every liveBroadcasts path, bind and transition included, answers 404, while
     * videos, videoCategories and liveStreams still answer normally.
     */
    boolean deleted;

    YouTube client() {
        // No request initializer is given, so requests carry no credentials and go straight to
        // this transport's buildRequest.
        return new YouTube.Builder(this, JacksonFactory.getDefaultInstance(), null).setApplicationName("test").build();
    }

    @Override
    public LowLevelHttpRequest buildRequest(final String method, final String url) {
        return new MockLowLevelHttpRequest(url) {
            @Override
            public LowLevelHttpResponse execute() throws IOException {
                // Keeps what follows the 12-character "/youtube/v3/" prefix, e.g.
                // ".../youtube/v3/liveBroadcasts/bind?id=b1" gives "liveBroadcasts/bind" once the
                // query is cut below.
                String path = url.substring(url.indexOf("/youtube/v3/") + 12);
                if (path.contains("?"))
                    path = path.substring(0, path.indexOf('?'));
                // Adds under the list's own lock so requests executed concurrently don't
                // interleave their adds.
                synchronized (calls) {
                    calls.add(method + " " + path);
                }
                try {
                    // Any failure while answering, such as a body that isn't JSON, reaches the
                    // client as an IOException, the only checked exception execute may throw.
                    return answer(method, path, url, getContentAsString());
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        };
    }

    private LowLevelHttpResponse answer(String method, String path, String url, String body) throws Exception {
        if (path.startsWith("liveBroadcasts") && deleted)
            return error(404, "liveBroadcastNotFound", "Broadcast not found");
        // Dispatches on the exact method and path; anything else falls to the 400 default, whose
        // message names the unexpected call so a failing test shows what was sent.
        switch (method + " " + path) {
            case "GET videoCategories":
                return json("{\"items\":[{\"id\":\"22\",\"snippet\":{\"title\":\"People\",\"assignable\":true}},"
                        + "{\"id\":\"20\",\"snippet\":{\"title\":\"Gaming\",\"assignable\":true}}]}");
            case "POST liveBroadcasts":
                // The title sent on create is kept, so later GETs of the broadcast and of its
                // video return it.
                title = new JSONObject(body).getJSONObject("snippet").optString("title", null);
                return json("{\"id\":\"b1\"}");
            case "POST liveStreams":
                return json("{\"id\":\"s1\",\"cdn\":{\"ingestionInfo\":{\"ingestionAddress\":\"rtmp://a.rtmp.youtube.example/live2\",\"streamName\":\"key-1\"}}}");
            case "POST liveBroadcasts/bind":
                return json("{\"id\":\"b1\"}");
            case "GET liveBroadcasts":
                return json("{\"items\":[" + broadcast() + "]}");
            case "PUT liveBroadcasts":
                JSONObject b = new JSONObject(body);
                title = b.getJSONObject("snippet").optString("title", null);
                privacy = b.getJSONObject("status").optString("privacyStatus", privacy);
                return json(broadcast());
            // The broadcast's video resource carries its category; PUT videos is the only call
            // that changes categoryId.
            case "GET videos":
                return json("{\"items\":[{\"id\":\"b1\",\"snippet\":{\"title\":\"" + title + "\",\"categoryId\":\"" + categoryId + "\"}}]}");
            case "PUT videos":
                categoryId = new JSONObject(body).getJSONObject("snippet").optString("categoryId", categoryId);
                return json(body);
            case "GET liveStreams":
                return json("{\"items\":[{\"id\":\"s1\",\"cdn\":{\"resolution\":\"720p\"}}]}");
            case "DELETE liveBroadcasts":
                deleted = true;
                return new MockLowLevelHttpResponse().setStatusCode(204);
            case "POST liveBroadcasts/transition":
                // Only a transition to complete changes the life cycle; any other status answers
                // with the broadcast unchanged.
                if (url.contains("broadcastStatus=complete"))
                    lifeCycle = "complete";
                return json(broadcast());
            default:
                return error(400, "badRequest", method + " " + path);
        }
    }

    /**
     * Renders the current fields as one liveBroadcast resource, shared by the list, update and
     * transition answers.
     */
    private String broadcast() {
        return "{\"id\":\"b1\",\"snippet\":{\"title\":\"" + title + "\",\"description\":\"" + description + "\"},"
                + "\"status\":{\"privacyStatus\":\"" + privacy + "\",\"lifeCycleStatus\":\"" + lifeCycle + "\"},"
                + "\"contentDetails\":{\"projection\":\"rectangular\",\"boundStreamId\":\"s1\"}}";
    }

    private static LowLevelHttpResponse json(String content) {
        return new MockLowLevelHttpResponse().setContentType("application/json; charset=UTF-8").setContent(content);
    }

    /**
     * Shapes the body like the API's error responses so the client can parse reason and message;
     * e.g. the deleted case yields a 404 whose message "Broadcast not found" tests look for in
     * dialogs.
     */
    private static LowLevelHttpResponse error(int code, String reason, String message) {
        return new MockLowLevelHttpResponse().setStatusCode(code).setContentType("application/json; charset=UTF-8")
                .setContent("{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\",\"errors\":[{\"domain\":\"youtube\",\"reason\":\""
                        + reason + "\",\"message\":\"" + message + "\"}]}}");
    }
}

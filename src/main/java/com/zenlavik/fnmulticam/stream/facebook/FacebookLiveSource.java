/*
 * Manages one live video on the Graph API through the Facebook SDK and keeps a local state and a
 * BroadcastInfo record in step with it. login revokes the publish_video permission, logs in again
 * to get it, and then creates a public live video whose id and stream URL are stored in info.
 * Later calls read the broadcast's details, change its title, description or spherical flag, or
 * end it. A background polling thread reads seconds_left every few seconds and turns it into a
 * state. Each Graph error is sorted the same way: code -1 is reported with a StreamErrors message,
 * code 100 moves the state to DELETED and calls onNotFound, and any other code calls onFailure
 * with the server's message.
 */
package com.zenlavik.fnmulticam.stream.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.StreamErrors;
import com.zenlavik.fnmulticam.stream.model.BroadcastInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLiveSource extends LiveStream2 {
    /**
     * Shared instance from FacebookLiveManager.getInstance; every request except the create call
     * after login takes its access token from here.
     */
    private FacebookLiveManager sessionManager;
    /**
     * Created once per source; login registers its result handler on it, and it only receives
     * login results when onActivityResult is forwarded to it.
     */
    private CallbackManager callbackManager;
    private Context context;
    /**
     * Set by release to end the polling loop. The polling thread clears it again on exit, so
     * polling can start again later.
     */
    private volatile boolean stopped = false;
    /**
     * Each polling thread keeps the value it saw at start and keeps running only while the value
     * is unchanged; release increments it.
     */
    private volatile int pollGeneration = 0;

    public FacebookLiveSource(Context context, String broadcastId, String rtmpLink, String streamKey) {
        this.context = context;
        this.streamKey = streamKey;
        // A broadcast counts as CREATED only when both the id and the RTMP link are known. For
        // example, an id with a null link still starts in IDLE.
        state = (broadcastId == null || rtmpLink == null) ? StreamState.IDLE : StreamState.CREATED;
        info = new BroadcastInfo();
        info.setBroadcastId(broadcastId);
        info.setRtmpLink(rtmpLink);
        // The token source must be ready before any request method runs, because each one reads
        // sessionManager.getCurrentToken() when it builds its request.
        sessionManager = FacebookLiveManager.getInstance(context);
        callbackManager = CallbackManager.Factory.create();
        // Both key lists are filled here so that getFullKeys and getBasicKeys never return null
        // after construction.
        initFullKeys();
        initBasicKeys();
    }

    /**
     * These are the full set of option keys that the map passed to login and update may carry.
     * broadcast_degrees is read as a Boolean and sent as is_spherical.
     */
    private void initFullKeys() {
        fullKeys = new ArrayList<>();
        fullKeys.add("broadcast_title");
        fullKeys.add("broadcast_description");
        fullKeys.add("broadcast_degrees");
    }

    /**
     * The same keys as fullKeys except broadcast_degrees, so a caller that offers only these
     * cannot set is_spherical.
     */
    private void initBasicKeys() {
        basicKeys = new ArrayList<>();
        basicKeys.add("broadcast_title");
        basicKeys.add("broadcast_description");
    }

    /**
     * Reads only id and seconds_left for the current broadcast and maps the answer to a state. The
     * listener is told only when the state actually changes. Called once per polling cycle, and
     * only when a token and a broadcast id exist.
     */
    private void checkStreamStatus() {
        Bundle params = new Bundle();
        params.putString("fields", "id,seconds_left");
        GraphRequest request = new GraphRequest();
        request.setAccessToken(sessionManager.getCurrentToken());
        request.setGraphPath(info.getBroadcastId());
        request.setParameters(params);
        request.setHttpMethod(HttpMethod.GET);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    // A successful response with no JSON body is ignored, leaving the state and
                    // the listeners untouched.
                    if (response.getJSONObject() == null) {
                        return;
                    }

                    // A full 14400 seconds left means the broadcast has not started yet
                    StreamState nState;
                    // A missing seconds_left falls back to 0 and so also reads as COMPLETED.
                    // Traced through the branches: 0 gives COMPLETED, 14400 gives CREATED, and
                    // 3600 gives STREAMING.
                    if (response.getJSONObject().optInt("seconds_left", 0) == 0) {
                        nState = StreamState.COMPLETED;
                    } else if (response.getJSONObject().optInt("seconds_left", 0) == 14400) {
                        nState = StreamState.CREATED;
                    } else {
                        nState = StreamState.STREAMING;
                    }
                    // Because polling repeats every few seconds, this check keeps the same state
                    // from being reported again on each cycle.
                    if (state == nState) {
                        return;
                    }

                    state = nState;
                    if (eventListener == null) {
                        return;
                    }
                    eventListener.onStateChanged(FacebookLiveSource.this);
                } else {
                    // Code -1 is reported with the StreamErrors text instead of the server's
                    // message, and the state is not changed.
                    if (error.getErrorCode() == -1) {
                        if (eventListener != null) {
                            eventListener.onFailure(FacebookLiveSource.this, StreamErrors.getErrorMessage(-1));
                        }
                        return;
                    }
                    // Any code other than -1 and 100 is a plain failure and leaves the state as it
                    // was.
                    if (error.getErrorCode() != 100) {
                        if (eventListener != null) {
                            eventListener.onFailure(FacebookLiveSource.this, response.getError().getErrorMessage());
                        }
                        return;
                    }
                    // Only code 100 reaches this point; it marks the broadcast DELETED and
                    // notifies once, and repeated 100 responses return here silently.
                    if (state == StreamState.DELETED) {
                        return;
                    }
                    state = StreamState.DELETED;
                    if (eventListener == null) {
                        return;
                    }
                    eventListener.onStateChanged(FacebookLiveSource.this);
                }
            }

            @Override
            public void onProgress(long current, long max) {

            }
        });
        request.executeAsync();
    }

    @Override
    public BroadcastInfo getInfo() {
        return info;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void login(final Fragment fragment, final HashMap<String, Object> map, StreamCallback callback) {
        completionListener = callback;
        // Revoke the publish permission first, then log in again to request it
        GraphRequest request = new GraphRequest();
        request.setAccessToken(sessionManager.getCurrentToken());
        request.setGraphPath("/me/permissions/publish_video");
        request.setHttpMethod(HttpMethod.DELETE);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    // The login is started from the fragment, so its result comes back through the
                    // host's activity result and must reach onActivityResult above.
                    LoginManager.getInstance().logInWithPublishPermissions(fragment, Arrays.asList(
                            "publish_video"
                    ));
                } else {
                    // When the revoke fails, no login is started, and the callback hears onFailure
                    // or onNotFound instead.
                    if (error.getErrorCode() == -1) {
                        if (completionListener != null) {
                            completionListener.onFailure(FacebookLiveSource.this, StreamErrors.getErrorMessage(-1));
                        }
                    } else if (error.getErrorCode() == 100) {
                        // Code 100 is handled as elsewhere. The state moves to DELETED with a
                        // single notification, then completionListener.onNotFound is called.
                        if (state != StreamState.DELETED) {
                            state = StreamState.DELETED;
                            if (eventListener != null) {
                                eventListener.onStateChanged(FacebookLiveSource.this);
                            }
                        }
                        if (completionListener != null) {
                            completionListener.onNotFound(FacebookLiveSource.this, response.getError().getErrorMessage());
                        }
                    } else {
                        if (completionListener != null) {
                            completionListener.onFailure(FacebookLiveSource.this, response.getError().getErrorMessage());
                        }
                    }
                }
            }

            @Override
            public void onProgress(long current, long max) {
                // onStart is sent from the progress callback. It fires each time the SDK reports
                // progress, not once when the request is sent.
                if (completionListener != null) {
                    completionListener.onStart(FacebookLiveSource.this);
                }
            }
        });
        request.executeAsync();

        // Registers on the shared LoginManager with this source's callbackManager. It runs right
        // after the DELETE is queued, so the handler is set up before the login it triggers is
        // started.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                try {
                    // The privacy field is sent as the JSON text {"value":"EVERYONE"}, so the new
                    // live video is created as public.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("value", "EVERYONE");
                    Bundle params = new Bundle();
                    params.putString("privacy", jsonObject.toString());

                    // Map values are cast directly, so title and description must be Strings and
                    // broadcast_degrees must be a Boolean. Any other type throws
                    // ClassCastException, which the JSONException handler below does not catch.
                    if (map.get("broadcast_title") != null) {
                        params.putString("title", (String) map.get("broadcast_title"));
                    }
                    if (map.get("broadcast_description") != null) {
                        params.putString("description", (String) map.get("broadcast_description"));
                    }
                    if (map.get("broadcast_degrees") != null) {
                        params.putBoolean("is_spherical", (Boolean) map.get("broadcast_degrees"));
                    }

                    GraphRequest request = new GraphRequest();
                    // Uses the SDK's current token from the login that just finished, not
                    // sessionManager's token.
                    request.setAccessToken(AccessToken.getCurrentAccessToken());
                    // The live video is created under the logged-in user's id, taken from the same
                    // current token.
                    request.setGraphPath(AccessToken.getCurrentAccessToken().getUserId() + "/live_videos");
                    request.setParameters(params);
                    request.setHttpMethod(HttpMethod.POST);
                    request.setCallback(new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();
                            if (error == null) {
                                // Missing id or stream_url fields become empty strings here, not
                                // null.
                                String id = response.getJSONObject().optString("id", "");
                                String url = response.getJSONObject().optString("stream_url", "");
                                info.setBroadcastId(id);
                                info.setRtmpLink(url);
                                // info is updated from the caller's map only after the server
                                // accepts the create call, so a failure leaves the old title and
                                // description in place.
                                if (map.get("broadcast_title") != null) {
                                    info.setTitle((String) map.get("broadcast_title"));
                                }
                                if (map.get("broadcast_description") != null) {
                                    info.setDescription((String) map.get("broadcast_description"));
                                }
                                if (map.get("broadcast_degrees") != null) {
                                    info.setDegrees(((Boolean) map.get("broadcast_degrees")).booleanValue());
                                }
                                // A successful create always ends in CREATED; the listener is told
                                // only if the state was different before.
                                if (state != StreamState.CREATED) {
                                    state = StreamState.CREATED;
                                    if (eventListener != null) {
                                        eventListener.onStateChanged(FacebookLiveSource.this);
                                    }
                                }
                                if (completionListener != null) {
                                    completionListener.onSuccess(FacebookLiveSource.this);
                                }
                            } else {
                                if (error.getErrorCode() == -1) {
                                    if (completionListener != null) {
                                        completionListener.onFailure(FacebookLiveSource.this, StreamErrors.getErrorMessage(-1));
                                    }
                                } else if (error.getErrorCode() == 100) {
                                    if (state != StreamState.DELETED) {
                                        state = StreamState.DELETED;
                                        if (eventListener != null) {
                                            eventListener.onStateChanged(FacebookLiveSource.this);
                                        }
                                    }
                                    if (completionListener != null) {
                                        completionListener.onNotFound(FacebookLiveSource.this, response.getError().getErrorMessage());
                                    }
                                } else {
                                    if (completionListener != null) {
                                        completionListener.onFailure(FacebookLiveSource.this, response.getError().getErrorMessage());
                                    }
                                }
                            }
                        }
                    });
                    request.executeAsync();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                if (completionListener != null) {
                    completionListener.onCancel(FacebookLiveSource.this);
                }
            }

            @Override
            public void onError(FacebookException e) {
                if (completionListener != null) {
                    // Matching on the exact SDK message text separates a user mismatch from other
                    // login errors. Any change to that text sends it to onFailure instead.
                    if (e.getMessage().equals("User logged in as different Facebook user.")) {
                        // Only the exact mismatch text reaches onUserMismatch; every other login
                        // error message goes to onFailure.
                        completionListener.onUserMismatch(FacebookLiveSource.this, e.getMessage());
                    } else {
                        completionListener.onFailure(FacebookLiveSource.this, e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setStatusListener(StreamStatusListener listener) {
        statusListener = listener;
        if (info.getBroadcastId() != null) {
            Bundle params = new Bundle();
            params.putString("fields", "id,title,description,permalink_url");
            GraphRequest request = new GraphRequest();
            request.setAccessToken(sessionManager.getCurrentToken());
            request.setGraphPath(info.getBroadcastId());
            request.setParameters(params);
            request.setHttpMethod(HttpMethod.GET);
            request.setCallback(new GraphRequest.OnProgressCallback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if (error == null) {
                        // A successful response without JSON still reports onSuccess, with info left
                        // as it was.
                        if (response.getJSONObject() != null) {
                            info.setTitle(response.getJSONObject().optString("title", ""));
                            info.setDescription(response.getJSONObject().optString("description", ""));
                            // The permalink is appended directly after the host name with no
                            // separator, so a path without a leading slash gives a joined URL.
                            info.setPlayUrl("https://www.facebook.com" + response.getJSONObject().optString("permalink_url", ""));
                        }
                        if (statusListener != null) {
                            statusListener.onSuccess(FacebookLiveSource.this);
                        }
                    } else {
                        if (error.getErrorCode() == -1) {
                            if (statusListener != null) {
                                statusListener.onFailure(FacebookLiveSource.this, StreamErrors.getErrorMessage(-1));
                            }
                        } else if (error.getErrorCode() == 100) {
                            if (state != StreamState.DELETED) {
                                state = StreamState.DELETED;
                                if (eventListener != null) {
                                    eventListener.onStateChanged(FacebookLiveSource.this);
                                }
                            }
                            if (statusListener != null) {
                                statusListener.onNotFound(FacebookLiveSource.this, response.getError().getErrorMessage());
                            }
                        } else {
                            if (statusListener != null) {
                                statusListener.onFailure(FacebookLiveSource.this, response.getError().getErrorMessage());
                            }
                        }
                    }
                }

                @Override
                public void onProgress(long current, long max) {
                    if (statusListener != null) {
                        statusListener.onStart(FacebookLiveSource.this);
                    }
                }
            });
            request.executeAsync();
        } else {
            if (statusListener != null) {
                // Called on the caller's thread before this method returns, unlike the
                // asynchronous path above.
                statusListener.onSuccess(this);
            }
        }
    }

    @Override
    public void setStopListener(StreamCallback listener) {
        cancelListener = listener;
        Bundle params = new Bundle();
        params.putBoolean("end_live_video", true);
        GraphRequest request = new GraphRequest();
        request.setAccessToken(sessionManager.getCurrentToken());
        request.setGraphPath(info.getBroadcastId());
        request.setParameters(params);
        request.setHttpMethod(HttpMethod.POST);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                // The local state is set to COMPLETED from the success response alone, without
                // waiting for the next poll.
                if (error == null) {
                    if (state != StreamState.COMPLETED) {
                        state = StreamState.COMPLETED;
                        if (eventListener != null) {
                            eventListener.onStateChanged(FacebookLiveSource.this);
                        }
                    }
                    if (cancelListener != null) {
                        cancelListener.onSuccess(FacebookLiveSource.this);
                    }
                } else {
                    if (error.getErrorCode() == -1) {
                        if (cancelListener != null) {
                            cancelListener.onFailure(FacebookLiveSource.this, StreamErrors.getErrorMessage(-1));
                        }
                    } else if (error.getErrorCode() == 100) {
                        if (state != StreamState.DELETED) {
                            state = StreamState.DELETED;
                            if (eventListener != null) {
                                eventListener.onStateChanged(FacebookLiveSource.this);
                            }
                        }
                        if (cancelListener != null) {
                            cancelListener.onNotFound(FacebookLiveSource.this, response.getError().getErrorMessage());
                        }
                    } else {
                        if (cancelListener != null) {
                            cancelListener.onFailure(FacebookLiveSource.this, response.getError().getErrorMessage());
                        }
                    }
                }
            }

            @Override
            public void onProgress(long current, long max) {
                if (cancelListener != null) {
                    cancelListener.onStart(FacebookLiveSource.this);
                }
            }
        });
        request.executeAsync();
    }

    @Override
    public void setEventListener(StreamEventListener listener) {
        // Only events after this call are delivered; a state change that already happened is not
        // replayed.
        eventListener = listener;
    }

    @Override
    public void update(final HashMap<String, Object> map, StreamCallback callback) {
        listener = callback;
        Bundle params = new Bundle();
        if (map.get("broadcast_title") != null) {
            params.putString("title", (String) map.get("broadcast_title"));
        }
        if (map.get("broadcast_description") != null) {
            params.putString("description", (String) map.get("broadcast_description"));
        }
        if (map.get("broadcast_degrees") != null) {
            params.putBoolean("is_spherical", (Boolean) map.get("broadcast_degrees"));
        }
        GraphRequest request = new GraphRequest();
        request.setAccessToken(sessionManager.getCurrentToken());
        request.setGraphPath(info.getBroadcastId());
        request.setParameters(params);
        request.setHttpMethod(HttpMethod.POST);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    if (map.get("broadcast_title") != null) {
                        info.setTitle((String) map.get("broadcast_title"));
                    }
                    if (map.get("broadcast_description") != null) {
                        info.setDescription((String) map.get("broadcast_description"));
                    }
                    if (map.get("broadcast_degrees") != null) {
                        info.setDegrees(((Boolean) map.get("broadcast_degrees")).booleanValue());
                    }
                    if (listener != null) {
                        listener.onSuccess(FacebookLiveSource.this);
                    }
                } else {
                    if (error.getErrorCode() == -1) {
                        if (listener != null) {
                            listener.onFailure(FacebookLiveSource.this, StreamErrors.getErrorMessage(-1));
                        }
                    } else if (error.getErrorCode() == 100) {
                        if (state != StreamState.DELETED) {
                            state = StreamState.DELETED;
                            if (eventListener != null) {
                                eventListener.onStateChanged(FacebookLiveSource.this);
                            }
                        }
                        if (listener != null) {
                            listener.onNotFound(FacebookLiveSource.this, response.getError().getErrorMessage());
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(FacebookLiveSource.this, response.getError().getErrorMessage());
                        }
                    }
                }
            }

            @Override
            public void onProgress(long current, long max) {
                if (listener != null) {
                    listener.onStart(FacebookLiveSource.this);
                }
            }
        });
        request.executeAsync();
    }

    @Override
    public void setPublic(boolean isStopRequest) {
        // Starts a new polling thread on every call; each one runs until release is called.
        startPollingThread(isStopRequest);
    }

    @Override
    public ArrayList<String> getFullKeys() {
        return fullKeys;
    }

    @Override
    public void setListener(StreamCallback listener) {
        stopListener = listener;
        Bundle params = new Bundle();
        params.putBoolean("end_live_video", true);
        GraphRequest request = new GraphRequest();
        request.setAccessToken(sessionManager.getCurrentToken());
        request.setGraphPath(info.getBroadcastId());
        request.setParameters(params);
        request.setHttpMethod(HttpMethod.POST);
        request.setCallback(new GraphRequest.OnProgressCallback() {
            @Override
            public void onCompleted(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    if (state != StreamState.COMPLETED) {
                        state = StreamState.COMPLETED;
                        if (eventListener != null) {
                            eventListener.onStateChanged(FacebookLiveSource.this);
                        }
                    }
                    if (stopListener != null) {
                        stopListener.onSuccess(FacebookLiveSource.this);
                    }
                } else {
                    if (error.getErrorCode() == -1) {
                        if (stopListener != null) {
                            stopListener.onFailure(FacebookLiveSource.this, StreamErrors.getErrorMessage(-1));
                        }
                    } else if (error.getErrorCode() == 100) {
                        if (state != StreamState.DELETED) {
                            state = StreamState.DELETED;
                            if (eventListener != null) {
                                eventListener.onStateChanged(FacebookLiveSource.this);
                            }
                        }
                        if (stopListener != null) {
                            stopListener.onNotFound(FacebookLiveSource.this, response.getError().getErrorMessage());
                        }
                    } else {
                        if (stopListener != null) {
                            stopListener.onFailure(FacebookLiveSource.this, response.getError().getErrorMessage());
                        }
                    }
                }
            }

            @Override
            public void onProgress(long current, long max) {
                if (stopListener != null) {
                    stopListener.onStart(FacebookLiveSource.this);
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Runs a loop on a new thread that asks for the broadcast's status about every three seconds.
     * The loop stops once release sets stopped or bumps pollGeneration.
     */
    protected void startPollingThread(boolean isStopRequest) {
        // Read once on the calling thread; a later release changes pollGeneration, and this copy
        // no longer matches it.
        final int generation = pollGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Either flag ends the loop. Threads started before the same release share one
                // generation and all stop together.
                while (!stopped && generation == pollGeneration) {
                    try {
                        // Skips the request, but keeps looping, while there is no login, token or
                        // broadcast id. Polling can therefore start before login and pick up the
                        // broadcast once it exists.
                        if (sessionManager.isLoggedIn() && sessionManager.getCurrentToken() != null && info.getBroadcastId() != null) {
                            checkStreamStatus();
                        }
                        // checkStreamStatus returns at once because its request is asynchronous.
                        // The three seconds count from when each request is sent, not from its
                        // response.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // An interrupt does not end the loop; only stopped or a changed generation
                        // does.
                        e.printStackTrace();
                    }
                }
                if (stopped) {
                    // Clearing the flag lets a thread started after release keep running; the
                    // bumped generation still stops the threads started before it.
                    stopped = false;
                }
            }
        }).start();
    }

    @Override
    public StreamState getState() {
        return state;
    }

    @Override
    public String getStreamKey() {
        return streamKey;
    }

    @Override
    public StreamType getType() {
        return StreamType.FACEBOOK_LIVE;
    }

    @Override
    public ArrayList<String> getBasicKeys() {
        return basicKeys;
    }

    @Override
    protected void release() {
        stopped = true;
        // Even if an exiting thread clears stopped before older threads check it, the changed
        // generation still ends those older threads.
        pollGeneration++;
    }
}

package com.zenlavik.fnmulticam.stream;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zenlavik.fnmulticam.stream.auth.YouTubeLiveStream;
import com.zenlavik.fnmulticam.stream.facebook.FacebookLiveSource;
import com.zenlavik.fnmulticam.stream.model.BroadcastInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for one live broadcast on a streaming service; instances come from create() and are
 * normally tracked by LiveStreamManager, which keys them by getStreamKey().
 */
public abstract class LiveStream2 {
    protected String streamKey;
    protected StreamState state;
    protected StreamStatusListener statusListener;
    protected StreamEventListener eventListener;
    protected StreamCallback listener;
    protected StreamCallback startListener;
    protected StreamCallback stopListener;
    protected StreamCallback completionListener;
    protected StreamCallback cancelListener;
    protected ArrayList<String> fullKeys;
    protected ArrayList<String> basicKeys;
    protected BroadcastInfo info;

    public enum StreamType {
        YOUTUBE_LIVE,
        FACEBOOK_LIVE,
    }

    /**
     * Lifecycle values a stream reports through getState(); this class sets no field itself, so
     * the order of moves between them is up to each subclass.
     */
    public enum StreamState {
        IDLE,
        CREATED,
        WAIT_START,
        STREAMING,
        COMPLETED,
        DELETED
    }

    /**
     * Reports a request on a broadcast: onStart when it is sent, then one outcome. onNotFound means
     * the broadcast is gone on the service, onSignInRequired that the login expired, and
     * onPermissionRequired hands on an exception whose intent asks the user for access.
     */
    public interface StreamStatusListener {
        void onStart(LiveStream2 live);

        void onSuccess(LiveStream2 live);

        void onNotFound(LiveStream2 live, String error);

        void onFailure(LiveStream2 live, String error);

        void onSignInRequired(LiveStream2 live, String error);

        void onPermissionRequired(Exception e, String message);
    }

    /**
     * Told of every change of getState() and of errors met while polling the broadcast.
     */
    public interface StreamEventListener {
        void onStateChanged(LiveStream2 live);

        void onNotFound(LiveStream2 live, String error);

        void onFailure(LiveStream2 live, String error);

        void onSignInRequired(LiveStream2 live, String error);
    }

    /**
     * One callback type serves every operation, so a caller handles whichever of these methods the
     * operation it passed the callback to actually invokes. onCancel and onUserMismatch come from
     * a login the user cancelled or made with another account.
     */
    public interface StreamCallback {
        void onStart(LiveStream2 live);
        void onSuccess(LiveStream2 live);
        void onCancel(LiveStream2 live);
        void onNotFound(LiveStream2 live, String error);
        void onFailure(LiveStream2 live, String error);
        void onSignInRequired(LiveStream2 live, String error);
        void onUserMismatch(LiveStream2 live, String error);
    }

    /**
     * Returns null for any type other than the two handled here, so a new StreamType needs a
     * branch here or callers receive null.
     */
    public static LiveStream2 create(Context context, String title, String description, StreamType type, String streamKey) {

        if(type == StreamType.YOUTUBE_LIVE) {
            return new YouTubeLiveStream(context, title, description, streamKey);
        } else if(type == StreamType.FACEBOOK_LIVE) {
            return new FacebookLiveSource(context, title, description, streamKey);
        }

        return null;
    }

    public abstract void setListener(StreamCallback listener);

    public abstract void setStopListener(StreamCallback listener);

    public abstract void setEventListener(StreamEventListener listener);

    public abstract void setStatusListener(StreamStatusListener listener);

    /**
     * Called by LiveStreamManager.removeStream just before the stream is dropped from its list.
     */
    protected abstract void release();

    public abstract StreamType getType();

    public abstract StreamState getState();

    public abstract String getStreamKey();

    /**
     * The Fragment is needed because the login flow may launch an activity whose result comes back
     * through onActivityResult.
     */
    public abstract void login(Fragment context, HashMap<String, Object> list, StreamCallback listener);

    public abstract void update(HashMap<String, Object> data, StreamCallback listener);

    public abstract void setPublic(boolean pub);

    public abstract BroadcastInfo getInfo();

    /**
     * Each tracked stream receives every activity result, so an implementation must ignore request
     * codes it did not start.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract ArrayList<String> getFullKeys();

    public abstract ArrayList<String> getBasicKeys();
}

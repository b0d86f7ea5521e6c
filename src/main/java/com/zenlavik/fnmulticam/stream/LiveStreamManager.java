/*
 * Keeps one process-wide list of live streams and fronts the YouTube and Facebook account
 * managers, so callers create, find and remove streams and log in or out through a single object.
 * Login and logout store the caller's listener in a field and give the service manager an inner
 * adapter, which forwards that manager's callbacks to whichever listener was stored last. A later
 * call replaces the earlier listener. Activity results must be routed through onActivityResult,
 * which hands them to every registered stream and then to both account managers.
 */
package com.zenlavik.fnmulticam.stream;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zenlavik.fnmulticam.stream.auth.YouTubeAuthManager;
import com.zenlavik.fnmulticam.stream.facebook.FacebookLiveManager;
import com.zenlavik.fnmulticam.stream.model.AccessToken2;

import java.util.ArrayList;

public class LiveStreamManager {
    private Context context;
    private static LiveStreamManager instance;
    /**
     * Holds the streams added by createStream, in creation order. removeStream is the only place
     * entries leave.
     */
    private ArrayList<LiveStream2> streams;
    private YouTubeAuthManager youtubeManager;
    private FacebookLiveManager facebookManager;

    /**
     * Both account managers are fetched once here, so every call through this object reaches the
     * same manager instances.
     */
    private LiveStreamManager(Context context) {
        this.context = context;
        streams = new ArrayList<>();
        youtubeManager = YouTubeAuthManager.getInstance(context);
        facebookManager = FacebookLiveManager.getInstance(context);
    }

    /**
     * The first caller's context is kept for the life of the instance, and contexts passed later
     * are ignored. The null check runs under the class lock so two threads cannot each build an
     * instance.
     */
    public static LiveStreamManager getInstance(Context context) {
        synchronized(LiveStreamManager.class) {
            if (instance == null) {
                instance = new LiveStreamManager(context);
            }
        }

        return instance;
    }

    /**
     * Returns the first stream whose key equals the given one, or null if none matches. A later
     * stream with the same key is never returned.
     */
    public LiveStream2 findStream(String key) {
        for(LiveStream2 stream : streams) {
            if(stream.getStreamKey().equals(key)) {
                return stream;
            }
        }

        return null;
    }

    /**
     * Registers the new stream so that findStream and onActivityResult can reach it.
     */
    public LiveStream2 createStream(String title, String description, LiveStream2.StreamType type, String streamKey) {
        LiveStream2 stream = LiveStream2.create(context, title, description, type, streamKey);
        streams.add(stream);
        return stream;
    }

    /**
     * YouTube returns the auth manager's credentials. Facebook returns the token and user name
     * stored after its login. Any other type gives null.
     */
    public AccessToken2 getStatsProvider(LiveStream2.StreamType type) {
        switch (type) {
            case YOUTUBE_LIVE:
                return youtubeManager.getCredentials();
            case FACEBOOK_LIVE:
                return facebookManager.getStats();
            default:
                return null;
        }
    }

    /**
     * Streams get the result first, then YouTube, then Facebook. Nothing here filters by request
     * code, so each receiver sees every result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for(int i = 0; i < streams.size(); i++) {
            streams.get(i).onActivityResult(requestCode, resultCode, data);
        }

        youtubeManager.onActivityResult(requestCode, resultCode, data);
        facebookManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns YouTube auth results into ManagerEventListener calls. It reads the eventListener field
     * at callback time, so results reach the listener of the most recent login call, and they are
     * dropped while none is set.
     */
    private YouTubeAuthManager.ResultListener youtubeListener = new YouTubeAuthManager.ResultListener() {
        @Override
        public void onAuthorized(LiveStream2.StreamType type) {
            if(eventListener != null) {
                eventListener.onLoggedIn(type);
            }
        }

        @Override
        public void onActivityResultRequired(LiveStream2.StreamType type, int requestCode, Intent intent) {
            if(eventListener != null) {
                eventListener.onActivityResultRequired(type, requestCode, intent);
            }
        }

        @Override
        public void onError(LiveStream2.StreamType type, String error) {
            if(eventListener != null) {
                eventListener.onLoginFailed(type, error);
            }
        }
    };

    /**
     * Facebook's three login outcomes map one to one onto the listener's methods, read from the
     * field when each callback fires.
     */
    private FacebookLiveManager.LoginCallback facebookListener = new FacebookLiveManager.LoginCallback() {
        @Override
        public void onLoggedIn(LiveStream2.StreamType type) {
            if(eventListener != null) {
                eventListener.onLoggedIn(type);
            }
        }

        @Override
        public void onLoginFailed(LiveStream2.StreamType type, String error) {
            if(eventListener != null) {
                eventListener.onLoginFailed(type, error);
            }
        }

        @Override
        public void onLoginError(LiveStream2.StreamType type, String error) {
            if(eventListener != null) {
                eventListener.onLoginError(type, error);
            }
        }
    };

    /**
     * The listener field is overwritten before either service is touched, so pending callbacks
     * from an earlier login now go to this caller. For YouTube this only attaches the adapter; for
     * Facebook it starts the login flow from the given fragment.
     */
    public void login(Fragment context, LiveStream2.StreamType type, ManagerEventListener eventListener) {
        this.eventListener = eventListener;

        if(type == LiveStream2.StreamType.YOUTUBE_LIVE) {
            youtubeManager.setResultListener(youtubeListener);
        } else if(type == LiveStream2.StreamType.FACEBOOK_LIVE) {
            facebookManager.login(context, facebookListener);
        }
    }

    /**
     * Facebook's logout has no error path, so only onSignedOut is forwarded.
     */
    private FacebookLiveManager.LogoutCallback facebookStatusListener = new FacebookLiveManager.LogoutCallback() {
        @Override
        public void onLoggedOut(LiveStream2.StreamType type) {
            if(statusListener != null) {
                statusListener.onSignedOut(type);
            }
        }
    };

    private YouTubeAuthManager.SignOutListener youtubeStatusListener = new YouTubeAuthManager.SignOutListener() {
        @Override
        public void onSignedOut(LiveStream2.StreamType type) {
            if(statusListener != null) {
                statusListener.onSignedOut(type);
            }
        }

        @Override
        public void onSignOutError(LiveStream2.StreamType type, String error) {
            if(statusListener != null) {
                statusListener.onSignOutError(type, error);
            }
        }
    };

    // Stores the listener and signs out of the given service.
    public void logout(LiveStream2.StreamType type, ManagerStatusListener statusListener) {
        this.statusListener = statusListener;

        // For a type matching neither service, the listener is still replaced but nothing is
        // signed out.
        if(type == LiveStream2.StreamType.YOUTUBE_LIVE) {
            youtubeManager.signOut(youtubeStatusListener);
        } else if(type == LiveStream2.StreamType.FACEBOOK_LIVE) {
            facebookManager.logout(facebookStatusListener);
        }
    }

    /**
     * Releases the stream before dropping it from the list. A null argument is ignored.
     */
    public void removeStream(LiveStream2 stream) {
        if(stream != null) {
            stream.release();
            streams.remove(stream);
        }
    }

    /**
     * Types other than the two services report false.
     */
    public boolean isLoggedIn(LiveStream2.StreamType type) {
        if(type == LiveStream2.StreamType.YOUTUBE_LIVE) {
            return youtubeManager.isSignedIn();
        } else if(type == LiveStream2.StreamType.FACEBOOK_LIVE) {
            return facebookManager.isLoggedIn();
        }

        return false;
    }

    /**
     * Set by login and read by the YouTube and Facebook login adapters.
     */
    private ManagerEventListener eventListener;
    public interface ManagerEventListener {
        void onLoggedIn(LiveStream2.StreamType type);
        void onLoginFailed(LiveStream2.StreamType type, String error);
        void onLoginError(LiveStream2.StreamType type, String error);
        void onActivityResultRequired(LiveStream2.StreamType type, int requestCode, Intent intent);
    }

    /**
     * Set by logout and read by both sign-out adapters.
     */
    private ManagerStatusListener statusListener;
    public interface ManagerStatusListener {
        void onSignedOut(LiveStream2.StreamType type);
        void onSignOutError(LiveStream2.StreamType type, String error);
    }
}

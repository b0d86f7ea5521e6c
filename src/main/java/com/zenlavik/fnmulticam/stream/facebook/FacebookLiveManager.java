/*
 * Wraps the Facebook SDK login for live streaming. It starts a read-permission login from a
 * fragment, then on success asks the Graph API for the user's profile and stores the token and
 * name in one shared AccessToken2 before reporting to the caller. The SDK delivers its result
 * through the CallbackManager, so the hosting activity's results must be fed into onActivityResult
 * for any login callback to fire. One instance per process holds the current login listener, and a
 * new login replaces it.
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
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.zenlavik.fnmulticam.stream.LiveStream2.StreamType;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.stream.model.AccessToken2;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLiveManager {
    /**
     * Receives the results forwarded by onActivityResult and dispatches them to the callback
     * registered in login.
     */
    private CallbackManager callbackManager;
    private static FacebookLiveManager instance;
    /**
     * Filled in after a successful profile request and returned as is by getStats. Logout does not
     * clear it.
     */
    private AccessToken2 stats;
    private LoginCallback listener;
    private LogoutCallback logoutListener;

    public interface LoginCallback {
        void onLoggedIn(StreamType type);
        void onLoginFailed(StreamType type, String error);
        void onLoginError(StreamType type, String error);
    }

    public interface LogoutCallback {
        void onLoggedOut(StreamType type);
    }

    /**
     * The context is not kept; only the callback manager and an empty stats holder are built.
     */
    private FacebookLiveManager(Context context) {
        callbackManager = CallbackManager.Factory.create();
        stats = new AccessToken2();
    }

    public static FacebookLiveManager getInstance(Context context) {
        synchronized(LiveStreamManager.class) {
            if(instance == null) {
                instance = new FacebookLiveManager(context);
            }
        }

        return instance;
    }

    public AccessToken getCurrentToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code used by the Facebook login activity
        if(requestCode == 64206) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks for public_profile and user_friends. The callback is registered on the shared
     * LoginManager after the login call and answers through whichever listener is stored when the
     * result arrives.
     */
    public void login(Fragment fragment, LoginCallback listener) {
        this.listener = listener;

        LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile", "user_friends"));
        LoginManager.getInstance().registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Without a listener the profile request is skipped, so stats stays
                        // unchanged.
                        if(FacebookLiveManager.this.listener != null) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            try {
                                                JSONObject me = response.getJSONObject();
                                                // A response with no JSON body counts as a failure
                                                // and passes on the Graph error message, or null if
                                                // there is none. The token is not stored in that
                                                // case.
                                                if(me == null) {
                                                    FacebookLiveManager.this.listener.onLoginFailed(StreamType.FACEBOOK_LIVE,
                                                            response.getError() != null ? response.getError().getErrorMessage() : null);
                                                    return;
                                                }
                                                stats.setAccessToken(loginResult.getAccessToken().getToken());
                                                stats.setUserName(me.getString("name"));
                                                FacebookLiveManager.this.listener.onLoggedIn(StreamType.FACEBOOK_LIVE);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            // Only id, name and link are requested, and name is the only field
                            // read back.
                            parameters.putString("fields", "id,name,link");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {
                        if(FacebookLiveManager.this.listener != null) {
                            // The SDK's error for a login made with a different account is
                            // recognised by its exact text and reported as onLoginError. Every
                            // other error goes to onLoginFailed.
                            if(error.getMessage().equals("User logged in as different Facebook user.")) {
                                FacebookLiveManager.this.listener.onLoginError(StreamType.FACEBOOK_LIVE, error.getMessage());
                            } else {
                                FacebookLiveManager.this.listener.onLoginFailed(StreamType.FACEBOOK_LIVE, error.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * LoginManager.logOut clears the SDK's current token and profile, and the listener is called
     * right after, with no failure path.
     */
    public void logout(LogoutCallback listener) {
        this.logoutListener = listener;

        LoginManager.getInstance().logOut();

        if(logoutListener != null) {
            logoutListener.onLoggedOut(StreamType.FACEBOOK_LIVE);
        }
    }

    public AccessToken2 getStats() {
        return this.stats;
    }

    /**
     * Both the SDK's current token and its current profile must exist. A token without a loaded
     * profile counts as logged out.
     */
    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null;
    }
}

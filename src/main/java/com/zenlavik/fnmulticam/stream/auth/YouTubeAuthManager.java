/*
 * Runs Google sign-in for YouTube Live as one shared instance. The constructor reads an API key
 * from the app's manifest meta-data. If the key is there, it builds a GoogleApiClient for the
 * sign-in API and starts connecting. Setting a ResultListener hands that listener the sign-in
 * intent with request code 9000. The host must pass the activity result back to onActivityResult,
 * which builds the YouTube client, fills the shared AccessToken2 and notifies the listener. Silent
 * sign-in, on connect and in getYouTube, can rebuild the YouTube client later from a callback.
 * signOut disconnects the client and reports through SignOutListener.
 */
package com.zenlavik.fnmulticam.stream.auth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.stream.model.AccessToken2;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;

import com.google.android.gms.common.ConnectionResult;

import java.util.Arrays;

public class YouTubeAuthManager {
    /**
     * Gets both the sign-in intent request and the sign-in outcome; each setResultListener call
     * replaces it.
     */
    private ResultListener resultListener = null;
    private SignOutListener signOutListener = null;

    private GoogleApiClient googleApiClient = null;
    private GoogleSignInOptions signInOptions = null;

    /**
     * One AccessToken2 created in the constructor; onActivityResult changes it in place, so anyone
     * holding the reference from getCredentials sees the later token and name.
     */
    private AccessToken2 credentials = null;

    /**
     * Stays null until a sign-in account is known; the silent sign-in callbacks, getYouTube and
     * onActivityResult overwrite it, and a null account sets it back to null.
     */
    private YouTube youTube = null;
    /**
     * Both scopes go to the OAuth2 credential in buildYouTube.
     */
    private String[] scopes = new String[]{"profile", "https://www.googleapis.com/auth/youtube"};
    private final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    private final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

    /**
     * Static, but assigned by the constructor; a null or empty value skips all Google client
     * setup.
     */
    private static String apiKey = null;
    private Context context = null;
    private static YouTubeAuthManager instance = null;

    private YouTubeAuthManager(Context context) {
        this.context = context;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // If the manifest has no meta-data, the bundle is null and the exception is caught
            // below, which leaves apiKey null.
            apiKey = bundle.getString("com.youtube.data.API_KEY");
        } catch (Exception ex) {
            apiKey = null;
        }
        credentials = new AccessToken2();
        // Without a key, googleApiClient stays null: setResultListener sends no intent, signOut
        // and getYouTube do nothing, and isSignedIn returns false.
        if (context != null && apiKey != null && !apiKey.isEmpty()) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            builder.requestEmail();
            // The manifest key is passed as the server client ID for the ID token, which
            // onActivityResult later stores in credentials.
            builder.requestIdToken(apiKey);
            signInOptions = builder.build();

            GoogleApiClient.Builder builder2 = new GoogleApiClient.Builder(context);
            builder2.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    if (googleApiClient != null) {
                        // The result is already done when a cached sign-in can be used; otherwise
                        // it arrives through the callback below.
                        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
                        if (opr.isDone()) {
                            GoogleSignInResult result = opr.get();
                            if (result != null) {
                                GoogleSignInAccount acc = result.getSignInAccount();
                                // buildYouTube returns null for a null account, so a failed silent
                                // sign-in clears youTube.
                                youTube = buildYouTube(acc);
                            }
                        }
                        else {
                            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                                @Override
                                public void onResult(GoogleSignInResult signInResult) {
                                    GoogleSignInAccount acc = signInResult.getSignInAccount();
                                    youTube = buildYouTube(acc);
                                }
                            });
                        }
                    }

                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            });
            builder2.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                }
            });
            builder2.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions);
            googleApiClient = builder2.build();
            // connect() is asynchronous; onConnected above runs once the connection is up.
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
        }
    }

    /**
     * Locks on LiveStreamManager.class; only the Context from the first call is kept, and it is
     * used later for the credential and the app name.
     */
    public static YouTubeAuthManager getInstance(Context context) {
        synchronized(LiveStreamManager.class) {
            if (instance == null) {
                instance = new YouTubeAuthManager(context);
            }
        }
        return instance;
    }

    /**
     * Builds an OAuth2 credential for both scopes, picks the account by its email, retries with
     * exponential back-off, and names the client after the app_name string; a null account gives
     * null.
     */
    private YouTube buildYouTube(GoogleSignInAccount acc) {
        YouTube youTube = null;
        if (acc != null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(scopes));
            credential.setBackOff(new ExponentialBackOff());
            credential.setSelectedAccountName(acc.getEmail());
            youTube = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(context.getString(StringRes.app_name))
                    .build();
        }
        return youTube;
    }

    public AccessToken2 getCredentials() {
        return credentials;
    }

    // 9000 is the request code handed out with the sign-in intent
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can pass every activity result through
        // here.
        if (requestCode == 9000) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount acc = result.getSignInAccount();
                if (acc != null) {
                    // Reconnects if signOut disconnected the client, so later silent sign-ins can
                    // run.
                    if (!googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                    youTube = buildYouTube(acc);

                    // The account's ID token is what gets stored as the access token.
                    credentials.setAccessToken(acc.getIdToken());
                    credentials.setUserName(acc.getDisplayName());

                    if (resultListener != null) resultListener.onAuthorized(LiveStream2.StreamType.YOUTUBE_LIVE);
                }
            } else {
                // The sign-in status code is turned into its text name for the listener.
                if (resultListener != null) resultListener.onError(LiveStream2.StreamType.YOUTUBE_LIVE,
                        GoogleSignInStatusCodes.getStatusCodeString(result.getStatus().getStatusCode()));
            }
        }
    }

    /**
     * Each call starts a new sign-in: the listener gets the intent and code 9000, which it must
     * launch and return through onActivityResult.
     */
    public void setResultListener(ResultListener l) {
        resultListener = l;
        if (googleApiClient != null) {
            Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            if (resultListener != null) resultListener.onActivityResultRequired(LiveStream2.StreamType.YOUTUBE_LIVE, 9000, intent);
        }
    }

    /**
     * When the client is null or not connected, nothing happens and the listener is never called.
     */
    public void signOut(SignOutListener l) {
        signOutListener = l;
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.isSuccess()) {
                        if (googleApiClient.isConnected()) {
                            // Disconnects after a successful sign-out; onActivityResult connects
                            // again on the next sign-in.
                            googleApiClient.disconnect();
                        }
                        if (signOutListener != null) signOutListener.onSignedOut(LiveStream2.StreamType.YOUTUBE_LIVE);
                    } else {
                        if (signOutListener != null) signOutListener.onSignOutError(LiveStream2.StreamType.YOUTUBE_LIVE,
                                GoogleSignInStatusCodes.getStatusCodeString(status.getStatusCode()));
                    }
                }
            });
        }
    }

    /**
     * Starts a silent sign-in each call; if it is still pending, the call returns the old value
     * and the callback replaces it later.
     */
    public YouTube getYouTube() {
        if (googleApiClient != null) {
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
            if (opr.isDone()) {
                GoogleSignInResult result = opr.get();
                if (result != null) {
                    youTube = buildYouTube(result.getSignInAccount());
                }
            }
            else {
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult signInResult) {
                        GoogleSignInAccount acc = signInResult.getSignInAccount();
                        youTube = buildYouTube(acc);
                    }
                });
            }
        }
        return youTube;
    }

    /**
     * Only a silent sign-in that finishes at once with an account counts; a pending result returns
     * false.
     */
    public boolean isSignedIn() {
        OptionalPendingResult<GoogleSignInResult> opr = googleApiClient != null ? Auth.GoogleSignInApi.silentSignIn(googleApiClient) : null;
        return opr != null && opr.isDone() && opr.get().getSignInAccount() != null;
    }

    /**
     * Every callback from this class passes StreamType.YOUTUBE_LIVE.
     */
    public interface SignOutListener {
        void onSignedOut(LiveStream2.StreamType type);
        void onSignOutError(LiveStream2.StreamType type, String error);
    }

    public interface ResultListener {
        void onAuthorized(LiveStream2.StreamType type);
        void onError(LiveStream2.StreamType type, String error);
        void onActivityResultRequired(LiveStream2.StreamType type, int requestCode, Intent intent);
    }
}

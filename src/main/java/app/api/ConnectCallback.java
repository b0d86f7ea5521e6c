/*
 * Runs on a background task for SocialKit2.connect: reads the token, fails with an ApiError when
 * it is null, and otherwise builds a Pusher client whose presence-channel authorization sends that
 * token. It then retires the previous client and installs the new one, with a ConnectionListener,
 * on the shared SocialKit2. The emitted CheckResult only says that setup started; connection
 * progress arrives later through ConnectionListener.
 */
package app.api;

import app.api.model.ApiError;
import app.api.model.TokenProvider;
import app.device.CheckResult;
import app.util.AsyncTask2;

import java.util.LinkedHashMap;
import java.util.Map;

class ConnectCallback implements AsyncTask2.TaskBody<CheckResult, Void> {
  final SocialKit2 socialKit;
  final boolean reconnect;
  final TokenProvider tokenProvider;
  final com.pusher.client.Pusher pusher;

  ConnectCallback(SocialKit2 socialKit, TokenProvider tokenProvider, boolean reconnect, com.pusher.client.Pusher pusher) {
    this.socialKit = socialKit;
    this.tokenProvider = tokenProvider;
    this.reconnect = reconnect;
    this.pusher = pusher;
  }

  @Override
  public void run(AsyncTask2.Emitter<CheckResult> emitter, Void... args) {
    CheckResult result;
    String token = tokenProvider.token();
    if (token == null) {
      result = new CheckResult(false, ApiError.ofMessage("token == null"));
    } else {
      final com.pusher.client.util.HttpAuthorizer authEndpoint = new com.pusher.client.util.HttpAuthorizer("https://api.app.example/v1/auth/broadcasting");
      Map<String, String> headers = new LinkedHashMap<>();
      headers.put("Authorization", "Bearer " + token);
      authEndpoint.setHeaders(headers);

      final com.pusher.client.PusherOptions options = new com.pusher.client.PusherOptions();
      options.setCluster("ap1");
      options.setAuthorizer(authEndpoint);
      options.setActivityTimeout(20_000L);
      options.setPongTimeout(5_000L);

      final com.pusher.client.Pusher newPusher = new com.pusher.client.Pusher("YOUR_PUSHER_APP_KEY", options);
      final ConnectionListener listener = new ConnectionListener(this, newPusher);

      // Disconnecting here and swapping the listener below makes the old client's listener see
      // itself as replaced, so its disconnect events stay silent instead of starting another
      // connect.
      if (pusher != null) {
        pusher.disconnect();
      }

      this.socialKit.pusher = newPusher;
      // Clearing connecting at the same moment the client is installed lets getConnectionState
      // switch to the new client's own state.
      this.socialKit.connecting = false;
      this.socialKit.connectionListener = listener;
      newPusher.connect(listener);

      result = new CheckResult(true, null);
    }

    emitter.emit(result);
  }
}

package app.api;

import app.api.model.ApiError;
import app.api.model.TokenProvider;
import app.device.CheckResult;
import app.util.AsyncTask2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Background body of connect(): builds the authenticated connection, installs it on the singleton
 * and only then closes the previous one.
 */
class ConnectCallback implements AsyncTask2.TaskBody<CheckResult, Void> {
  final SocialKit2 socialKit;
  final boolean reconnect;
  final TokenProvider tokenProvider;
  final d.n.a.d_2 pusher;

  ConnectCallback(SocialKit2 socialKit, TokenProvider tokenProvider, boolean reconnect, d.n.a.d_2 pusher) {
    this.socialKit = socialKit;
    this.tokenProvider = tokenProvider;
    this.reconnect = reconnect;
    this.pusher = pusher;
  }

  @Override
  public void run(AsyncTask2.Emitter<CheckResult> emitter, Void... args) {
    CheckResult result;
    // A null token ends the attempt with a failed result; no connection is made and connecting
    // stays true.
    String token = tokenProvider.token();
    if (token == null) {
      result = new CheckResult(false, ApiError.ofMessage("token == null"));
    } else {
      final d.n.a.h.c_2 authEndpoint = new d.n.a.h.c_2("https://api.app.example/v1/auth/broadcasting");
      Map<String, String> headers = new LinkedHashMap<>();
      headers.put("Authorization", "Bearer " + token);
      authEndpoint.a(headers);

      final d.n.a.e_2 options = new d.n.a.e_2();
      options.b("ap1");
      options.a(authEndpoint);
      // Timeouts are in milliseconds: 20 000 ms and 5 000 ms.
      options.a(20_000L);
      options.b(5_000L);

      final d.n.a.d_2 newPusher = new d.n.a.d_2("YOUR_PUSHER_APP_KEY", options);
      final ConnectionListener listener = new ConnectionListener(this, newPusher);

      // Closing the old connection before the fields are swapped makes its later state changes
      // arrive at a listener that is no longer current.
      if (pusher != null) {
        pusher.a();
      }

      this.socialKit.pusher = newPusher;
      this.socialKit.connecting = false;
      this.socialKit.connectionListener = listener;
      newPusher.a(listener);

      result = new CheckResult(true, null);
    }

    emitter.emit(result);
  }
}

package app.api;

import app.util.Logger;

/**
 * Reacts to state changes of one connection; only the listener currently installed on the
 * singleton may update shared state.
 */
class ConnectionListener implements d.n.a.g.b_2 {
  final ConnectCallback connectCallback;
  final d.n.a.d_2 pusher;

  ConnectionListener(ConnectCallback connectCallback, d.n.a.d_2 pusher) {
    this.connectCallback = connectCallback;
    this.pusher = pusher;
  }

  @Override
  public void a(final d.n.a.g.d_2 change) {
    // A listener that has been replaced only shuts down its own connection.
    if (connectCallback.socialKit.connectionListener == null || !connectCallback.socialKit.connectionListener.equals(this)) {
      if (change.a() != d.n.a.g.c_2.DISCONNECTED && change.a() != d.n.a.g.c_2.DISCONNECTING) {
        pusher.a();
      }

      return;
    }

    // After disconnect(), a connection that is still up or coming up is closed instead of
    // reported.
    if (connectCallback.socialKit.stopped && change.a() != d.n.a.g.c_2.DISCONNECTED && change.a() != d.n.a.g.c_2.DISCONNECTING) {
      final d.n.a.d_2 pusher = this.pusher;
      pusher.a();
      return;
    }

    Logger.debug(SocialKit2.TAG, "onConnectionStateChange: " + change.b() + " -> " + change.a());
    if (change.a() == d.n.a.g.c_2.DISCONNECTED) {
      if (connectCallback.socialKit.stopped) {
        connectCallback.socialKit.stopped = true;
      } else {
        if (connectCallback.reconnect) {
          // An unexpected drop reconnects only when connect() was called with reconnect true;
          // otherwise the kit is marked stopped.
          connectCallback.socialKit.connect(true, connectCallback.tokenProvider);
        } else {
          connectCallback.socialKit.stopped = true;
        }
      }
    } else if (change.a() == d.n.a.g.c_2.CONNECTED) {
      // Holds the set lock while resubscribing; subscribeGroup(..., true) does not touch the set,
      // so no nested change occurs.
      synchronized (connectCallback.socialKit.subscribedGroups) {
        for (String groupId : connectCallback.socialKit.subscribedGroups) {
          connectCallback.socialKit.subscribeGroup(groupId, true);
        }
      }
    }

    connectCallback.socialKit.runOnMainThread(new StateChangedTask(this, change));
  }

  @Override
  public void a(final String message, final String code, final Exception e) {
    // Errors from a replaced connection are dropped silently.
    if (connectCallback.socialKit.connectionListener == null || !connectCallback.socialKit.connectionListener.equals(this)) {
      return;
    }

    Logger.debug(SocialKit2.TAG, "onError: message: " + message + ", code: " + code, e);
    connectCallback.socialKit.runOnMainThread(new ErrorTask(this, message, code, e));
  }
}

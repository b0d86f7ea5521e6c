/*
 * Reacts to state changes and errors of one Pusher client, and acts only while it is still the
 * listener installed on SocialKit2. When the live connection drops, it starts a new connect if
 * reconnecting was requested and the kit is not stopped. When the connection reaches CONNECTED, it
 * resubscribes every tracked group. The app is notified on the main thread through
 * StateChangedTask and ErrorTask.
 */
package app.api;

import app.device.net.Logger;

class ConnectionListener implements com.pusher.client.connection.ConnectionEventListener {
  final ConnectCallback connectCallback;
  /**
   * The client this listener was created for, which may no longer be SocialKit2.pusher.
   */
  final com.pusher.client.Pusher pusher;

  ConnectionListener(ConnectCallback connectCallback, com.pusher.client.Pusher pusher) {
    this.connectCallback = connectCallback;
    this.pusher = pusher;
  }

  @Override
  public void onConnectionStateChange(final com.pusher.client.connection.ConnectionStateChange change) {
    // A listener that has been replaced only shuts down its own connection.
    if (connectCallback.socialKit.connectionListener == null || !connectCallback.socialKit.connectionListener.equals(this)) {
      if (change.getCurrentState() != com.pusher.client.connection.ConnectionState.DISCONNECTED && change.getCurrentState() != com.pusher.client.connection.ConnectionState.DISCONNECTING) {
        pusher.disconnect();
      }

      return;
    }

    // After disconnect() or a drop with reconnect off, any late activity of the current client is
    // cut off without notifying the app.
    if (connectCallback.socialKit.stopped && change.getCurrentState() != com.pusher.client.connection.ConnectionState.DISCONNECTED && change.getCurrentState() != com.pusher.client.connection.ConnectionState.DISCONNECTING) {
      final com.pusher.client.Pusher pusher = this.pusher;
      pusher.disconnect();
      return;
    }

    Logger.debug(SocialKit2.TAG, "onConnectionStateChange: " + change.getPreviousState() + " -> " + change.getCurrentState());
    if (change.getCurrentState() == com.pusher.client.connection.ConnectionState.DISCONNECTED) {
      if (connectCallback.socialKit.stopped) {
        connectCallback.socialKit.stopped = true;
      } else {
        // With reconnect set, every drop of the live client starts a full connect with the same
        // token provider.
        if (connectCallback.reconnect) {
          connectCallback.socialKit.connect(true, connectCallback.tokenProvider);
        } else {
          connectCallback.socialKit.stopped = true;
        }
      }
    } else if (change.getCurrentState() == com.pusher.client.connection.ConnectionState.CONNECTED) {
      // resub is true so the group is not re-added to the set being iterated; the lock keeps
      // subscribe and unsubscribe from changing the set meanwhile.
      synchronized (connectCallback.socialKit.subscribedGroups) {
        for (String groupId : connectCallback.socialKit.subscribedGroups) {
          connectCallback.socialKit.subscribeGroup(groupId, true);
        }
      }
    }

    connectCallback.socialKit.runOnMainThread(new StateChangedTask(this, change));
  }

  @Override
  public void onError(final String message, final String code, final Exception e) {
    if (connectCallback.socialKit.connectionListener == null || !connectCallback.socialKit.connectionListener.equals(this)) {
      return;
    }

    Logger.debug(SocialKit2.TAG, "onError: message: " + message + ", code: " + code, e);
    connectCallback.socialKit.runOnMainThread(new ErrorTask(this, message, code, e));
  }
}

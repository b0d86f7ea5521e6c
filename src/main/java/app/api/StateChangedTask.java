/*
 * Delivers one connection state change to the app listener on the main thread, translating the
 * previous and current Pusher states to the app's ConnectionState by ordinal.
 */
package app.api;

class StateChangedTask implements Runnable {
  final ConnectionListener connectionListener;
  final com.pusher.client.connection.ConnectionStateChange change;

  StateChangedTask(ConnectionListener connectionListener, com.pusher.client.connection.ConnectionStateChange change) {
    this.connectionListener = connectionListener;
    this.change = change;
  }

  @Override
  public void run() {
    if (connectionListener.connectCallback.socialKit.listener != null) {
      // Relies on ConnectionState declaring its constants in the same order as Pusher's enum.
      connectionListener.connectCallback.socialKit.listener.onConnectionStateChanged(ConnectionState.values()[change.getPreviousState().ordinal()], ConnectionState.values()[change.getCurrentState().ordinal()]);
    }
  }
}

package app.api;

/**
 * Delivers a state change to the listener on the main thread; both states map by ordinal, as in
 * getConnectionState().
 */
class StateChangedTask implements Runnable {
  final ConnectionListener connectionListener;
  final d.n.a.g.d_2 change;

  StateChangedTask(ConnectionListener connectionListener, d.n.a.g.d_2 change) {
    this.connectionListener = connectionListener;
    this.change = change;
  }

  @Override
  public void run() {
    if (connectionListener.connectCallback.socialKit.listener != null) {
      connectionListener.connectCallback.socialKit.listener.onConnectionStateChanged(ConnectionState.values()[change.b().ordinal()], ConnectionState.values()[change.a().ordinal()]);
    }
  }
}

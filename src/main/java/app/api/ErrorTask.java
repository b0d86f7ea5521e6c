/*
 * Carries a connection error from ConnectionListener to the main thread and hands it to the app
 * listener, which is read when the task runs, so a listener removed meanwhile is skipped.
 */
package app.api;

class ErrorTask implements Runnable {
  final ConnectionListener connectionListener;
  final String message;
  final String code;
  final Exception error;

  ErrorTask(ConnectionListener connectionListener, String message, String code, Exception error) {
    this.connectionListener = connectionListener;
    this.message = message;
    this.code = code;
    this.error = error;
  }

  @Override
  public void run() {
    if (connectionListener.connectCallback.socialKit.listener != null) {
      connectionListener.connectCallback.socialKit.listener.onConnectionError(message, code, error);
    }
  }
}

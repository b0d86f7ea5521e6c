package app.api;

/**
 * The connection state.
 */
public enum ConnectionState {
	CONNECTING,
	CONNECTED,
	DISCONNECTING,
	DISCONNECTED,
	RECONNECTING,
	/**
	 * ALL is declared last, so the ordinal values follow this order.
	 */
	ALL
}

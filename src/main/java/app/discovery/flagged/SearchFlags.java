package app.discovery.flagged;

/**
 * Mutable cancel flag shared by FlaggedConnector and FlaggedTransport; it starts false.
 */
public class SearchFlags {
	public boolean cancelled;
	public SearchFlags() {
		cancelled = false;
	}
}

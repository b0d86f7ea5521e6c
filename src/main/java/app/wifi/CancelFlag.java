/*
 * Holds a single mutable cancelled flag, false when created.
 */
package app.wifi;

public class CancelFlag {
	public boolean cancelled;
	
	public CancelFlag () {
		this.cancelled = false;
	}
}

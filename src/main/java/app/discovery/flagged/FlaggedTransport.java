/*
 * Keeps all of CameraController's refusals and changes only the connect guard, so connect answers
 * -2 while FlaggedConnector reports busy and -7 at any other time.
 */
package app.discovery.flagged;

import android.content.Context;

import app.camera.control.CameraController;

/**
 * Transport that FlaggedConnector tries eighth in the connect chain; it shares the connector's
 * SearchFlags. Its camera protocol is not in this code base: it behaves as CameraController
 * (declines every camera with -2), inside FlaggedConnector's connect.
 */
public class FlaggedTransport extends CameraController {
	private final SearchFlags flags;

	public FlaggedTransport(Context context, SearchFlags flags) {
		super(context);
		this.flags = flags;
	}

	@Override
	protected boolean insideConnect() {
		return FlaggedConnector.isBusy();
	}
}

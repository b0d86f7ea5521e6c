/*
 * Inherits CameraController's behaviour except that connect is guarded by
 * FusionConnector.isBusy(), so it answers -2 only during that connector's connect and -7
 * otherwise.
 */
package app.discovery.fusion;

import android.content.Context;

import app.camera.control.CameraController;

/**
 * Transport that FusionConnector tries third in the connect chain, for the cameras that answer the
 * Fusion broadcast (UDP 5566). Their camera protocol is not in this code base: it behaves as
 * CameraController (declines every camera with -2), inside FusionConnector's connect.
 */
public class FusionTransport extends CameraController {

	public FusionTransport(Context context) {
		super(context);
	}

	@Override
	protected boolean insideConnect() {
		return FusionConnector.isBusy();
	}
}

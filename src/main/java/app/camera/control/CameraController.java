/*
 * Implements each Transport method it overrides with a fixed refusal, so a connect chain can call
 * it and move on. connect checks insideConnect() and answers -7 when the owning connector is not
 * in its connect call, and -2 when it is. Subclasses change only insideConnect() to test their own
 * connector. A listener set through setListener stays until fetchResult clears it, and while it is
 * set each send reports a failed download to it at once. No method waits on its timeout.
 */
package app.camera.control;

import android.content.Context;

import app.transfer.FileTransferHandler;
import app.wifi.Transport;

import java.io.File;
import java.util.HashMap;

/**
 * Transport that RetryConnector tries last in the connect chain, and the body of the other
 * connectors' transports whose camera protocol is not in this code base (FusionTransport,
 * FlaggedTransport). A plain stand-in: it declines every camera with -2 and answers -3 (no
 * transport) to every command.
 */
public class CameraController extends Transport {
	/**
	 * Set by setListener and cleared by fetchResult; the send methods report only while it is
	 * non-null, so sends made after fetchResult report nothing.
	 */
	private FileTransferHandler listener;

	public CameraController(Context context) {
	}

	/**
	 * Only inside its connector's handle; no camera speaks this transport's protocol here, so every
	 * camera is declined with -2 and the connect chain goes on.
	 */
	@Override
	public HashMap<String, Object> connect(String ssid, byte[] password, boolean create, int timeout) {
		// RetryConnector.isBusy() is the default guard; outside that window connect returns -7
		// instead of -2, so the two cases give different codes.
		if (!insideConnect())
			return errorResult(-7);
		return errorResult(-2);
	}

	/** True while the connector that owns this transport is in its connect call. */
	protected boolean insideConnect() {
		return RetryConnector.isBusy();
	}

	@Override
	public HashMap<String, Object> fetchResult(int timeout) {
		// Drops the listener before answering, so later sends stay silent until setListener is
		// called again; the 0 code is returned at once whatever the timeout.
		listener = null;
		return errorResult(0);
	}

	@Override
	protected void setListener(FileTransferHandler transferListener) {
		listener = transferListener;
	}

	@Override
	protected void sendFile(Object tag, File file, String path, boolean resume, int priority, int timeout) {
		// Fails the transfer on the caller's thread with zeros and an empty map; nothing is read
		// from file or path.
		if (listener != null)
			listener.onFileTransfer(tag, file, path, 0, 0, new HashMap<String, Object>(), app.transfer.TransferStatus.DOWNLOAD_FAIL);
	}

	@Override
	protected void sendFileWithFlag(Object tag, File file, String path, boolean resume, int priority, boolean flag, int timeout) {
		// Same immediate failure as sendFile, through the thumbnail callback, with flag passed on
		// unchanged.
		if (listener != null)
			listener.onThumbTransfer(tag, file, path, 0, 0, new HashMap<String, Object>(), flag, app.transfer.TransferStatus.DOWNLOAD_FAIL);
	}

	@Override
	protected void setOption(String key, boolean value, int timeout) {
	}

	@Override
	protected boolean isSupported(String key) {
		// Answers false for every key, null included.
		return false;
	}

	@Override
	protected void setConfig(String config, int timeout) {
	}

	@Override
	protected void reset(int status) {
	}
	/**
	 * This and every query or fetch below ignores key, value and timeout and returns the same code
	 * at once.
	 */
	@Override
	protected HashMap<String, Object> queryValue(String key, int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> queryPair(String key, String value, int timeout) {
		return errorResult(-3);
	}
	@Override
	protected HashMap<String, Object> queryParamPair(String key, String value, int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> fetchParams(int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> fetchStatus(int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> fetchInfo(int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> fetchData(int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> fetchConfig(int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> fetchState(int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> fetchNetwork(int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> fetchDevice(int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> fetchChannel(int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> fetchMode(int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> queryParam(String key, int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> queryStatus(String key, int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> queryInfo(String key, int timeout) {
		return errorResult(-3);
	}

	@Override
	protected HashMap<String, Object> queryData(String key, int timeout) {
		return errorResult(-3);
	}
}

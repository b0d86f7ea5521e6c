/*
 * Abstract session with a connected camera. connect establishes it and reports errorCode 0 on
 * success. After that, NetworkManager routes queries, file sends and settings through the abstract
 * methods here, and receives transfer events through the listener given to setListener.
 * fetchResult ends the session or an attempt still in progress.
 */
package app.wifi;

import transfer.queue.HttpResponse2;
import app.transfer.FileTransferHandler;

import java.io.File;
import java.util.HashMap;

public abstract class Transport {
	/**
	 * Callers clear their own reference before calling this, so each holder reaches it only once.
	 */
	public abstract HashMap<String, Object> fetchResult(final int timeout);

	/**
	 * Builds a result map from a code and extra values through HttpResponse2.buildParamMap, the
	 * same builder Connector and NetworkManager use.
	 */
	protected HashMap<String, Object> errorResult(int code, Object... args) {
		return HttpResponse2.buildParamMap(code, args);
    }
	
	protected abstract HashMap<String, Object> queryValue(final String path, final int timeout);
	
	protected abstract HashMap<String, Object> queryPair(final String key, final String value, final int timeout);
	
	public abstract HashMap<String, Object> connect(final String ssid, final byte[] password, final boolean create, final int timeout);
	
	/**
	 * NetworkManager passes itself here, so transport events reach its listener on the main
	 * thread.
	 */
	protected abstract void setListener(final FileTransferHandler transferListener);
	
	protected abstract void sendFile(final Object tag, final File localFile, final String remotePath, final boolean highPriority, final int priority, final int timeout);
	
	protected abstract void sendFileWithFlag(final Object tag, final File localFile, final String remotePath, final boolean highPriority, final int priority, final boolean createNewFile, final int timeout);

	protected abstract void setOption(final String remotePath, final boolean keepPartial, final int timeout);
	
	protected abstract boolean isSupported(final String remotePath);
	
	protected abstract HashMap<String, Object> fetchParams(final int timeout);
	
	protected abstract HashMap<String, Object> queryParam(final String key, final int timeout);
	
	protected abstract HashMap<String, Object> queryParamPair(final String key, final String value, final int timeout);
	
	protected abstract HashMap<String, Object> fetchStatus(final int timeout);
	
	protected abstract HashMap<String, Object> queryStatus(final String key, final int timeout);
	
	protected abstract HashMap<String, Object> fetchInfo(final int timeout);
	
	protected abstract HashMap<String, Object> queryInfo(final String path, final int timeout);
	
	protected abstract HashMap<String, Object> fetchData(final int timeout);
	
	protected abstract HashMap<String, Object> queryData(final String path, final int timeout);
	
	protected abstract HashMap<String, Object> fetchConfig(final int timeout);
	
	protected abstract void setConfig(final String remotePath, final int timeout);
	
	protected abstract HashMap<String, Object> fetchState(final int timeout);
	
	protected abstract HashMap<String, Object> fetchNetwork(final int timeout);
	
	protected abstract HashMap<String, Object> fetchDevice(final int timeout);
	
	protected abstract HashMap<String, Object> fetchChannel(final int timeout);
	
	protected abstract HashMap<String, Object> fetchMode(final int timeout);
	
	/**
	 * Called with status 34 from NetworkManager.onStatusChanged, and with the caller's code from
	 * resetLevel.
	 */
	protected abstract void reset(final int event);
}

/*
 * Holds one camera's identity details together with its per-connection session data and settings
 * map.
 */
package com.zenlavik.fnmulticam.camera;

import com.zenlavik.fnmulticam.prefs.SettingItem;

import com.github.mjdev.libaums.fs.UsbFile;

import java.util.HashMap;

public class CameraState {

	public String model;
	public String ssid;
	public String mac;
    public String sessionKey = null;
    public String token = null;
    public String lastError = null;
    public UsbFile connectionInfo = null;
    public String streamUrl = null;
    public String uid = null;
    public HashMap<String, SettingItem> settings = new HashMap<>();
    public String firmwareVersion;
    public String serialNumber;
	public String password;
	public String bssid;

	/**
	 * Clears only the session values and empties the settings map in place. Model, SSID, MAC,
	 * firmware, serial number, password and BSSID survive, and anyone holding the settings map
	 * sees it empty.
	 */
	public void reset() {
        sessionKey = null;
        token = null;
        lastError = null;
        connectionInfo = null;
        streamUrl = null;
        uid = null;
        settings.clear();
    }
}

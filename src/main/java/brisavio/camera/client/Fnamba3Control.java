/*
 * Drives a camera over one of two transports, a TCP socket client or a BLE GATT device, by
 * exchanging JSON messages keyed by a numeric msg_id and returning HashMaps that carry an
 * errorCode entry. Outgoing requests pass through sendCommand and sendJsonCommand, which add the
 * session token and submit them to a CommandQueue. Incoming bytes are cut into messages by
 * appendAndParseJson and routed by processJsonMessage. Replies that carry rval go back to the
 * waiting request, and everything else goes to handleNotification, which turns camera events into
 * status numbers for the FileTransferHandler listener. connect must run first: it picks the
 * transport, starts receiving, and calls initSession to get the token, read the announce
 * parameters and load the settings tables that later reads and writes translate through.
 * fetchResult tears all of this down and is also the cleanup path for failed connects, link loss
 * and failed reconnects.
 */
package brisavio.camera.client;

import android.content.Context;

import app.device.net.AesCrypto;
import app.device.net.BleDevice;
import app.device.net.HttpRequest;
import app.device.net.Logger;
import app.device.net.SocketClient;
import app.device.net.Utils;
import app.device.net.WaitLatch;
import app.device.net.WifiHelper;
import transfer.queue.CommandQueue;
import transfer.queue.DownloadTask;
import transfer.queue.HttpResponse2;
import transfer.queue.TransferQueue;
import transfer.queue.TransferResult;
import transfer.queue.TransferTask;
import app.transfer.FileTransferHandler;
import app.transfer.TransferStatus;
import app.wifi.NetworkManager;
import app.wifi.Transport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the transfer-queue, BLE-disconnect and socket-close callbacks itself, so transfer
 * progress, link loss and socket loss all arrive here. connect sets bleMode to true when no BLE
 * device was supplied, and the socket client then carries the traffic. When bleMode is false, GATT
 * writes and notifications carry it.
 */
public class Fnamba3Control extends Transport implements TransferQueue.QueueListener, BleDevice.DisconnectListener, SocketClient.CloseListener {

    /**
     * Message wrapper passed through the request queue. Outgoing requests are built from the JSON
     * text alone. Replies parsed by processJsonMessage are built from the field map, so their keys
     * become result parameters with errorCode 0.
     */
    class ResponseMessage extends HttpResponse2 {

        private String text;

        /**
         * Outgoing form: the text goes only to the superclass and logging is off, so text stays
         * null and toString falls back to the superclass.
         */
        public ResponseMessage(String text) {
            super(text);
            this.logEnabled = false;
        }

        /**
         * Reply form: flattens the map into alternating key/value arguments after a leading
         * errorCode/0 pair. A reply with rval, msg_id and param needs 2 + 3 * 2 = 8 slots.
         * errorCode 0 here only records that a reply arrived; convertResult later turns rval into
         * the real error code.
         */
        public ResponseMessage(HashMap<String, Object> result, String text) {
            super(text);
            this.text = text;
            Object[] args = new Object[2 + result.size() * 2];
            args[0] = "errorCode";
            args[1] = 0;
            int index = 2;
            for (Map.Entry<String, Object> e : result.entrySet()) {
                args[index++] = e.getKey();
                args[index++] = e.getValue();
            }
            super.setErrorAndParams(0, args);
        }

        /**
         * Replaces the error code and parameters, sets the text that toString reports, and turns
         * logging on.
         */
        public void reply(String text, int code, Object... args) {
            super.setErrorAndParams(code, args);
            this.text = text;
            this.logEnabled = true;
        }

        @Override
        public String toString() {
            String s = text;
            return s != null ? s : super.toString();
        }
    }

    /**
     * WRITE_UUID is written with every GATT request. When one of its notifications carries
     * resplen, the reply is read back from it in chunks. Notifications on NOTIFY_UUID feed the
     * JSON parser directly.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("a000d123-ff00-a830-fe12-434380519234");
    private static final UUID WRITE_UUID = UUID.fromString("a000d123-ff01-a830-fe12-434380519234");
    private static final UUID NOTIFY_UUID = UUID.fromString("a000d123-ff02-a830-fe12-434380519234");
    /**
     * Notifications from this second service bypass the JSON parser and are handed to pendingWait
     * instead.
     */
    static final UUID ALT_SERVICE_UUID = UUID.fromString("a000d123-fe00-a830-fe12-434380519234");
    static final UUID ALT_NOTIFY_UUID = UUID.fromString("a000d123-fe01-a830-fe12-434380519234");

    /**
     * Set to true only after initSession succeeds inside connect. While it is false,
     * notifyListener drops every status, and handleNotification acknowledges reset requests
     * itself.
     */
    private boolean connected;
    /**
     * Token added to every request that lacks one. -1 means there is no session, and fetchResult
     * then skips its closing request.
     */
    private int sessionId = -1;
    /**
     * Set by fetchResult and cleared by connect. While it is set, sendJsonCommand returns -26
     * without sending.
     */
    boolean stopped = false;
    private WifiHelper wifiHelper;
    /**
     * Shared context holding the token, the announce parameters and a cancelled flag, which
     * initSession uses to reuse an earlier session.
     */
    private RequestContext session;
    /**
     * Set when the camera sends a msg_id 1793 request and cleared once fetchNetwork echoes it
     * back. pendingSocketReset does the same for msg_id 9999.
     */
    private boolean pendingReset;
    WaitLatch pendingWait;
    private boolean pendingSocketReset;
    /**
     * Latch held by notifyListener while it waits after status 34 or 59. reset and fetchResult
     * release it.
     */
    private WaitLatch stopWait;
    private SocketClient bleConnection;
    /**
     * BLE device. When it is null at connect time, the socket client bleConnection carries all
     * traffic instead.
     */
    BleDevice bleChannel;
    CommandQueue requestQueue;
    /**
     * Text received but not yet cut into complete JSON objects. It is guarded by receiveLock and
     * emptied by startReceiving.
     */
    private String receiveBuffer;
    private final Object receiveLock = new Object();
    private boolean dualStream = false;
    private boolean recordingSetting;
    private FileTransferHandler listener;
    TransferQueue downloadQueue;
    private TransferQueue thumbQueue;
    /**
     * Maps each normalized setting name to the type string the camera used, so requests can be
     * sent in the camera's own words.
     */
    private HashMap<String, String> settingKeyMap;
    /**
     * Maps "name,normalizedValue" to the raw option string the camera listed. It is filled from
     * option lists and read by resolveValue.
     */
    private HashMap<String, String> settingValueMap;
    /**
     * Setting entries from the msg_id 2052 reply, keyed by normalized name, which queryStatus
     * answers from without asking the camera.
     */
    private HashMap<String, HashMap<String, Object>> settingsCache;
    /**
     * Port announced in the settings. When it is present, full file downloads use HTTP instead of
     * the socket push.
     */
    private String httpPort;
    private String playbackPort;
    /**
     * Set once the status setting has been read during a settings load. After that, setSetting
     * refuses writes to status and queryStatus gives it fixed options.
     */
    private boolean settingsLoaded;
    private String rootPath;
    private boolean bleMode = false;
    private Object remoteMd5;
    /**
     * Parsed fw_api_ver, or -1. Any value of 0 or more selects the newer settings and file-list
     * requests.
     */
    private int firmwareApiVer = -1;
    private String cameraIp;
    private boolean zenlaVikSdk;
    /**
     * Non-null while onClosed is reconnecting the socket. sendJsonCommand waits on it before and
     * after sending.
     */
    private WaitLatch sessionWait;
    /**
     * Latch for the current socket file download, released by file-complete notifications in
     * handleNotification.
     */
    private TransferResult downloadWait;
    private boolean aoniMode;
    /**
     * Session key taken from the connection data in parseResponse. While it is set, GATT writes
     * are encrypted and notifications are decrypted.
     */
    String decodeKey;

    /**
     * Takes both transports from the shared RequestContext; either may be unused, and connect
     * picks one. Two separate transfer queues are created, and both report to this object through
     * onTaskFinished.
     */
    protected Fnamba3Control(Context context, RequestContext session) {
        this.wifiHelper = WifiHelper.getInstance(context);
        this.session = session;
        this.bleConnection = session.connection;
        this.bleChannel = session.gatt;
        this.requestQueue = new CommandQueue();
        this.downloadQueue = new TransferQueue(context, this);
        this.thumbQueue = new TransferQueue(context, this);
        this.settingKeyMap = new HashMap<>();
        this.settingValueMap = new HashMap<>();
        this.settingsCache = new HashMap<>();
    }

    /**
     * Builds a JSON object string from alternating key/value arguments. For example, ("msg_id", 2,
     * "type", "x") gives an object with msg_id 2 and type x, and no arguments give an empty
     * object. An odd count or a null key throws IllegalArgumentException, which this method does
     * not catch. Only a JSONException makes it return null.
     */
    private String buildJson(Object... args) {
        try {
            JSONObject json = new JSONObject();
            if (args != null) {
                if (args.length % 2 != 0) {
                    throw new IllegalArgumentException("Odd number of arguments");
                }
                String key = null;
                for (int i = 0; i < args.length; i++) {
                    Object arg = args[i];
                    if (i % 2 == 0) {
                        if (arg == null) {
                            throw new IllegalArgumentException("Null key value");
                        }
                        key = (String) arg;
                    } else if (i % 2 == 1) {
                        json.put(key, arg);
                    }
                }
            }

            return json.toString();
        } catch (JSONException e) {
            // ignore
        }

        return null;
    }

    /**
     * Thin wrapper that lets the call wait on a reconnect in progress (bypassWait false). Every
     * caller in this class passes either the msg_id number itself or null as uuid. This matters
     * because processJsonMessage delivers replies under the reply's msg_id.
     */
    private HashMap<String, Object> sendCommand(String json, Object uuid, boolean addToken, int timeout) {
        return sendJsonCommand(json, uuid, addToken, timeout, false);
    }

    /**
     * Sends one request and returns its result map, in a fixed order. It waits for any reconnect
     * in progress, adds the token, and submits on the active transport. It then waits again if a
     * reconnect began meanwhile, resending when the request had failed, and checks stopped once
     * more. With addToken true the raw reply comes back with rval kept, which setSetting and
     * setRecordStopForce inspect themselves.
     */
    private HashMap<String, Object> sendJsonCommand(String json, final Object uuid, boolean addToken, final int timeout, boolean bypassWait) {
        // Once fetchResult has run, requests get -26 without touching the transport.
        if (stopped) {
            return errorResult(-26);
        }

        try {
            JSONObject message = new JSONObject(json);
            HttpResponse2 req;
            // The wait lasts up to the timeout, or 10000 ms when it is -1, and an unfinished latch
            // gives -3. bypassWait lets onClosed send its own session request while sessionWait is
            // set; otherwise that request would wait on the latch it is meant to release.
            if (sessionWait != null && !bypassWait) {
                WaitLatch wait = sessionWait;
                wait.awaitTimeout(timeout == -1 ? 10000L : timeout);
                if (!wait.isDone()) {
                    return errorResult(-3);
                }
            }
            // A request without a token gets the current sessionId in a new object. The
            // session-start requests built in parseResponse and onClosed already carry token 0, so
            // they are sent unchanged.
            if (!message.has("token")) {
                JSONObject withToken = new JSONObject();
                withToken.put("token", this.sessionId);
                Iterator<String> keys = message.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    withToken.put(key, message.get(key));
                }
                message = withToken;
            }
            if (this.bleMode) {
                // On the socket transport the queue writes the text to the connection itself.
                req = this.requestQueue.submitWithConnection(this.bleConnection, new ResponseMessage(message.toString()), timeout == -1 ? 10000 : timeout, uuid);
            } else {
                final String data = message.toString();
                // For GATT, the actual characteristic write sits in the setNetworkError override
                // of the message handed to the queue. It runs whenever the queue calls that
                // method, using the data and timeout captured here.
                req = this.requestQueue.submitWithTag(new ResponseMessage(data) {
                    @Override
                    public void setNetworkError() {
                        // The message is written in blocks; encrypted blocks are shorter
                        int blockSize = decodeKey != null ? 100 : 182;
                        // For example, 250 characters without a key give ceil(250 / 182) = 2
                        // blocks, covering characters 0-181 and 182-249. With a key, 100-character
                        // blocks give 3, and each block is encrypted on its own before it is
                        // written.
                        double blocks = Math.ceil((double) data.length() / blockSize);
                        for (int i = 0; i < blocks; i++) {
                            String block = i != blocks - 1 ? data.substring(i * blockSize, (i + 1) * blockSize) : data.substring(i * blockSize);
                            if (decodeKey != null) {
                                byte[] encoded = AesCrypto.encrypt(block.getBytes(), decodeKey);
                                if (encoded != null) {
                                    block = new String(encoded);
                                } else {
                                    Logger.verbose("FNAmba3Control", "writeCharacteristic(" + WRITE_UUID + ") can not be encoded: " + block);
                                    return;
                                }
                            }
                            int[] statusCode = { 0 };
                            // A failed block write stops the loop. When a key is known, it
                            // delivers an error result for that key at once: the GATT status
                            // mapped through mapErrorCode, or -3 when the status stayed 0.
                            if (bleChannel.writeCharacteristic(SERVICE_UUID, WRITE_UUID, block, timeout == -1 ? 10000L : timeout, statusCode) == null && uuid != null) {
                                requestQueue.deliverResult(uuid, new HttpResponse2(statusCode[0] != 0 ? mapErrorCode(statusCode[0]) : -3));
                                return;
                            }
                        }
                    }
                }, timeout == -1 ? 10000 : timeout, uuid);
            }
            // onClosed may have started a reconnect while this request was in flight. Once the
            // latch is released, a failed request is sent again from the original JSON, so it
            // picks up the new token.
            if (sessionWait != null && !bypassWait) {
                WaitLatch wait = sessionWait;
                wait.awaitTimeout(timeout == -1 ? 10000L : timeout);
                if (!wait.isDone()) {
                    return errorResult(-3);
                }
                if (req.errorCode != 0) {
                    return sendJsonCommand(json, uuid, addToken, timeout, false);
                }
            }

            // fetchResult can run during any of the waits above. Its effect is then reported as
            // -26 rather than as whatever the cancelled request returned.
            if (stopped) {
                return errorResult(-26);
            }
            // A keyed reply with errorCode 0 is passed through convertResult; for example, rval -4
            // becomes errorCode -3. Results with a null key, or with addToken true, come back
            // exactly as the queue produced them.
            if (!addToken && req.errorCode == 0 && uuid != null) {
                return convertResult(req.toMap());
            }
            return req.toMap();

        } catch (JSONException e) {
            e.printStackTrace();
            // A request string that is not valid JSON gives -5.
            return errorResult(-5);
        }
    }

    /**
     * Reads one setting by its normalized name and returns errorCode and param, plus type on
     * success. A few names come from dedicated requests. The wifi names are parsed from the wifi
     * status or wifi info replies, which callers may pass in already fetched so several names
     * share one request. Any other name goes out as msg_id 1 with the camera's own type string
     * from resolveKey.
     */
    private HashMap<String, Object> getSettingValue(String name, HashMap<String, Object> cachedStatus, HashMap<String, Object> wifiInfo, int timeout) {
        if (name == null) {
            return errorResult(-5);
        }
        HashMap<String, Object> result = null;
        if (name.equals("zoom_max")) {
            result = getZoomMax(timeout);
        } else if (name.equals("zoom_current")) {
            result = getZoomCurrent(timeout);
        } else if (name.equals("camera_free")) {
            result = getCameraFree(timeout);
        } else if (name.equals("battery_level")) {
            result = getBatteryLevel(timeout);
        } else if (name.equals("wifi_enable")) {
            // The cached map is copied because fetchAllSettings passes the same wifi status map
            // for wifi_enable, wifi_mode and wifi_ip, and each branch overwrites its param.
            if (cachedStatus != null) {
                result = new HashMap<String, Object>(cachedStatus);
            } else {
                result = getWifiStatus(timeout);
            }
            // The wifi status param is itself JSON text. A status of enabled, for example, becomes
            // on through normalizeValue. A missing status field gives -6, and so does text that
            // cannot be parsed.
            if (result.get("errorCode").equals(0)) {
                try {
                    JSONObject json = new JSONObject(result.get("param").toString());
                    String value = json.optString("status", null);
                    if (value != null) {
                        result.put("param", normalizeValue(name, value));
                    } else {
                        return errorResult(-6);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return errorResult(-6);
                }
            }
        } else if (name.equals("wifi_mode")) {
            if (cachedStatus != null) {
                result = new HashMap<String, Object>(cachedStatus);
            } else {
                result = getWifiStatus(timeout);
            }
            if (result.get("errorCode").equals(0)) {
                try {
                    JSONObject json = new JSONObject(result.get("param").toString());
                    String stValue = json.optString("status", null);
                    String wmValue = json.optString("mode", null);
                    // The mode field is used first, and sta normalizes to station. With no mode, a
                    // status that normalizes to off, such as disabled, yields unknown instead of
                    // an error.
                    if (wmValue != null) {
                        result.put("param", normalizeValue(name, wmValue));
                    } else if (stValue != null && normalizeValue("wifi_enable", stValue).equals("off")) {
                        result.put("param", "unknown");
                    } else {
                        return errorResult(-6);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return errorResult(-6);
                }
            }
        } else if (name.equals("wifi_ip")) {
            if (cachedStatus != null) {
                result = new HashMap<String, Object>(cachedStatus);
            } else {
                result = getWifiStatus(timeout);
            }
            if (result.get("errorCode").equals(0)) {
                try {
                    JSONObject json = new JSONObject(result.get("param").toString());
                    String stValue = json.optString("status", null);
                    String wmValue = json.optString("IP", null);
                    // Same rule as wifi_mode but reading the IP field; normalizeValue only trims
                    // an IP.
                    if (wmValue != null) {
                        result.put("param", normalizeValue(name, wmValue));
                    } else if (stValue != null && normalizeValue("wifi_enable", stValue).equals("off")) {
                        result.put("param", "unknown");
                    } else {
                        return errorResult(-6);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return errorResult(-6);
                }
            }
        } else if (name.equals("wifi")) {
            // With zenlaVikSdk set, the access point credentials are not read back, and an empty
            // param is returned as success.
            if (this.zenlaVikSdk) {
                result = errorResult(0, "param", "");
            } else {
                if (wifiInfo != null) {
                    result = new HashMap<String, Object>(wifiInfo);
                } else {
                    result = getWifiInfo(timeout);
                }
                if (result.get("errorCode").equals(0)) {
                    String ssid = null;
                    String password = null;
                    String value = (String) result.get("param");
                    if (value == null) {
                        return errorResult(-6);
                    }
                    // The wifi info param is line-oriented text. Lines AP_SSID=Cam and
                    // AP_PASSWD=12345678 give the param Cam|12345678. If either line is missing,
                    // the result is -6.
                    String[] array = value.split("\n");
                    for (String line : array) {
                        if (line.contains("AP_SSID=")) {
                            ssid = line.replace("AP_SSID=", "");
                        } else if (line.contains("AP_PASSWD=")) {
                            password = line.replace("AP_PASSWD=", "");
                        }
                    }
                    if (ssid != null && password != null) {
                        result.put("param", ssid + "|" + password);
                    } else {
                        return errorResult(-6);
                    }
                } else if (!bleMode && result.get("errorCode").equals(-1)) {
                    result = errorResult(0, "param", "unknown");
                }
            }

        } else if (name.equals("wifi_station")) {
            if (wifiInfo != null) {
                result = new HashMap<String, Object>(wifiInfo);
            } else {
                result = getWifiInfo(timeout);
            }
            if (result.get("errorCode").equals(0)) {
                String ssid = null;
                String password = null;
                String value = (String) result.get("param");
                if (value == null) {
                    return errorResult(-6);
                }
                String[] array = value.split("\n");
                for (String line : array) {
                    // Station credentials come from the ESSID= and PASSWORD= lines of the same
                    // text and are joined with | in the same way.
                    if (line.contains("ESSID=")) {
                        ssid = line.replace("ESSID=", "");
                    } else if (line.contains("PASSWORD=")) {
                        password = line.replace("PASSWORD=", "");
                    }
                }
                if (ssid != null && password != null) {
                    result.put("param", ssid + "|" + password);
                } else {
                    return errorResult(-6);
                }
            } else if (!bleMode && result.get("errorCode").equals(-1)) {
                result = errorResult(0, "param", "unknown");
            }
        } else if (name.equals("format") || name.equals("camera_reset") || name.equals("wifi_reconnect")) {
            // These names are actions rather than readable values, so a read returns an empty
            // param without contacting the camera.
            result = errorResult(0, "param", "");
        } else {
            // Generic path. The reply's param is normalized for the name; a capture_mode of
            // Precise Quality, for example, comes back as normal. A reply without param gives -6,
            // and errors are returned unchanged, without a type entry.
            String json = buildJson(
                    "msg_id", 1,
                    "type", resolveKey(name));
            result = sendCommand(json, 1, false, timeout);
            if (result.get("errorCode").equals(0)) {
                Object param = result.get("param");
                if (param == null) {
                    return errorResult(-6);
                }
                param = normalizeValue(name, (String) param);
                result.put("param", param);
            } else {
                return result;
            }
        }
        if (result.get("errorCode").equals(0)) {
            result.put("type", name);
        }
        return result;
    }

    /**
     * Turns a raw reply into a result. A non-zero mapping of rval from getErrorCode replaces the
     * whole map with just that error. On success, rval and msg_id are removed in place so callers
     * see only the payload. A reply without a numeric rval maps to -1.
     */
    private HashMap<String, Object> convertResult(HashMap<String, Object> result) {
        int errorCode = getErrorCode(result);
        if (errorCode != 0) {
            return errorResult(errorCode);
        } else {
            result.remove("rval");
            result.remove("msg_id");
        }
        return result;
    }

    /**
     * Starts a session with msg_id 257 and token 0; the reply's param is the session token that
     * initSession stores. Over GATT, connection data from the caller is merged into the request
     * when it is a JSON object and otherwise sent as a uuid string. On the socket transport the
     * data is not sent.
     */
    private HashMap<String, Object> parseResponse(byte[] response, int timeout) {
        String json = null;
        if (bleMode) {
            json = buildJson("token", 0, "msg_id", 257);
        } else {
            if (response != null) {
                json = new String(response);
                try {
                    JSONObject result = new JSONObject();
                    result.put("token", 0);
                    result.put("msg_id", 257);
                    JSONObject data = new JSONObject(json);
                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // An skey field is kept out of the request and becomes decodeKey before
                        // sending. This very request is therefore split into 100-character
                        // encrypted blocks, and later notifications are decrypted.
                        if (key.equals("skey")) {
                            this.decodeKey = data.getString("skey");
                        } else {
                            result.put(key, data.get(key));
                        }
                    }
                    return sendCommand(result.toString(), 257, false, timeout);
                } catch (JSONException e) {
                    // Data that is not JSON is sent as the raw text under uuid, in the msg_id 257
                    // request sent below.
                    json = buildJson("token", 0, "msg_id", 257, "uuid", json);
                }
            } else {
                json = buildJson("token", 0, "msg_id", 257);
            }
        }
        return sendCommand(json, 257, false, timeout);
    }

    /**
     * Forwards a status to the listener only while connected, so events during initSession are
     * dropped. For status 34 or 59, the caller then waits on stopWait for up to 10000 ms after the
     * listener returns. reset with the same number, or fetchResult, ends that wait early.
     */
    private void notifyListener(int status, HashMap<String, Object> parameters) {
        if (!connected) {
            return;
        }
        FileTransferHandler handler = this.listener;
        if (handler == null) {
            return;
        }
        if (status == 34 || status == 59) {
            WaitLatch wait = stopWait = new WaitLatch();
            this.listener.onStatusChanged(status, parameters != null ? parameters : new HashMap<String, Object>());
            wait.awaitTimeout(10000L);
            stopWait = null;
        } else {
            handler.onStatusChanged(status, parameters != null ? parameters : new HashMap<String, Object>());
        }
    }

    /**
     * Turns an unsolicited message into a listener status. msg_id 7 carries a named event in type,
     * which maps to a fixed status number with msg_id and type removed; an unknown event sends
     * status 0 with only the raw text. msg_id 1793 and 9999 set pendingReset or
     * pendingSocketReset, reported as 37 and 50. Anything else reaches the listener as status 0
     * with the raw text.
     */
    private void handleNotification(HashMap<String, Object> notify, String text) {
        int status = 0;
        Object uuid = notify.get("msg_id");
        Object param = notify.get("param");
        Object type = notify.get("type");

        if (uuid != null && uuid.equals(7) && type != null) {
            String event = type.toString().toLowerCase();
            if (param != null) {
                String value = param.toString();
                // Paths in param lose the drive prefix and get forward slashes, so C:\DCIM\a.mp4
                // becomes /DCIM/a.mp4.
                if (value.startsWith("C:")) {
                    value = value.replace("C:", "");
                    value = value.replace("\\", "/");
                }
                notify.put("param", value);
            }
            if (event.equals("fw_upgrade_complete")) {
                status = 13;
            } else if (event.equals("get_file_complete")) {
                // These three events also end the wait set up by the socket download in
                // sendFileWithFlag. Completion resumes downloadWait, and an upload failure gives
                // it the status UPLOAD_FAIL.
                if (this.downloadWait != null) {
                    this.downloadWait.resume();
                }
                status = 14;
            } else if (event.equals("put_file_complete")) {
                if (this.downloadWait != null) {
                    this.downloadWait.resume();
                }
                status = 15;
            } else if (event.equals("put_file_fail")) {
                if (this.downloadWait != null) {
                    this.downloadWait.setStatus(TransferStatus.UPLOAD_FAIL);
                }
                status = 16;
            } else if (event.equals("disconnect_hdmi")) {
                status = 17;
            } else if (event.equals("disconnect_shutdown")) {
                status = 18;
            } else if (event.equals("starting_video_record")) {
                status = 19;
            } else if (event.equals("video_record_complete")) {
                status = 20;
            } else if (event.equals("photo_taken")) {
                status = 21;
            } else if (event.equals("continue_capture_start")) {
                status = 22;
            } else if (event.equals("continue_capture_stop")) {
                status = 23;
            } else if (event.equals("continue_burst_start")) {
                status = 24;
            } else if (event.equals("continue_burst_complete")) {
                status = 25;
            } else if (event.equals("low_battery_warning")) {
                status = 26;
            } else if (event.equals("low_storage_warning")) {
                status = 27;
            } else if (event.equals("timelapse_video_status")) {
                status = 28;
            } else if (event.equals("timelapse_photo_status")) {
                status = 29;
            } else if (event.equals("camera_connect_to_pc")) {
                status = 30;
            } else if (event.equals("log_updated")) {
                status = 31;
            } else if (event.equals("power_mode_change")) {
                status = 32;
            } else if (event.equals("vf_start")) {
                status = 33;
            } else if (event.equals("vf_stop")) {
                status = 34;
            } else if (event.equals("auto_file_delete")) {
                status = 35;
            } else if (event.equals("storage_runout")) {
                status = 4;
            } else if (event.equals("storage_io_error")) {
                status = 5;
            } else if (event.equals("low_speed_card")) {
                status = 36;
            } else if (event.equals("muxer_index_limit")) {
                status = 7;
            } else if (event.equals("muxer_file_size_limit")) {
                status = 8;
            } else if (event.equals("card_removed")) {
                status = 9;
            } else if (event.equals("cannot_issue_piv")) {
                status = 10;
            } else if (event.equals("disconnect")) {
                status = 51;
            } else if (event.equals("video_record_split")) {
                status = 44;
            } else if (event.equals("file_lock_on")) {
                status = 43;
            } else if (event.equals("file_lock_off")) {
                status = 42;
            } else if (event.equals("reset_rec_time")) {
                status = 44;
            } else if (event.equals("setting_changed")) {
                status = 66;
            } else if (event.equals("wifi_on")) {
                // The camera's wifi coming on triggers a wifi_ip query on a separate thread, so
                // this receive callback returns without waiting for a reply. The query goes
                // through getWifiStatus, which refreshes cameraIp.
                status = 64;
                if (!bleMode) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            queryParam("wifi_ip", 10000);
                        }
                    }).start();
                }
            } else if (event.equals("wifi_off")) {
                if (!bleMode) {
                    // With the address forgotten, fetchParams and queryParamPair report -2 until a
                    // wifi status reply supplies a new one.
                    this.cameraIp = null;
                }
                status = 65;
            }
            if (status != 0) {
                notify.remove("msg_id");
                notify.remove("type");
            } else {
                notify.clear();
                notify.put("param", text);
            }
        } else if (uuid != null && uuid.equals(1793)) {
            // While a reconnect is running (sessionWait set), these requests are ignored entirely
            // and nothing is reported.
            if (this.sessionWait != null) {
                return;
            }
            this.pendingReset = true;
            status = 37;
            notify.remove("msg_id");
        } else if (uuid != null && uuid.equals(9999)) {
            if (this.sessionWait != null) {
                return;
            }
            this.pendingSocketReset = true;
            status = 50;
            notify.remove("msg_id");
        } else {
            notify.clear();
            notify.put("param", text);
        }
        // When a token exists but connect has not finished, a reset request is acknowledged
        // through fetchNetwork on a separate thread instead of being reported. notifyListener
        // would drop it at that stage anyway.
        if (!connected && sessionId != -1 && uuid != null && sessionId != -1 && (uuid.equals(1793) || uuid.equals(9999))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchNetwork(10000);
                }
            }).start();
        } else {
            notifyListener(status, notify);
        }
    }

    // Appends data to the buffer and processes every complete top-level JSON object in it.
    private boolean appendAndParseJson(byte[] data, int offset, int length) {
        String json = new String(data, offset, length);
        ArrayList<String> messages = new ArrayList<>();
        boolean parsed = false;
        synchronized (receiveLock) {
            this.receiveBuffer = this.receiveBuffer + json;
            int startIndex = 0;
            int nestCount = 0;
            char[] charArray = this.receiveBuffer.toCharArray();
            // Braces are counted over the whole buffer. Whenever the count returns to zero, the
            // text up to that brace is cut off as one message. charArray keeps the original
            // indices while receiveBuffer shrinks, and startIndex converts between them. For
            // {a}{b}, the first cut takes characters 0-2 and leaves {b}; then i = 5 with
            // startIndex 3 cuts 5 - 3 + 1 = 3 characters. Text before a first brace stays inside
            // the cut message.
            for (int i = 0; i < charArray.length; i++) {
                char currentChar = charArray[i];
                if (currentChar == '{') {
                    nestCount++;
                } else if (currentChar == '}') {
                    nestCount--;
                    if (nestCount == 0) {
                        messages.add(this.receiveBuffer.substring(0, (i - startIndex) + 1));
                        this.receiveBuffer = this.receiveBuffer.substring((i - startIndex) + 1);
                        startIndex = i + 1;
                        parsed = true;
                    }
                }
            }
        }
        // Messages are handled after receiveLock is released, so delivering replies and
        // notifications does not hold the lock. The return value tells the chunked GATT reader
        // whether the chunk completed at least one message.
        for (String message : messages) {
            processJsonMessage(message);
        }
        return parsed;
    }

    /**
     * Maps the camera's rval to this class's error codes. For example, -4 becomes -3, -26 becomes
     * -12, and several values become -5. 0 stays 0, and a missing, non-numeric or unlisted rval
     * yields -1.
     */
    int getErrorCode(HashMap<String, Object> result) {
        int errorCode = -1;
        Object rval = result.get("rval");
        if (rval != null && rval instanceof Number) {
            switch ((Integer) rval) {
                case -30:
                    errorCode = -15;
                    break;
                case -29:
                    errorCode = -22;
                    break;
                case -28:
                    errorCode = -21;
                    break;
                case -27:
                    errorCode = -19;
                    break;
                case -26:
                    errorCode = -12;
                    break;
                case -25:
                case -24:
                    errorCode = -5;
                    break;
                case -23:
                    errorCode = -2;
                    break;
                case -22:
                case -21:
                    errorCode = -13;
                    break;
                case -20:
                    errorCode = -25;
                    break;
                case -19:
                    errorCode = -9;
                    break;
                case -18:
                    errorCode = -10;
                    break;
                case -17:
                    errorCode = -9;
                    break;
                case -16:
                    errorCode = -17;
                    break;
                case -15:
                case -14:
                case -13:
                    errorCode = -5;
                    break;
                case -12:
                    errorCode = -18;
                    break;
                case -9:
                    errorCode = -5;
                    break;
                case -8:
                    errorCode = -4;
                    break;
                case -7:
                    errorCode = -5;
                    break;
                case -5:
                    errorCode = -8;
                    break;
                case -4:
                    errorCode = -3;
                    break;
                case -3:
                    errorCode = -7;
                    break;
                case -1:
                    errorCode = -1;
                    break;
                case 0:
                    errorCode = 0;
                    break;
                default:
                    errorCode = -1;
                    break;
            }
        }
        return errorCode;
    }

    /**
     * Turns a normalized value back into the option string the camera listed, using the table
     * filled by fetchSettings and queryStatus. For example, capture_mode normal maps back to
     * Precise Quality when the camera offered that option. Values that were never recorded pass
     * through unchanged.
     */
    private String resolveValue(String key, String val) {
        String ret = this.settingValueMap.get(key + "," + val);
        if (ret != null) {
            return ret;
        } else {
            return val;
        }
    }

    /**
     * Sets up the session once the transport is up. It gets a token and the announce parameters,
     * or reuses them from the shared context, then fills in defaults and derives the root folder
     * and feature flags. It loads all settings and brings an idle camera into the wanted streaming
     * state. It returns the parameters map with errorCode 0, or the first failing result.
     */
    private HashMap<String, Object> initSession(byte[] initData, int timeout) {
        // Clears the setting tables and pending flags left by any previous session before anything
        // is requested.
        resetState();
        HashMap<String, Object> parameters;
        int apiVersion;
        boolean fhd = false;
        boolean retro = false;
        // A context marked cancelled that still holds a token skips the 257 and announce requests
        // and reuses the earlier token and parameters.
        if (this.session.cancelled && this.session.sessionToken != -1) {
            this.session.cancelled = false;
            this.sessionId = this.session.sessionToken;
            parameters = this.session.parameters;
        } else {
            this.session.cancelled = false;
            HashMap<String, Object> response = parseResponse(initData, timeout);
            if (!response.get("errorCode").equals(0)) {
                return response;
            }

            // The 257 reply's param is the token. It is stored both here and in the shared context
            // so a later initSession can reuse it.
            this.session.sessionToken = this.sessionId = (Integer) response.get("param");
            parameters = this.session.parameters = getAnnounce(timeout);
            if (!parameters.get("errorCode").equals(0)) {
                return parameters;
            }
        }
        // Chip h2 sets fhd, and both h2 and a12 set retro, ignoring case. With any other chip
        // value the context is marked cancelled, errorCode 0 is returned without the remaining
        // setup, and a later call reuses the stored token.
        Object chip = parameters.get("chip");
        if (chip != null) {
            fhd = chip.toString().equalsIgnoreCase("h2");
            retro = fhd || chip.toString().equalsIgnoreCase("a12");
        }
        if (chip != null && !retro) {
            this.session.cancelled = true;
            return errorResult(0);
        }
        this.session.cancelled = false;
        // Missing announce fields get defaults, with the chip and model strings chosen by the fhd
        // flag.
        parameters.put("platform", "brisavio");
        if (!(parameters.get("chip") != null)) {
            parameters.put("chip", fhd ? "H2" : "A12");
        }
        if (!(parameters.get("api_ver") != null)) {
            parameters.put("api_ver", "3.0.0");
        }
        if (!(parameters.get("fw_ver") != null)) {
            parameters.put("fw_ver", "Default Firmware");
        }
        if (!(parameters.get("model") != null)) {
            parameters.put("model", fhd ? "Brisavio H2" : "Brisavio A12");
        }
        if (!(parameters.get("brand") != null)) {
            parameters.put("brand", "Brisavio");
        }
        String brand = parameters.get("brand").toString().toLowerCase();
        Object zenlaVik = parameters.get("zenlavik_sdk");
        // zenlaVikSdk is set from the lower-cased brand or the zenlavik_sdk field. It changes wifi
        // handling in getSettingValue, setSetting and queryStatus, and it suppresses status 34 in
        // fetchStatus and fetchInfo.
        this.zenlaVikSdk = brand.equals("aoni") || brand.equals("gosafe560 wifi")
                || zenlaVik != null && zenlaVik.toString().toLowerCase().equals("aoni");
        // fw_api_ver selects the protocol generation. A parsed value of 0 or more makes
        // fetchAllSettings use msg_id 2052 and queryValue use msg_id 2051. A missing or
        // unparseable value leaves -1 and the older requests.
        Object apiVer = parameters.get("fw_api_ver");
        try {
            apiVersion = apiVer != null ? Integer.parseInt(apiVer.toString()) : -1;
        } catch (NumberFormatException ignored) {
            apiVersion = -1;
        }
        this.firmwareApiVer = apiVersion;
        String mediaFolder = (String) parameters.get("media_folder");
        String eventFolder = (String) parameters.get("event_folder");
        String root;
        // The root is built from the components both folders share at the same position. Media
        // /tmp/SD0/DCIM and event /tmp/SD0/EVENT each split into four parts. The leading empty
        // part is skipped, tmp and SD0 match, and DCIM differs, which gives /tmp/SD0/. With
        // neither folder the root is /tmp/SD0/.
        if (mediaFolder != null && eventFolder != null) {
            String[] mediaParts = mediaFolder.split("/");
            String[] eventParts = eventFolder.split("/");

            root = "/";
            int size = mediaParts.length > eventParts.length ? eventParts.length : mediaParts.length;
            for (int i = 0; i < size; i++) {
                if (!mediaParts[i].equals("") && mediaParts[i].equals(eventParts[i])) {
                    root += mediaParts[i] + "/";
                }
            }
        } else if (mediaFolder != null) {
            String[] mediaParts = mediaFolder.split("/");

            root = "/";
            for (String temp : mediaParts) {
                root += temp + "/";
            }
        } else if (eventFolder != null) {
            String[] eventParts = eventFolder.split("/");

            root = "/";
            for (String temp : eventParts) {
                root += temp + "/";
            }
        } else {
            root = "/tmp/SD0/";
        }
        this.rootPath = root;
        parameters.put("root_path", root);
        parameters.put("sdk_ver", "v1.14.4.0111111111111");
        // On the socket transport, the camera is told this phone's address with msg_id 261. The
        // host name is sent when the phone runs an access point, and otherwise its IP address.
        if (bleMode) {
            HashMap<String, Object> info = setClientInfo("TCP", wifiHelper.isApEnabled() ? wifiHelper.getLocalHostName() : wifiHelper.getIpAddress(), timeout);
            if (!info.get("errorCode").equals(0)) {
                return info;
            }
        }
        ArrayList<HashMap<String, Object>> settinginfos = new ArrayList<>();
        // With addTokens true the key tables are rebuilt, and a list of entries with type, param
        // and options comes back.
        HashMap<String, Object> settings = fetchAllSettings(true, timeout);
        if (!settings.get("errorCode").equals(0)) {
            return settings;
        }

        Object status = null;
        Object streamType = null;
        // A few values are copied from the list into fields. The ports, the dual stream flag and
        // recordingSetting later drive downloads, stream URLs and whether recording is stopped.
        for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) settings.get("param")) {
            String type = (String) map.get("type");
            String value = (String) map.get("param");
            if (type.equals("status")) {
                status = value;
            } else if (type.equals("stream_type")) {
                streamType = value;
            } else if (type.equals("recording_setting")) {
                this.recordingSetting = value.equals("on");
            } else if (type.equals("http_download_port")) {
                this.httpPort = value;
            } else if (type.equals("http_playback_port")) {
                this.playbackPort = value;
            } else if (type.equals("stream_channel")) {
                this.dualStream = value.equals("dual");
            }
            settinginfos.add(map);
        }

        parameters.put("settinginfos", settinginfos);
        // Only an idle camera is changed. In aoniMode, a stream type other than rtsp is switched
        // to rtsp, stopping recording first when recordingSetting is off and the status is not
        // idle; recording is then force-stopped. Otherwise recording is stopped when needed, and
        // the stream type is set to none.
        if (status != null && (status.equals("idle") || status.equals("vf"))) {
            HashMap<String, Object> result;
            if (this.aoniMode) {
                if (streamType != null && !streamType.equals("rtsp")) {
                    if (!this.recordingSetting && !status.equals("idle")) {
                        result = stopRecord(timeout);
                        if (!result.get("errorCode").equals(0)) {
                            return result;
                        }
                    }
                    setSetting("stream_type", "rtsp", false, timeout);
                    status = "idle";
                }
                if (!this.recordingSetting && status.equals("idle")) {
                    result = setRecordStopForce(timeout);
                    if (!result.get("errorCode").equals(0)) {
                        return result;
                    }
                }
            } else {
                if (!this.recordingSetting && !status.equals("idle")) {
                    result = stopRecord(timeout);
                    if (!result.get("errorCode").equals(0)) {
                        return result;
                    }
                }
                if (streamType != null && !streamType.equals("none")) {
                    setSetting("stream_type", "none", false, timeout);
                }
            }
        }
        return parameters;
    }

    /**
     * Maps a normalized setting name back to the camera's type string recorded when settings were
     * loaded, for example status back to app_status. Unknown names are sent as given.
     */
    private String resolveKey(String key) {
        String ret = this.settingKeyMap.get(key);
        if (ret != null) {
            return ret;
        } else {
            return key;
        }
    }

    /**
     * Compares two paths with every slash removed, so /DCIM/ and DCIM are equal. queryValue uses
     * it to compare the requested folder with the folder the camera reports.
     */
    private boolean equalsIgnoreSlash(String path1, String path2) {
        return path1.replace("/", "").equals(path2.replace("/", ""));
    }

    /**
     * Parses one message cut by appendAndParseJson and routes it by msg_id. With rval it is a
     * reply and is delivered to the request queue under that msg_id. Without rval it is a
     * notification for handleNotification. Messages without msg_id, or that are still not JSON
     * after trimming, are only logged.
     */
    private void processJsonMessage(String text) {
        try {
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException e1) {
                // Retries after trimming to the outermost braces, dropping stray characters before
                // the first { or after the last }.
                int start;
                if ((start = text.indexOf("{")) != -1) {
                    text = text.substring(start);
                }
                int end;
                if ((end = text.lastIndexOf("}")) != -1) {
                    text = text.substring(0, end + 1);
                }
                json = new JSONObject(text);
            }
            HashMap<String, Object> notify = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.opt(key);
                notify.put(key, value);
            }
            Object uuid = notify.get("msg_id");
            if (uuid != null) {
                if (!notify.containsKey("rval")) {
                    Logger.verbose("FNAmba3Control", "notification: " + text);
                    handleNotification(notify, text);
                } else {
                    requestQueue.deliverResult(uuid, new ResponseMessage(notify, text));
                }
            } else {
                Logger.verbose("FNAmba3Control", "unknown command: " + text);
            }
        } catch (JSONException e1) {
            Logger.verbose("FNAmba3Control", "not json command: " + text);
        }
    }

    /**
     * Clears the per-session state. cameraIp, decodeKey, firmwareApiVer and the mode flags are not
     * cleared here.
     */
    private void resetState() {
        this.sessionId = -1;
        this.settingsLoaded = false;
        this.recordingSetting = false;
        this.pendingReset = false;
        this.pendingSocketReset = false;
        this.httpPort = null;
        this.playbackPort = null;
        this.settingKeyMap.clear();
        this.settingValueMap.clear();
        this.settingsCache.clear();
        this.dualStream = false;
    }

    /**
     * Installs the receive path for the chosen transport. It must run before any request is sent,
     * because replies arrive only through it. The buffer is emptied first so leftovers from an
     * earlier connection do not join the new stream.
     */
    private void startReceiving() {
        this.receiveBuffer = "";
        if (bleMode) {
            bleConnection.setDataListener(new SocketClient.DataListener() {
                @Override
                public void onData(byte[] data, int offset, int length) {
                    appendAndParseJson(data, offset, length);
                }
            });
        } else {
            // Shared by all chunk-reading threads started by this listener, so two long replies
            // are never read at the same time.
            final Object lock = new Object();
            bleChannel.setNotifyListener(new BleDevice.NotifyListener() {
                @Override
                public void onNotify(final BleDevice device, final UUID uuid, byte[] data) {
                    // With a session key, each notification is decrypted on its own, and one that
                    // fails to decrypt is dropped.
                    if (decodeKey != null) {
                        byte[] decoded = AesCrypto.decrypt(data, decodeKey);
                        if (decoded != null) {
                            data = decoded;
                        } else {
                            Logger.verbose("FNAmba3Control", "onDataReceive(" + uuid + ") can not be decoded: " + new String(data));
                            return;
                        }
                    }

                    String value = new String(data);
                    Logger.verbose("FNAmba3Control", "onDataReceive(" + uuid + "): " + value);

                    final HashMap<String, Object> result = new HashMap<>();
                    try {
                        // Each notification must itself parse as a JSON object to be used. The
                        // parsed map supplies resplen and the alternate-characteristic value,
                        // while the bytes still go through appendAndParseJson.
                        JSONObject json = new JSONObject(value);
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object dataVal = json.opt(key);
                            result.put(key, dataVal);
                        }
                    } catch (JSONException e) {
                        Logger.verbose("FNAmba3Control", "not json command: " + value);
                        return;
                    }

                    if (uuid.equals(WRITE_UUID)) {
                        // resplen announces a reply longer than one notification. The reply is
                        // then read from WRITE_UUID on a new thread until resplen bytes have
                        // arrived or a read returns null.
                        if (result.containsKey("resplen")) {
                            final int parseInt;
                            try {
                                parseInt = Integer.parseInt(result.get("resplen").toString());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                return;
                            }
                            // The response is longer than a notification; read it in chunks
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (lock) {
                                        ByteArrayOutputStream totalData = new ByteArrayOutputStream();
                                        int read = 0;
                                        while (read < parseInt) {
                                            byte[] chunk = device.readCharacteristic(SERVICE_UUID, WRITE_UUID, 10000L, null);
                                            if (chunk != null) {
                                                if (decodeKey == null) {
                                                    // Without a key, each chunk is parsed as it arrives.
                                                    read += chunk.length;
                                                    if (!appendAndParseJson(chunk, 0, chunk.length)) {
                                                        requestQueue.cancelCurrent();
                                                    }
                                                } else {
                                                    // With a key, chunks are collected, cut at resplen
                                                    // and decrypted as one block. With resplen 300 and
                                                    // 200 bytes already read, a 182-byte chunk
                                                    // contributes only 100 bytes.
                                                    if (chunk.length > parseInt - read) {
                                                        Logger.verbose("FNAmba3Control", "readCharacteristic(" + WRITE_UUID + ") read length over resplen, resplen is " + parseInt + ", already read " + read + " bytes, now read " + chunk.length + " bytes.");
                                                        totalData.write(chunk, 0, parseInt - read);
                                                        read = parseInt;
                                                    } else {
                                                        totalData.write(chunk, 0, chunk.length);
                                                        read += chunk.length;
                                                    }
                                                    if (read >= parseInt) {
                                                        byte[] received = totalData.toByteArray();
                                                        byte[] decoded = AesCrypto.decrypt(received, decodeKey);
                                                        if (decoded == null) {
                                                            Logger.verbose("FNAmba3Control", "readCharacteristic(" + WRITE_UUID + ") can not be decoded: " + new String(received));
                                                            return;
                                                        }
                                                        appendAndParseJson(decoded, 0, decoded.length);
                                                    } else {
                                                        requestQueue.cancelCurrent();
                                                    }
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }).start();
                            // The resplen notice itself is not parsed as a message.
                            return;
                        }
                        // A short reply on WRITE_UUID is parsed directly, like NOTIFY_UUID
                        // notifications.
                        appendAndParseJson(data, 0, data.length);
                    } else if (uuid.equals(NOTIFY_UUID)) {
                        appendAndParseJson(data, 0, data.length);
                    } else if (uuid.equals(ALT_NOTIFY_UUID)) {
                        // The alternate characteristic bypasses the parser. Its parsed map is
                        // handed to whichever latch pendingWait holds, if any.
                        WaitLatch wait = pendingWait;
                        if (wait != null) {
                            wait.setValue(result);
                            wait.resume();
                        }
                    }
                }
            });
        }
    }

    /**
     * Detaches the receive callback that startReceiving set on the active transport. fetchResult
     * calls it before closing the transport.
     */
    private void stopReceiving() {
        if (bleMode) {
            bleConnection.setDataListener(null);
        } else {
            bleChannel.setNotifyListener(null);
        }
    }

    /**
     * Maps a transport status number to a negative code. 1-17 become -100 to -116, 128-143 become
     * -117 to -132, 253-255 become -133 to -135, and 225 and 226 become -136 and -137. 0 stays 0,
     * and anything else is -1. It is used for failed GATT writes and failed connects.
     */
    final int mapErrorCode(int error) {
        switch (error) {
            case 0:
                return 0;
            case 1:
                return -100;
            case 2:
                return -101;
            case 3:
                return -102;
            case 4:
                return -103;
            case 5:
                return -104;
            case 6:
                return -105;
            case 7:
                return -106;
            case 8:
                return -107;
            case 9:
                return -108;
            case 10:
                return -109;
            case 11:
                return -110;
            case 12:
                return -111;
            case 13:
                return -112;
            case 14:
                return -113;
            case 15:
                return -114;
            case 16:
                return -115;
            case 17:
                return -116;
            case 128:
                return -117;
            case 129:
                return -118;
            case 130:
                return -119;
            case 131:
                return -120;
            case 132:
                return -121;
            case 133:
                return -122;
            case 134:
                return -123;
            case 135:
                return -124;
            case 136:
                return -125;
            case 137:
                return -126;
            case 138:
                return -127;
            case 139:
                return -128;
            case 140:
                return -129;
            case 141:
                return -130;
            case 142:
                return -131;
            case 143:
                return -132;
            case 225:
                return -136;
            case 226:
                return -137;
            case 253:
                return -133;
            case 254:
                return -134;
            case 255:
                return -135;
            default:
                return -1;
        }
    }

    /**
     * Reads all settings with msg_id 2052 and rebuilds the name tables from the reply's array. For
     * APP_STATUS with param VF and options idle;vf;record;, the entry is stored under status with
     * param idle and options idle;record;. vf normalizes to idle and is dropped as a duplicate,
     * and status,idle and status,record map back to the raw options.
     */
    private HashMap<String, Object> fetchSettings(int timeout) {
        String json = buildJson("msg_id", 2052);

        HashMap<String, Object> result = sendCommand(json, 2052, false, timeout);
        if (result.get("errorCode").equals(0)) {
            // Marks the settings as loaded as soon as the request succeeds, even if the array then
            // fails to parse.
            this.settingsLoaded = true;
            try {
                JSONArray settingsArray = new JSONArray(result.get("param").toString());
                ArrayList<HashMap<String, Object>> settingsList = new ArrayList<>();
                for (int i = 0; i < settingsArray.length(); i++) {
                    JSONObject entry = settingsArray.getJSONObject(i);
                    String type = entry.getString("type");
                    String param = entry.getString("param");

                    String key = mapSettingName(type);
                    String resolvedValue = normalizeValue(key, param);
                    settingKeyMap.put(key, type);
                    HashMap<String, Object> data = new HashMap<>();
                    Iterator<String> keys = entry.keys();
                    while (keys.hasNext()) {
                        String name = keys.next();
                        Object value = entry.get(name);
                        if (name.equals("type")) {
                            // A wifi_ip entry also sets cameraIp, but only when the value contains
                            // a dot; otherwise the address is cleared.
                            if (key.equals("wifi_ip")) {
                                this.cameraIp = resolvedValue.contains(".") ? resolvedValue : null;
                            }
                            value = key;
                        } else if (name.equals("param")) {
                            value = resolvedValue;
                        } else if (name.equals("options")) {
                            // Options are translated only when the list ends with a semicolon;
                            // otherwise the text is kept as sent.
                            if (value.toString().endsWith(";")) {
                                String[] optionArray = value.toString().split(";");
                                ArrayList<String> optionList = new ArrayList<>();
                                String options = "";
                                for (String option : optionArray) {
                                    if (option.length() != 0) {
                                        String newVal = normalizeValue(key, option);
                                        if (!optionList.contains(newVal)) {
                                            optionList.add(newVal);
                                            options += newVal + ";";
                                            settingValueMap.put(key + "," + newVal, option);
                                        }
                                    }
                                }
                                value = options;
                            }
                        } else if (!(value instanceof Boolean)) {
                            value = value.toString();
                        }
                        data.put(name, value);
                    }

                    // The cached entry is what queryStatus later returns for this name without
                    // asking the camera.
                    settingsCache.put(key, data);
                    settingsList.add(data);
                }
                return errorResult(0, "param", settingsList);
            } catch (JSONException e1) {
                e1.printStackTrace();
                return errorResult(-6);
            }
        }
        return result;
    }

    /**
     * Rewrites camera wording into the normalized values callers use, per setting name. The result
     * is trimmed unless a branch returns early. Status VF becomes idle, capture_mode Burst Mode
     * becomes burst2, language Simplified Chinese becomes SC, wifi_mode sta becomes station,
     * wifi_enable Disabled becomes off, and photo_burst 3 Pics becomes 3. resolveValue undoes
     * these mappings for values listed as options.
     */
    protected String normalizeValue(String key, String value) {
        if (key.equals("status")) {
            value = value.trim().toLowerCase();
            if (value.equals("vf")) {
                value = "idle";
            }
        } else if (key.equals("tv_mode")) {
            value = value.trim().toUpperCase();
        } else if (key.equals("capture_mode")) {
            value = value.trim().toLowerCase();

            if (value.equals("precise quality")) {
                value = "normal";
            } else if (value.equals("precise quality cont.")) {
                value = "continue";
            } else if (value.equals("burst quality cont.")) {
                value = "burst1";
            } else if (value.equals("burst mode")) {
                value = "burst2";
            }
        } else if (key.equals("video_resolution")) {
            // A four-word resolution starting with HDR moves HDR to the end, so HDR 1920x1080 30P
            // 16:9 becomes 1920x1080 30P 16:9 HDR.
            String[] array = value.trim().split(" ");
            if (array.length == 4) {
                if (array[0].equals("HDR")) {
                    return array[1] + " " + array[2] + " " + array[3] + " " + array[0];
                }
            }
        } else if (key.equals("video_quality")) {
            value = value.trim().toLowerCase();
            if (value.equals("s.fine") || value.equals("sfine")) {
                value = "super fine";
            }
        } else if (key.equals("video_cyclic") || key.equals("photo_selftimer") ||
                key.equals("auto_poweroff") || key.equals("auto_screen_poweroff")) {
            // Durations become a number, a space and min, sec or hour. 3 Minutes gives 3 min, 30s
            // gives 30 sec, 10sec gives 10 sec, 5m gives 5 min and 2 Hours gives 2 hour. A value
            // that matches no pattern, such as off, falls through to the final trim.
            value = value.toLowerCase();
            if (value.contains("minute")) {
                return value.replace(" ", "").replace("minutes", " min").replace("minute", " min");
            } else if (value.contains("second")) {
                return value.replace(" ", "").replace("seconds", " sec").replace("second", " sec");
            } else if (value.contains("hour")) {
                if (value.contains("hours")) {
                    return value.replace(" ", "").replace("hours", " hour");
                } else {
                    return value.replace(" ", "").replace("hour", " hour");
                }
            } else if (value.contains("s") && !value.contains("m") && !value.contains("h")) {
                if (value.endsWith("s")) {
                    return value.replace(" ", "").replace("s", " sec");
                } else {
                    return value.replace(" ", "").replace("sec", " sec");
                }
            } else if (!value.contains("s") && value.contains("m") && !value.contains("h")) {
                if (value.endsWith("m")) {
                    return value.replace(" ", "").replace("m", " min");
                } else {
                    return value.replace(" ", "").replace("min", " min");
                }
            } else if (!value.contains("s") && !value.contains("m") && value.contains("h")) {
                if (value.endsWith("h")) {
                    return value.replace(" ", "").replace("h", " hour");
                } else {
                    return value.replace(" ", "").replace("hour", " hour");
                }
            }
        } else if (key.equals("sensor_sensitivity")) {
            value = value.trim().toLowerCase();
            if (value.equals("mid")) {
                value = "medium";
            } else if (value.equals("disable")) {
                value = "off";
            }
        } else if (key.equals("photo_resolution")) {
            // A three-part size loses its parentheses and has its first two parts swapped, so
            // 4000x3000 (12M) 4:3 becomes 12M 4000x3000 4:3.
            String[] array = value.trim().replace("(", "").replace(")", "").split(" ");
            if (array.length == 3) {
                return array[1] + " " + array[0] + " " + array[2];
            }
        } else if (key.equals("photo_quality")) {
            value = value.trim().toLowerCase();
            if (value.equals("s.fine") || value.equals("sfine")) {
                value = "super fine";
            }
        } else if (key.equals("language")) {
            value = value.trim().toUpperCase();
            if (value.equals("ENGLISH")) {
                value = "EN";
            } else if (value.equals("SIMPLIFIED_CHINESE") || value.equals("CHINESESIMPLE") || value.equals("SIMPLIFIED CHINESE")) {
                value = "SC";
            } else if (value.equals("TRADITIONAL_CHINESE") || value.equals("CHINESECOMPLEX") || value.equals("TRADITIONAL CHINESE")) {
                value = "TC";
            } else if (value.equals("RUSSIAN") || value.equals("RUSSIA")) {
                value = "RU";
            } else if (value.equals("JAPANESE")) {
                value = "JA";
            } else if (value.equals("FRENCH")) {
                value = "FR";
            } else if (value.equals("GERMAN")) {
                value = "DE";
            } else if (value.equals("DUTCH")) {
                value = "NL";
            } else if (value.equals("PORTUGUESE")) {
                value = "PT";
            } else if (value.equals("SPANISH")) {
                value = "ES";
            } else if (value.equals("KOREAN")) {
                value = "KO";
            } else if (value.equals("ITALIAN")) {
                value = "IT";
            }
        } else if (key.equals("wifi_mode")) {
            value = value.trim().toLowerCase();
            if (value.equals("ap")) {
                value = "ap";
            } else if (value.equals("sta")) {
                value = "station";
            }
        } else if (key.equals("mode")) {
            value = value.toLowerCase();
            if (value.equalsIgnoreCase("photo mode")) {
                value = "photo";
            } else if (value.equalsIgnoreCase("video mode")) {
                value = "video";
            }
        } else if (key.equals("photo_burst")) {
            return value.toLowerCase().replace(" pics", "");
        } else if (key.contains("stamp")) {
            return value.toLowerCase().replace(" and ", "/");
        } else if (key.equals("wifi_enable")) {
            if (value.equalsIgnoreCase("enabled")) {
                value = "on";
            } else if (value.equalsIgnoreCase("disabled")) {
                value = "off";
            }
        }
        return value.trim();
    }

    /**
     * Ends the session and tears down the transport, both for normal disconnects and as cleanup
     * after failures. The closing msg_id 258 is sent only while a session exists and, on the
     * socket transport, while the socket still has a port; otherwise errorCode 0 is returned.
     * stopped is set only after that request, because sendJsonCommand refuses work once it is set.
     */
    @Override
    public HashMap<String, Object> fetchResult(int timeout) {
        if (this.sessionWait != null) {
            // Releases callers waiting on a reconnect first, so none of them holds up the
            // teardown.
            this.sessionWait.wakeUp();
        }
        // Pending transfers in both queues are cancelled before the link goes away.
        this.downloadQueue.cancelTasks(null, null, null, false, true);
        this.thumbQueue.cancelTasks(null, null, null, false, true);

        HashMap<String, Object> result;
        if (this.stopped || this.sessionId <= -1 || (bleMode && bleConnection.getPort() == 0)) {
            result = errorResult(0);
        } else {
            result = sendCommand(buildJson("msg_id", 258), 258, false, timeout);
        }
        stopped = true;
        this.requestQueue.cancelAll();
        stopReceiving();
        if (bleMode) {
            bleConnection.close();
        } else {
            bleChannel.disconnect();
        }
        // A caller held in notifyListener after status 34 or 59 is released instead of waiting the
        // full 10000 ms.
        if (this.stopWait != null) {
            this.stopWait.wakeUp();
        }
        resetState();
        return result;
    }

    /**
     * Sends a wifi configuration text with msg_id 1538; setSetting builds that text as KEY=value
     * lines.
     */
    protected HashMap<String, Object> setWifiConfig(int timeout, String param) {
        if (param == null) {
            return this.errorResult(-5);
        }
        String json = buildJson("msg_id", 1538, "param", param);
        return sendCommand(json, 1538, false, timeout);
    }

    /**
     * msg_id 1537. With addToken false the request is submitted with a null key, so the raw queue
     * result comes back without convertResult.
     */
    protected HashMap<String, Object> reconnectWifi(int timeout, boolean addToken) {
        String json = buildJson("msg_id", 1537);

        return sendCommand(json, addToken ? 1537 : null, false, timeout);
    }

    /**
     * Lists files. When firmwareApiVer is 0 or more, one msg_id 2051 request returns the whole
     * list and name is not used. Otherwise the folder the camera reports via msg_id 1284 is
     * compared with name, msg_id 1283 is sent with name when they differ, and msg_id 1282 lists
     * the folder.
     */
    @Override
    protected HashMap<String, Object> queryValue(String name, int timeout) {
        String json;
        if (this.firmwareApiVer > -1) {
            json = buildJson("msg_id", 2051);

            HashMap<String, Object> result = sendCommand(json, 2051, false, timeout);
            if (result.get("errorCode").equals(0)) {
                try {
                    JSONArray fileList = new JSONArray(result.get("list").toString());
                    ArrayList<HashMap<String, Object>> files = new ArrayList<>();
                    for (int i = 0; i < fileList.length(); i++) {
                        JSONObject fileEntry = fileList.getJSONObject(i);
                        String fileName = fileEntry.getString("n");
                        // Entry names are resolved against rootPath. Root /tmp/SD0/ with n
                        // /DCIM/a.mp4 gives path /tmp/SD0/DCIM/a.mp4 and name a.mp4.
                        String path = this.rootPath + (fileName.startsWith("/") ? fileName.substring(1) : fileName);

                        String[] array = path.split("/");
                        fileName = array[array.length - 1];

                        HashMap<String, Object> data = new HashMap<>();
                        data.put("name", fileName);
                        data.put("path", path);
                        // st is in seconds and is formatted in the device's default time zone. A
                        // missing st gives the epoch, and a missing s gives size -1.
                        data.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(fileEntry.optLong("st", 0L) * 1000L));
                        data.put("size", String.valueOf(fileEntry.optLong("s", -1L)));
                        Iterator<String> keys = fileEntry.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equals("n") || key.equals("st") || key.equals("s")) {
                                continue;
                            }
                            Object value = fileEntry.get(key);
                            // The short keys d and p are renamed duration and priority. Other
                            // extra fields are copied, with non-booleans converted to strings.
                            if (key.equals("d")) {
                                key = "duration";
                                value = value.toString();
                            } else if (key.equals("p")) {
                                key = "priority";
                                value = value.toString();
                            } else if (!(value instanceof Boolean)) {
                                value = value.toString();
                            }
                            data.put(key, value);
                        }
                        files.add(data);
                    }
                    return errorResult(0, "param", files);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return errorResult(-6);
                }
            }
            return result;
        }
        if (name == null) {
            return this.errorResult(-5);
        }
        HashMap<String, Object> result;
        // The folder gets a trailing slash so it can be put in front of each listed file name.
        if (!name.endsWith("/")) {
            name = name + "/";
        }
        result = this.getFileListRaw(timeout);
        if (result.get("errorCode").equals(0)) {
            if (!this.equalsIgnoreSlash(name, (String) result.get("param"))) {
                result = this.getFileInfo(name, timeout);
                if (!result.get("errorCode").equals(0)) {
                    return result;
                }
            }
            json = this.buildJson(
                    "msg_id", 1282,
                    "param", "-D -S");
            result = this.sendCommand(json, 1282, false, timeout);
            if (result.get("errorCode").equals(0)) {
                try {
                    JSONArray list = new JSONArray(result.get("listing").toString());
                    ArrayList<HashMap<String, Object>> files = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject obj = list.getJSONObject(i);
                        // Each listing entry is an object whose only key is the file name, with a
                        // value of size|date. The size loses its bytes suffix. An entry whose
                        // value does not split into exactly two parts gets only name and path.
                        String key = obj.names().getString(0);
                        String path = name + key;
                        String value = obj.optString(key);
                        String[] array = value != null ? value.split("\\|") : new String[0];
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("name", key);
                        map.put("path", path);
                        if (array.length == 2) {
                            String size = array[0].replace(" bytes", "");
                            key = array[1];
                            map.put("date", key);
                            map.put("size", size);
                        }
                        files.add(map);
                    }
                    return this.errorResult(0, "param", files);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return this.errorResult(-6);
                }
            }
        }
        return result;
    }

    /**
     * Sends msg_id 1287 for a remote file. A negative position leaves sent_size out; pauseAt in
     * sendFileWithFlag calls it that way to read back transferred_size.
     */
    protected HashMap<String, Object> getFileData(String name, long position, int timeout) {
        if (name == null) {
            return errorResult(-5);
        }
        String json;
        if (position < 0) {
            json = buildJson(
                    "msg_id", 1287,
                    "param", name);
        } else {
            json = buildJson(
                    "msg_id", 1287,
                    "param", name,
                    "sent_size", position);
        }
        return sendCommand(json, 1287, false, timeout);
    }

    /**
     * Sends msg_id 1285 with offset and fetch_size. The socket download in sendFileWithFlag passes
     * the local file length as offset and size 0, then reads the reply's size as the total.
     */
    protected HashMap<String, Object> getFileChunk(String name, long offset, long length, int timeout) {
        if (name == null) {
            return errorResult(-5);
        }
        String json = buildJson(
                "msg_id", 1285,
                "param", name,
                "offset", offset,
                "fetch_size", length);
        return sendCommand(json, 1285, false, timeout);
    }

    @Override
    protected HashMap<String, Object> queryPair(String param, String value, int timeout) {
        // Public write path. addToken true turns on the stop-and-retry handling in setSetting when
        // the camera refuses a change.
        return setSetting(param, value, true, timeout);
    }

    /**
     * Writes one setting by normalized name. It returns errorCode and type, plus, for changes that
     * affect the connection, a param saying what happens next. Read-only names are refused with
     * -5; status is refused only once settingsLoaded is set. Zoom, format and wifi names have
     * dedicated requests. Everything else goes out as msg_id 2 with the camera's type and option
     * strings from resolveKey and resolveValue.
     */
    protected HashMap<String, Object> setSetting(String param, String value, boolean addToken, int timeout) {
        if (param == null) {
            return this.errorResult(-5);
        }
        if (param.equals("zoom_max") || param.equals("camera_free") || param.equals("battery_level")
                || param.equals("wifi_ip") || settingsLoaded && param.equals("status")) {
            return this.errorResult(-5);
        }
        HashMap<String, Object> result;
        if (param.equals("zoom_current")) {
            if (value == null) {
                return errorResult(-5);
            }
            result = sendSettingRaw("fast", value, timeout);
        } else if (param.equals("format")) {
            result = formatCard(timeout);
        } else if (param.equals("wifi")) {
            if (value != null) {
                // The value has the form ssid|password. Cam|12345678 becomes AP_SSID=Cam and
                // AP_PASSWD=12345678 on two lines, or stays Cam|12345678 with zenlaVikSdk. Any
                // other part count gives -5.
                String[] array = value.split("\\|");
                if (array.length == 2) {
                    String config;
                    if (this.zenlaVikSdk) {
                        config = array[0] + "|" + array[1];
                    } else {
                        config = "AP_SSID=" + array[0] + "\nAP_PASSWD=" + array[1];
                    }
                    result = setWifiConfig(timeout, config);
                } else {
                    return errorResult(-5);
                }
            } else {
                return errorResult(-5);
            }
        } else if (param.equals("wifi_station")) {
            if (value != null) {
                // Appending a trailing part lets an empty password through. Home|pw becomes
                // Home|pw| and splits into three parts. Home| becomes Home|| and still gives three
                // parts, with an empty password. Home alone gives two parts and -5.
                String[] array = (value + "| ").split("\\|");
                if (array.length == 3) {
                    String config = "ESSID=" + array[0] + "\nPASSWORD=" + array[1];
                    result = setWifiConfig(timeout, config);
                } else {
                    return errorResult(-5);
                }
            } else {
                return errorResult(-5);
            }
        } else if (param.equals("wifi_mode")) {
            String config;
            if (value != null && value.equals("ap")) {
                config = "WIFI_MODE=" + resolveValue(param, value);
            } else if (value != null && value.equals("station")) {
                // Switching to station first reads the current wifi info. When the camera reports
                // WIFI_MODE ap, an AP_SSID exists and the phone's BSSID is known, a second line
                // STA_DEVICE_NAME=bssid|ssid is added. Outside bleMode, a -1 from that read gives
                // -31.
                result = getWifiInfo(timeout);
                String ssid = null;
                String wifiMode = null;
                String bssid = null;
                if (result.get("errorCode").equals(0)) {
                    String wifiInfo = (String) result.get("param");
                    if (wifiInfo != null) {
                        bssid = wifiHelper.getBssid();
                        String[] array = wifiInfo.split("\n");
                        for (String line : array) {
                            if (line.contains("AP_SSID=")) {
                                ssid = line.replace("AP_SSID=", "");
                            } else if (line.contains("WIFI_MODE=")) {
                                wifiMode = line.replace("WIFI_MODE=", "");
                            }
                        }
                    }
                } else if (!bleMode && result.get("errorCode").equals(-1)) {
                    return errorResult(-31);
                }
                if (bssid != null && ssid != null && wifiMode != null && wifiMode.equals("ap")) {
                    config = "WIFI_MODE=" + resolveValue(param, value) + "\n" + "STA_DEVICE_NAME=" + bssid + "|" + ssid;
                } else {
                    config = "WIFI_MODE=" + resolveValue(param, value);
                }
            } else {
                return errorResult(-5);
            }
            result = setWifiConfig(timeout, config);
        } else if (param.equals("wifi_reconnect")) {
            // On the socket transport the reconnect request is sent with a null key.
            result = reconnectWifi(timeout, !bleMode);
        } else if (param.equals("wifi_enable")) {
            if (value != null && value.equals("on")) {
                // Turning wifi on waits up to 20000 ms when no timeout was given.
                result = enableWifi(timeout == -1 ? 20000 : timeout);
            } else if (value != null && value.equals("off")) {
                result = disableWifi(timeout, !bleMode);
            } else {
                return this.errorResult(-5);
            }
        } else {
            // camera_reset with no value, an empty value or on is sent as on.
            boolean reset = param.equals("camera_reset") && (value == null || value.equals("") || value.equals("on"));
            if (reset) {
                value = "on";
            }
            if (value != null) {
                // addToken true keeps rval in the result, so a refusal can be recognized below.
                result = sendCommand(buildJson(
                        "msg_id", 2,
                        "type", resolveKey(param),
                        "param", resolveValue(param, value)), 2, true, timeout);
            } else {
                result = sendCommand(buildJson(
                        "msg_id", 2,
                        "type", resolveKey(param)), 2, true, timeout);
            }
            if (result.get("errorCode").equals(0)) {
                Object rval = result.get("rval");
                // Handles rval -14 or -21 on a queryPair call while recordingSetting is off. The
                // status is read first, and a status of record gives -30. For any other status,
                // recording is stopped and the write repeated with addToken false, so its reply is
                // converted normally. In aoniMode, except for a reset, recording is then
                // force-stopped.
                if (!this.recordingSetting && addToken && rval != null && (rval.equals(-14) || rval.equals(-21))) {
                    final HashMap<String, Object> info = queryParam("status", timeout);
                    if (!info.get("errorCode").equals(0)) {
                        return info;
                    }
                    if (!info.get("param").equals("record")) {
                        HashMap<String, Object> status = stopRecord(timeout);
                        if (!status.get("errorCode").equals(0)) {
                            return status;
                        }

                        if (value != null) {
                            result = sendCommand(buildJson(
                                    "msg_id", 2,
                                    "type", resolveKey(param),
                                    "param", resolveValue(param, value)), 2, false, timeout);
                        } else {
                            result = sendCommand(buildJson(
                                    "msg_id", 2,
                                    "type", resolveKey(param)), 2, false, timeout);
                        }
                        // The force stop runs even when the repeated write failed, but the write's
                        // error is reported first.
                        status = !reset && aoniMode ? setRecordStopForce(timeout) : null;
                        if (!result.get("errorCode").equals(0)) {
                            return result;
                        }
                        if (status != null && !status.get("errorCode").equals(0)) {
                            return status;
                        }
                    } else {
                        return errorResult(-30);
                    }
                } else {
                    result = convertResult(result);
                }
            } else {
                return result;
            }
        }
        if (!result.get("errorCode").equals(0)) {
            return result;
        }
        result.put("type", param);
        String state;
        // Only replies without a param get a state. Wifi credential and mode changes report
        // reset_after_camera_wifi_restart, or reset_after_disconnect for wifi with zenlaVikSdk.
        // Changes that end the link report reset_immediate, and wifi_reconnect and wifi_enable
        // otherwise report complete.
        if (!result.containsKey("param")) {
            if (param.equals("wifi")) {
                if (this.zenlaVikSdk) {
                    state = "reset_after_disconnect";
                } else {
                    state = "reset_after_camera_wifi_restart";
                }
            } else if (param.equals("wifi_station") || param.equals("wifi_station_ssid") || param.equals("wifi_station_password")) {
                state = "reset_after_camera_wifi_restart";
            } else if (param.equals("wifi_mode")) {
                state = "reset_after_camera_wifi_restart";
            } else if (param.equals("wifi_ssid") || param.equals("wifi_password")) {
                state = "reset_after_camera_wifi_restart";
            } else if (bleMode && (param.equals("wifi_reconnect") || param.equals("wifi_enable") && value != null && value.equals("off")) || param.equals("camera_reset")) {
                this.sessionId = -1;
                this.fetchResult(timeout);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            FileTransferHandler temp = listener;
                            listener = null;
                            temp.pause();
                        }
                    }
                }).start();
                state = "reset_immediate";
            } else if (param.equals("wifi_reconnect")) {
                state = "complete";
            } else if (param.equals("wifi_enable")) {
                // Over GATT, turning wifi on re-reads wifi_ip to learn the camera's address, and
                // turning it off forgets it.
                if (!bleMode) {
                    if (value != null && value.equals("on")) {
                        HashMap<String, Object> ipResult = queryParam("wifi_ip", timeout);
                        if (!ipResult.get("errorCode").equals(0)) {
                            return ipResult;
                        }
                    } else if (value != null && value.equals("off")) {
                        this.cameraIp = null;
                    }
                }
                state = "complete";
            } else {
                return result;
            }
            result.put("param", state);
        }
        return result;
    }

    /**
     * Opens the transport and the session. A null BLE device selects the socket on port 7878,
     * reused when it is already on that port. Otherwise the GATT device must connect within 30000
     * ms, offer the service with both characteristics, and accept notifications on all three. Any
     * failure runs fetchResult and returns -2 or the mapped GATT status. If AmbaController is not
     * running, the result is -7.
     */
    @Override
    public HashMap<String, Object> connect(String ip, byte[] data, boolean support, int timeout) {
        if (!AmbaController.isRunning()) {
            return errorResult(-7);
        }
        // connected stays false during initSession, so notifyListener drops events and
        // handleNotification acknowledges reset requests itself. stopped is cleared so requests
        // can be sent again after an earlier fetchResult.
        this.connected = false;
        this.stopped = false;
        bleMode = bleChannel == null;
        if (bleMode) {
            if (bleConnection.getPort() == 7878 || bleConnection.connect(ip, 7878, 1000)) {
                bleConnection.setCloseListener(this);
                startReceiving();
                this.cameraIp = ip;
            } else {
                fetchResult(timeout);
                return errorResult(-2);
            }
        } else {
            int[] errorCode = { 0 };
            boolean result = bleChannel.isConnected() || bleChannel.awaitConnected(185, 30000L);
            result = result && bleChannel.getServices().contains(SERVICE_UUID);
            result = result && bleChannel.getCharacteristics(SERVICE_UUID).contains(WRITE_UUID);
            result = result && bleChannel.getCharacteristics(SERVICE_UUID).contains(NOTIFY_UUID);
            result = result && bleChannel.setNotify(SERVICE_UUID, WRITE_UUID, true, timeout == -1 ? 10000L : timeout, errorCode);
            result = result && bleChannel.setNotify(SERVICE_UUID, NOTIFY_UUID, true, timeout == -1 ? 10000L : timeout, errorCode);
            result = result && bleChannel.setNotify(ALT_SERVICE_UUID, ALT_NOTIFY_UUID, true, timeout == -1 ? 10000L : timeout, errorCode);
            if (result) {
                bleChannel.setDisconnectListener(this);
                startReceiving();
            } else {
                fetchResult(timeout);
                return errorResult(errorCode[0] != 0 ? mapErrorCode(errorCode[0]) : -2);
            }
        }
        // support is stored as aoniMode before initSession, which uses it to decide how to idle
        // the camera.
        this.aoniMode = support;
        HashMap<String, Object> result = this.initSession(data, timeout);
        if (result.get("errorCode").equals(0)) {
            this.connected = true;
        } else {
            // A failed session still has its transport closed, so the next connect starts clean.
            fetchResult(timeout);
        }
        return result;
    }

    /**
     * Returns all settings, either as a flat name-to-value map (addTokens false) or as a list of
     * entries with type, param and options (addTokens true). addTokens true also rebuilds
     * settingKeyMap from the reply. With false, only names already in settingKeyMap are kept, so a
     * refresh returns the same set. Newer firmware uses fetchSettings; older firmware uses msg_id
     * 3 plus separate requests for the extra names.
     */
    protected HashMap<String, Object> fetchAllSettings(boolean addTokens, int timeout) {
        if (firmwareApiVer > -1) {
            HashMap<String, Object> result = fetchSettings(timeout);
            if (!result.get("errorCode").equals(0)) {
                return result;
            }

            // The list from fetchSettings is already in the shape wanted for addTokens true.
            if (addTokens) return result;
            HashMap<String, Object> settings = errorResult(0);
            ArrayList<HashMap<String, Object>> setting = (ArrayList<HashMap<String, Object>>) result.get("param");
            for (HashMap<String, Object> entry : setting) {
                String type = (String) entry.get("type");
                String param = (String) entry.get("param");
                if (!settingKeyMap.containsKey(type)) {
                    continue;
                }
                settings.put(type, param);
            }
            return settings;
        } else {
            String json = buildJson("msg_id", 3);
            HashMap<String, Object> result = sendCommand(json, 3, false, timeout);

            if (result.get("errorCode").equals(0)) {
                try {
                    JSONArray settingsArray = new JSONArray(result.get("param").toString());
                    HashMap<String, Object> settings = errorResult(0);
                    for (int i = 0; i < settingsArray.length(); i++) {
                        JSONObject entry = settingsArray.getJSONObject(i);
                        // Each legacy entry is an object whose only key is the camera's setting
                        // name, normalized through mapSettingName; an APP_STATUS entry, for
                        // example, becomes status.
                        String type = entry.names().getString(0);
                        String value = entry.getString(type);

                        String key = mapSettingName(type);
                        String newVal = normalizeValue(key, value);
                        if (addTokens) {
                            settingKeyMap.put(key, type);
                        } else if (!settingKeyMap.containsKey(key)) {
                            continue;
                        }
                        settings.put(key, newVal);
                    }

                    // && binds first, so status is read through app_status either when rebuilding
                    // without a status entry, or whenever settingsLoaded is already set.
                    if (addTokens && !settings.containsKey("status") || this.settingsLoaded) {
                        result = queryParam("app_status", timeout);
                        if (result.get("errorCode").equals(0)) {
                            settingKeyMap.put("status", "app_status");
                            settings.put("status", result.get("param"));
                            this.settingsLoaded = true;
                        }
                    }

                    // The zoom entries are added only when both the maximum and the current value
                    // can be read.
                    if (addTokens || settingKeyMap.containsKey("zoom_max") || settingKeyMap.containsKey("zoom_current")) {
                        result = getZoomMax(timeout);
                        if (result.get("errorCode").equals(0)) {
                            HashMap<String, Object> zoomCurrent = getZoomCurrent(timeout);
                            if (zoomCurrent.get("errorCode").equals(0)) {
                                settingKeyMap.put("zoom_max", "zoom_max");
                                settings.put("zoom_max", result.get("param"));
                                settingKeyMap.put("zoom_current", "zoom_current");
                                settings.put("zoom_current", zoomCurrent.get("param"));
                            }
                        }
                    }

                    if (addTokens || settingKeyMap.containsKey("camera_free")) {
                        result = getCameraFree(timeout);
                        if (result.get("errorCode").equals(0)) {
                            settingKeyMap.put("camera_free", "camera_free");
                            settings.put("camera_free", result.get("param"));
                        }
                    }

                    if (addTokens || settingKeyMap.containsKey("battery_level")) {
                        result = getBatteryLevel(timeout);
                        if (result.get("errorCode").equals(0)) {
                            settingKeyMap.put("battery_level", "battery_level");
                            settings.put("battery_level", result.get("param"));
                        }
                    }

                    if (addTokens || settingKeyMap.containsKey("format")) {
                        settingKeyMap.put("format", "format");
                        settings.put("format", "");
                    }

                    if (addTokens || settingKeyMap.containsKey("wifi_reconnect")) {
                        settingKeyMap.put("wifi_reconnect", "wifi_reconnect");
                        settings.put("wifi_reconnect", "");
                    }

                    // One wifi status request serves all three wifi names through getSettingValue,
                    // which copies the map before changing it.
                    if (addTokens || settingKeyMap.containsKey("wifi_enable") ||
                            settingKeyMap.containsKey("wifi_mode") || settingKeyMap.containsKey("wifi_ip")) {
                        HashMap<String, Object> wifiStatus = getWifiStatus(timeout);
                        if (wifiStatus.get("errorCode").equals(0)) {
                            result = getSettingValue("wifi_enable", wifiStatus, null, timeout);
                            if (result.get("errorCode").equals(0)) {
                                settingKeyMap.put("wifi_enable", "wifi_enable");
                                settings.put("wifi_enable", result.get("param"));
                            }
                            result = getSettingValue("wifi_mode", wifiStatus, null, timeout);
                            if (result.get("errorCode").equals(0)) {
                                settingKeyMap.put("wifi_mode", "wifi_mode");
                                settings.put("wifi_mode", result.get("param"));
                            }
                            result = getSettingValue("wifi_ip", wifiStatus, null, timeout);
                            if (result.get("errorCode").equals(0)) {
                                settingKeyMap.put("wifi_ip", "wifi_ip");
                                settings.put("wifi_ip", result.get("param"));
                            }
                        }
                    }

                    if (addTokens || settingKeyMap.containsKey("wifi") || settingKeyMap.containsKey("wifi_station")) {
                        if (this.zenlaVikSdk) {
                            result = queryParam("wifi", timeout);
                            if (result.get("errorCode").equals(0)) {
                                settingKeyMap.put("wifi", "wifi");
                                settings.put("wifi", result.get("param"));
                            }
                        } else {
                            HashMap<String, Object> wifiInfo = getWifiInfo(timeout);
                            if (wifiInfo.get("errorCode").equals(0)) {
                                result = getSettingValue("wifi", null, wifiInfo, timeout);
                                if (result.get("errorCode").equals(0)) {
                                    settingKeyMap.put("wifi", "wifi");
                                    settings.put("wifi", result.get("param"));
                                }
                                result = getSettingValue("wifi_station", null, wifiInfo, timeout);
                                if (result.get("errorCode").equals(0)) {
                                    settingKeyMap.put("wifi_station", "wifi_station");
                                    settings.put("wifi_station", result.get("param"));
                                }
                            } else if (!bleMode && wifiInfo.get("errorCode").equals(-1)) {
                                settingKeyMap.put("wifi", "wifi");
                                settings.put("wifi", "unknown");
                                settingKeyMap.put("wifi_station", "wifi_station");
                                settings.put("wifi_station", "unknown");
                            }
                        }
                    }

                    // Each entry's options and other attributes come from queryStatus, whose param
                    // is renamed options. One failing queryStatus call aborts the whole listing
                    // with its error.
                    if (addTokens) {
                        ArrayList<HashMap<String, Object>> setting = new ArrayList<HashMap<String, Object>>();
                        for (Map.Entry<String, Object> entry : settings.entrySet()) {
                            String type = entry.getKey();
                            if (type.equals("errorCode")) {
                                continue;
                            }
                            Object param = entry.getValue();
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("type", type);
                            map.put("param", param);

                            result = queryStatus(type, timeout);
                            if (!result.get("errorCode").equals(0)) {
                                return result;
                            }
                            for (Map.Entry<String, Object> e : result.entrySet()) {
                                String key = e.getKey();
                                if (key.equals("errorCode")) {
                                    continue;
                                }
                                Object val = e.getValue();
                                if (key.equals("param")) {
                                    key = "options";
                                    val = val.toString();
                                } else if (!(val instanceof Boolean)) {
                                    val = val.toString();
                                }

                                map.put(key, val);
                            }
                            setting.add(map);
                        }
                        return errorResult(0, "param", setting);
                    }
                    return settings;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return errorResult(-6);
                }
            } else {
                return result;
            }
        }
    }

    /**
     * Forwards transfer callbacks from both queues to the listener, choosing the file or thumbnail
     * callback by media type. In bleMode, thumbnail progress with status DOWNLOADING is not
     * forwarded; other statuses are.
     */
    @Override
    public void onTaskFinished(TransferQueue queue, DownloadTask task, long progress, long total, TransferStatus status) {
        FileTransferHandler handler = this.listener;
        if (handler != null) {
            if (task.mediaType == DownloadTask.MediaType.MEDIA_TYPE_FILE) {
                handler.onFileTransfer(task.userInfo, task.localFile, task.remotePath, progress, total, task.extras, status);
            } else if (task.mediaType == DownloadTask.MediaType.MEDIA_TYPE_THUMB) {
                if (!bleMode || status != TransferStatus.DOWNLOADING) {
                    this.listener.onThumbTransfer(task.userInfo, task.localFile, task.remotePath, progress, total, task.extras, task.done, status);
                }
            }
        }
    }

    @Override
    protected void setListener(FileTransferHandler listener) {
        this.listener = listener;
    }

    /**
     * Link loss. The session is marked gone first, so fetchResult skips its closing request and
     * tears down with timeout 0. The listener is detached before pause, so no further callbacks
     * reach it.
     */
    @Override
    public void onBleDisconnected(final BleDevice device) {
        this.sessionId = -1;
        this.fetchResult(0);
        if (this.listener != null) {
            FileTransferHandler temp = this.listener;
            this.listener = null;
            temp.pause();
        }
    }

    /**
     * Queues a thumbnail download. In bleMode it is a socket download from port 8787 of cameraIp.
     * Its controller first reads the file attributes, then requests the thumbnail with msg_id
     * 1025, asking for idr when media_type is mov, and learns the size and md5 from the reply.
     * Over GATT, a DownloadStartHandler does the work. A null file or path reports failure on the
     * main thread instead of queueing.
     */
    @Override
    protected void sendFile(final Object tag, final File localFile, final String remotePath, final boolean resume, final int priority, final int timeout) {
        if (localFile != null && remotePath != null) {
            if (bleMode) {
                downloadQueue.enqueueSocketDownload(DownloadTask.MediaType.MEDIA_TYPE_THUMB,
                        tag, localFile, remotePath, resume, priority, cameraIp, 8787, false, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
                            @Override
                            public void prepare(DownloadTask task, TransferResult fresult) {
                                // prepare compares the local file's MD5 with remoteMd5, ignoring
                                // spaces and case, and on mismatch deletes the file and fails the
                                // task. remoteMd5 is a single field, set by the latest msg_id 1025
                                // reply.
                                String md5 = Utils.md5File(task.localFile);
                                if (remoteMd5 != null && remoteMd5.toString().replace(" ", "").equalsIgnoreCase(md5)) {
                                    fresult.resume();
                                } else {
                                    task.localFile.delete();
                                    fresult.setStatus(TransferStatus.DOWNLOAD_FAIL);
                                }
                            }

                            @Override
                            public boolean resume(DownloadTask task, TransferResult fresult) {
                                HashMap<String, Object> result = getFileAttr(task.remotePath, timeout);
                                if (result.get("errorCode").equals(0)) {
                                    for (Map.Entry<String, Object> e : result.entrySet()) {
                                        String key = e.getKey();
                                        Object val = e.getValue();
                                        if (key.equals("errorCode")) {
                                            continue;
                                        }
                                        // media_type mov sets task.done, which makes the request
                                        // below ask for idr instead of thumb.
                                        if (key.equals("media_type")) {
                                            task.done = val.equals("mov");
                                            task.extras.put(key, val.toString());
                                        } else if (key.equals("attr")) {
                                            task.extras.put(key, val.toString());
                                            if (val.equals("r")) {
                                                task.extras.put("permission", "readonly");
                                            }
                                        } else {
                                            if (!(val instanceof Boolean)) {
                                                val = val.toString();
                                            }
                                            task.extras.put(key, val);
                                        }
                                    }
                                }
                                result = sendCommandRaw(task.remotePath, task.done ? "idr" : "thumb", timeout);
                                TransferStatus status;
                                // -13 from the camera fails the task, and a reply without size is
                                // treated as a missing source.
                                if (result.get("errorCode").equals(-13)) {
                                    status = TransferStatus.DOWNLOAD_FAIL;
                                } else {
                                    remoteMd5 = result.get("md5sum");
                                    Object size = result.get("size");
                                    if (size != null) {
                                        task.totalSize = Long.parseLong(size.toString());
                                        fresult.resume();
                                        return true;
                                    }
                                    status = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                                }
                                fresult.setStatus(status);
                                return true;
                            }

                            @Override
                            public void stop(DownloadTask task, TransferResult result) {
                                result.setStatus(TransferStatus.DOWNLOAD_CANNOT_STOP);
                            }
                        });
            } else {
                downloadQueue.enqueueCustom(DownloadTask.MediaType.MEDIA_TYPE_THUMB,
                        tag, localFile, remotePath, resume, priority, new DownloadStartHandler(Fnamba3Control.this, timeout, remotePath, localFile));
            }
        } else {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onTaskFinished(null, new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_THUMB, tag, localFile, remotePath), 0L, -1L,
                            localFile == null ? TransferStatus.DOWNLOAD_FILE_CREATE_FAIL : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        }
    }

    /**
     * Queues a full file download and chooses the route by httpPort. With a port and bleMode, the
     * file is fetched over HTTP from the camera address; over GATT, DOWNLOAD_NOT_SUPPORT is
     * reported. Without a port, in bleMode, a socket download on port 8787 is queued, and a
     * get_file_complete notification signals completion. A missing file, path or URL reports
     * failure on the main thread.
     */
    @Override
    protected void sendFileWithFlag(final Object tag, final File localFile, final String remotePath, final boolean resume, final int priority, final boolean fromTcp, final int timeout) {
        URL url = null;
        String port = this.httpPort;
        if (port != null) {
            try {
                url = new URL(String.format(Locale.ENGLISH, "http://%s:%s%s",
                        cameraIp,
                        port,
                        HttpRequest.urlEncode(remotePath)));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // The outer test sends valid requests without an HTTP port to the socket branch below.
        // Every other case, invalid arguments included, takes this branch, which first reports any
        // missing piece.
        if (!(localFile != null && remotePath != null && httpPort == null)) {
            if (localFile == null || remotePath == null || httpPort == null || url == null) {
                NetworkManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onTaskFinished(null, new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, tag, localFile, remotePath), 0L, -1L,
                                localFile == null ? TransferStatus.DOWNLOAD_FILE_CREATE_FAIL : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                    }
                });
            } else {
                if (bleMode) {
                    thumbQueue.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_FILE,
                            tag, localFile, remotePath, resume, priority, url, 1, fromTcp, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
                                @Override
                                public boolean resume(DownloadTask task, TransferResult fresult) {
                                    HashMap<String, Object> result = getFileAttr(task.remotePath, timeout);
                                    if (result.get("errorCode").equals(0)) {
                                        for (Map.Entry<String, Object> e : result.entrySet()) {
                                            String key = e.getKey();
                                            Object val = e.getValue();
                                            if (key.equals("errorCode")) {
                                                continue;
                                            }
                                            if (key.equals("attr")) {
                                                task.extras.put(key, val.toString());
                                                if (val.equals("r")) {
                                                    task.extras.put("permission", "readonly");
                                                }
                                            } else {
                                                if (!(val instanceof Boolean)) {
                                                    val = val.toString();
                                                }
                                                task.extras.put(key, val);
                                            }
                                        }
                                    }
                                    fresult.resume();
                                    return true;
                                }
                            });
                } else {
                    onTaskFinished(null, new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, tag, localFile, remotePath), 0L, -1L, TransferStatus.DOWNLOAD_NOT_SUPPORT);
                }
            }
        } else {
            if (bleMode) {
                downloadQueue.enqueueSocketDownload(DownloadTask.MediaType.MEDIA_TYPE_FILE,
                        tag, localFile, remotePath, resume, priority, cameraIp, 8787, fromTcp, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
                            @Override
                            public void pauseAt(DownloadTask task, long offset, TransferResult fresult) {
                                // pauseAt asks with msg_id 1287 and no sent_size. The reply's
                                // transferred_size becomes the remote offset; without it, the task
                                // reports DOWNLOAD_CANNOT_STOP.
                                HashMap<String, Object> result = getFileData(task.remotePath, -1L, timeout);
                                Object val = result.get("transferred_size");
                                if (val != null) {
                                    task.remoteOffset = Long.parseLong(val.toString());
                                    fresult.resume();
                                } else {
                                    fresult.setStatus(TransferStatus.DOWNLOAD_CANNOT_STOP);
                                }
                            }

                            @Override
                            public void prepare(DownloadTask task, TransferResult result) {
                                // prepare waits for downloadWait, which resume creates and the
                                // get_file_complete or put_file_fail notification releases. A
                                // timeout gives DOWNLOAD_FAIL; otherwise the status set by the
                                // notification is used.
                                TransferResult wait = downloadWait;
                                wait.awaitTimeout(timeout == -1 ? 10000L : timeout);
                                if (downloadWait.isDone()) {
                                    result.resume();
                                } else {
                                    result.setStatus(downloadWait.isTimedOut() ? TransferStatus.DOWNLOAD_FAIL : downloadWait.getStatus());
                                }
                            }

                            @Override
                            public boolean resume(DownloadTask task, TransferResult fresult) {
                                // A fresh latch is made for each start, so an earlier completion
                                // notification cannot release this download.
                                downloadWait = new TransferResult();
                                HashMap<String, Object> result = getFileAttr(task.remotePath, timeout);
                                if (result.get("errorCode").equals(0)) {
                                    for (Map.Entry<String, Object> e : result.entrySet()) {
                                        String key = e.getKey();
                                        Object val = e.getValue();
                                        if (key.equals("errorCode")) {
                                            continue;
                                        }
                                        if (key.equals("attr")) {
                                            task.extras.put(key, val.toString());
                                            if (val.equals("r")) {
                                                task.extras.put("permission", "readonly");
                                            }
                                        } else {
                                            if (!(val instanceof Boolean)) {
                                                val = val.toString();
                                            }
                                            task.extras.put(key, val);
                                        }
                                    }
                                }
                                // Sends msg_id 1285 with the local file length as offset and fetch
                                // size 0; the reply's size becomes the total.
                                result = getFileChunk(task.remotePath, task.localFile.length(), 0L, timeout);
                                TransferStatus status;
                                if (result.get("errorCode").equals(-13)) {
                                    status = TransferStatus.DOWNLOAD_FAIL;
                                } else {
                                    Object size = result.get("size");
                                    if (size != null) {
                                        task.totalSize = Long.parseLong(size.toString());
                                        fresult.resume();
                                        return true;
                                    }
                                    status = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                                }
                                fresult.setStatus(status);
                                return true;
                            }
                        });
            } else {
                onTaskFinished(null, new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, tag, localFile, remotePath), 0L, -1L, TransferStatus.DOWNLOAD_NOT_SUPPORT);
            }
        }
    }

    /**
     * Applies cancelTasks to file transfers on the queue that holds them. That is thumbQueue with
     * no type filter when HTTP downloads are in use, downloadQueue socket file tasks in bleMode,
     * and nothing otherwise.
     */
    @Override
    protected void setOption(String type, boolean enable, int timeout) {
        TransferTask.TaskType taskType = null;
        DownloadTask.MediaType mediaType = null;
        TransferQueue queue;
        if (httpPort != null) {
            queue = thumbQueue;
        } else if (bleMode) {
            queue = downloadQueue;
            taskType = TransferTask.TaskType.SOCKET_DOWNLOAD;
            mediaType = DownloadTask.MediaType.MEDIA_TYPE_FILE;
        } else {
            return;
        }
        queue.cancelTasks(taskType, mediaType, type, enable, true);
    }

    /**
     * Checks whether downloadQueue holds a thumbnail task for type, of the task kind the current
     * transport uses.
     */
    @Override
    protected boolean isSupported(String type) {
        TransferTask.TaskType taskType = bleMode ? TransferTask.TaskType.SOCKET_DOWNLOAD : TransferTask.TaskType.CUSTOM_DOWNLOAD;
        return downloadQueue.hasTask(taskType, DownloadTask.MediaType.MEDIA_TYPE_THUMB, type);
    }

    /**
     * Normalizes a camera setting name by trimming, lower-casing and mapping aliases onto one
     * name. Video_Loop_Rec and video_duration both become video_cyclic, and lcd_off and
     * auto_off_screen both become auto_screen_poweroff. resolveKey maps back to whichever camera
     * name was recorded last.
     */
    protected String mapSettingName(String name) {
        name = name.trim().toLowerCase();
        if (name.equals("app_status")) {
            name = "status";
        } else if (name.equals("save_low_resolution_clip") || name.equals("std_def_video")) {
            name = "dual_streams";
        } else if (name.equals("stream_out_type")) {
            name = "stream_type";
        } else if (name.equals("timelapse_video")) {
            name = "video_timelapse";
        } else if (name.equals("microphone") || name.equals("record_audio") || name.equals("video_audio_recording")) {
            name = "video_audio";
        } else if (name.equals("video_loop_rec") || name.equals("video_duration")) {
            name = "video_cyclic";
        } else if (name.equals("gsensor") || name.equals("event_record_sensitivity")) {
            name = "sensor_sensitivity";
        } else if (name.equals("photo_size")) {
            name = "photo_resolution";
        } else if (name.equals("timelapse_photo")) {
            name = "photo_timelapse";
        } else if (name.equals("default_setting")) {
            name = "camera_reset";
        } else if (name.equals("video_standard")) {
            name = "tv_mode";
        } else if (name.equals("auto_off_screen")) {
            name = "auto_screen_poweroff";
        } else if (name.equals("wifi_passwd")) {
            name = "wifi_password";
        } else if (name.equals("delay_power_off")) {
            name = "auto_poweroff";
        } else if (name.equals("flicker")) {
            name = "light_frequency";
        } else if (name.equals("driver_id")) {
            name = "driverid";
        } else if (name.equals("vin_channel")) {
            name = "stream_channel";
        } else if (name.equals("app_mode")) {
            name = "mode";
        } else if (name.equals("video_motion_detection")) {
            name = "video_motion_det";
        } else if (name.equals("photo_self_capture")) {
            name = "photo_selftimer";
        } else if (name.equals("photo_brust_mode")) {
            name = "photo_burst";
        } else if (name.equals("auto_power_off")) {
            name = "auto_poweroff";
        } else if (name.equals("flip_mode")) {
            name = "sensor_rotate";
        } else if (name.equals("lcd_off")) {
            name = "auto_screen_poweroff";
        } else if (name.equals("lcd_brightness")) {
            name = "screen_brightness";
        } else if (name.equals("file_lock")) {
            name = "file_protect";
        }
        return name;
    }

    /**
     * Returns live stream URLs for cameraIp. With dualStream, front uses port 554 and back uses
     * port 8554. Otherwise there is a single main URL with no port, which means the RTSP default.
     * With no known address the result is -2.
     */
    @Override
    protected HashMap<String, Object> fetchParams(int timeout) {
        String path;
        ArrayList<HashMap<String, Object>> params = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (this.cameraIp == null) {
            return errorResult(-2);
        }
        if (this.dualStream) {
            map.put("description", "front");
            map.put("param", String.format(Locale.ENGLISH, "rtsp://%s:554/live", this.cameraIp));
            params.add(map);
            map = new HashMap<String, Object>();
            map.put("description", "back");
            path = String.format(Locale.ENGLISH, "rtsp://%s:8554/live", this.cameraIp);
        } else {
            map.put("description", "main");
            path = String.format(Locale.ENGLISH, "rtsp://%s/live", this.cameraIp);
        }
        map.put("param", path);
        params.add(map);
        return errorResult(0, "param", params);
    }

    /**
     * Sends msg_id 1540; addToken false submits it with a null key.
     */
    protected HashMap<String, Object> disableWifi(int timeout, boolean addToken) {
        String json = this.buildJson(
                "msg_id", 1540);
        return this.sendCommand(json, addToken ? 1540 : null, false, timeout);
    }

    @Override
    protected HashMap<String, Object> queryParam(String param, int timeout) {
        // Public read path. No cached wifi replies are passed in, so each wifi name makes its own
        // request.
        return getSettingValue(param, null, null, timeout);
    }

    @Override
    protected HashMap<String, Object> queryParamPair(String param, String value, int timeout) {
        HashMap<String, Object> result;
        String ip = this.cameraIp;
        if (ip == null) {
            return this.errorResult(-2);
        }
        if (param == null) {
            return this.errorResult(-5);
        }

        String port = this.playbackPort;
        if (port != null) {
            result = this.errorResult(0, "param",
                    String.format(Locale.ENGLISH, "http://%s:%s%s",
                            ip,
                            port,
                            HttpRequest.urlEncode(param)));
        } else {
            result = this.errorResult(0, "param",
                    String.format(Locale.ENGLISH, "rtsp://%s%s",
                            ip,
                            HttpRequest.urlEncode(param)));
        }
        return result;
    }

    /**
     * Except with zenlaVikSdk, status 34 is reported first. When a listener is set, that waits up
     * to 10000 ms for reset(34) before msg_id 513 is sent.
     */
    @Override
    protected HashMap<String, Object> fetchStatus(int timeout) {
        if (!this.zenlaVikSdk) {
            notifyListener(34, null);
        }

        return sendCommand(buildJson("msg_id", 513), 513, false, timeout);
    }

    /**
     * Describes a setting by its options (in param), permission and type, plus input limits for
     * the wifi and driverid names. Registered names are answered from the fetchSettings cache or
     * from fixed descriptions for the extra names. Other names, and registered names with neither,
     * are asked of the camera with msg_id 9.
     */
    @Override
    protected HashMap<String, Object> queryStatus(String name, int timeout) {
        String json;
        if (name == null) {
            return this.errorResult(-5);
        }

        HashMap<String, Object> map = null;
        String param = "";
        if (settingKeyMap.containsKey(name)) {
            HashMap<String, Object> cached = settingsCache.get(name);
            if (cached != null) {
                map = errorResult(0);
                for (String key : cached.keySet()) {
                    if (key.equals("param")) continue;
                    if (key.equals("options")) {
                        map.put("param", cached.get(key));
                    } else {
                        map.put(key, cached.get(key));
                    }
                }
            }
            // With settingsLoaded set and no cache entry, status gets the fixed read-only options
            // idle;record;capture;.
            if (name.equals("status") && this.settingsLoaded) {
                if (map == null) {
                    map = errorResult(0, "type", name, "param", "idle;record;capture;", "permission", "readonly");
                }
            } else if (name.equals("zoom_max") || name.equals("camera_free") || name.equals("battery_level")) {
                if (map == null) {
                    map = errorResult(0, "type", name, "param", "", "permission", "readonly");
                }
            } else if (name.equals("zoom_current")) {
                if (map == null) {
                    map = errorResult(0, "type", name, "param", "", "permission", "settable");
                }
            } else if (name.equals("format") || name.equals("wifi_reconnect")) {
                if (map == null) {
                    map = errorResult(0, "type", name, "param", "", "permission", "setonly");
                }
            } else if (name.equals("wifi_enable")) {
                if (map == null) {
                    map = errorResult(0, "type", name, "param", "on;off;", "permission", "settable");
                }
            } else if (name.equals("wifi_ip")) {
                if (map == null) {
                    map = errorResult(0, "type", name, "param", "", "permission", "readonly");
                }
            } else if (name.equals("wifi")) {
                if (map == null) {
                    map = errorResult(0, "type", name, "param", "ssid|password", "permission", zenlaVikSdk ? "setonly" : "settable");
                }
            } else if (name.equals("wifi_station")) {
                if (map == null) {
                    map = errorResult(0, "type", name, "param", "ssid|password", "permission", zenlaVikSdk ? "setonly" : "settable");
                }
            } else if (name.equals("wifi_mode")) {
                if (map == null) {
                    // The wifi_mode options are fixed. sta is normalized to station, and the raw
                    // ap and sta are recorded for resolveValue.
                    Object[] settings = {"ap", "sta"};
                    ArrayList<String> settingList = new ArrayList<String>();
                    for (Object obj : settings) {
                        String option = (String) obj;
                        if (option.length() != 0) {
                            String newVal = normalizeValue(name, option);
                            if (!settingList.contains(newVal)) {
                                settingList.add(newVal);
                                param += newVal + ";";
                                settingValueMap.put(name + "," + newVal, option);
                            }
                        }
                    }
                    map = errorResult(0, "type", name, "param", param, "permission", "settable");
                }
            } else {
                // Other settings are always queried from the camera
                map = null;
            }
        }

        if (map == null) {
            String key = resolveKey(name);
            json = buildJson("msg_id", 9, "param", key);
            HashMap<String, Object> response = sendCommand(json, 9, false, timeout);
            if (!response.get("errorCode").equals(0)) {
                return response;
            }
            map = errorResult(0);
            Object[] settings = null;
            for (Map.Entry<String, Object> entry : response.entrySet()) {
                key = entry.getKey();
                Object val = entry.getValue();
                if (key.equals("errorCode") || key.equals("param")) continue;
                // The options array is normalized, de-duplicated and recorded in settingValueMap,
                // like the fetchSettings options. camera_clock gets a date pattern instead, and
                // camera_reset gets no options.
                if (key.equals("options")) {
                    try {
                        JSONArray array = new JSONArray(val.toString());
                        settings = new Object[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            settings[i] = array.getString(i);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }
                if (!(val instanceof Boolean)) {
                    val = val.toString();
                }
                map.put(key, val);
            }

            if (settings != null) {
                if (name.equals("camera_clock")) {
                    param = "yyyy-MM-dd HH:mm:ss";
                } else if (!name.equals("camera_reset")) {
                    // For status, a permission that lists several values separated by ; supplies
                    // the options instead, and the permission becomes readonly.
                    if (name.equals("status")) {
                        String permission = (String) map.get("permission");
                        if (permission != null && permission.contains(";")) {
                            settings = permission.split(";");
                            map.put("permission", "readonly");
                        }
                    }
                    ArrayList<String> settingList = new ArrayList<String>();
                    for (Object options : settings) {
                        String option = (String) options;
                        if (option.length() != 0) {
                            String newVal = normalizeValue(name, option);
                            if (!settingList.contains(newVal)) {
                                settingList.add(newVal);
                                param += newVal + ";";
                                settingValueMap.put(name + "," + newVal, option);
                            }
                        }
                    }
                }
            } else {
                // Without options, the current value is read and used as param; a failed read
                // leaves param out.
                HashMap<String, Object> value = queryParam(name, timeout);
                param = value.get("errorCode").equals(0) ? (String) value.get("param") : null;
            }
            if (param != null) {
                map.put("param", param);
            }
        }
        map.put("type", name);
        // Default input limits are added when the camera gave none. Lengths are written as
        // min-max, with | separating the ssid and password parts for wifi and wifi_station.
        if (name.equals("wifi")) {
            if (!map.containsKey("limit_length")) {
                map.put("limit_length", "1-32|8-32");
            }
            if (!map.containsKey("limit_character")) {
                map.put("limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
        } else if (name.equals("wifi_station")) {
            if (!map.containsKey("limit_length")) {
                map.put("limit_length", "1-32|8-32");
            }
            if (!map.containsKey("limit_character")) {
                map.put("limit_character", "| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
            }
            if (!map.containsKey("allow_empty_password")) {
                map.put("allow_empty_password", true);
            }
        } else if (name.equals("wifi_ssid")) {
            if (!map.containsKey("limit_length")) {
                map.put("limit_length", "1-32");
            }
            if (!map.containsKey("limit_character")) {
                map.put("limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
            }
        } else if (name.equals("wifi_password")) {
            if (!map.containsKey("limit_length")) {
                map.put("limit_length", "8-32");
            }
            if (!map.containsKey("limit_character")) {
                map.put("limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
        } else if (name.equals("driverid")) {
            if (!map.containsKey("limit_length")) {
                map.put("limit_length", zenlaVikSdk ? "9-9" : "0-9");
            }
            if (!map.containsKey("limit_character")) {
                map.put("limit_character", zenlaVikSdk ? "0123456789qwertzuiopasdfghjklyxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM" : " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
            }
        }
        return map;
    }

    /**
     * Sends msg_id 14 with a literal type and value, not translated through the setting tables;
     * setSetting uses it for zoom_current with type fast.
     */
    protected HashMap<String, Object> sendSettingRaw(String key, String value, int timeout) {
        String json = buildJson(
                "msg_id", 14,
                "type", key,
                "param", value);
        return sendCommand(json, 14, false, timeout);
    }

    /**
     * Socket loss. It sets sessionWait so new and in-flight requests wait, then on a background
     * thread retries up to three times, 500 ms apart, to reconnect on port 7878 and start a
     * session with msg_id 257. Success stores the new token, releases the waiters and cancels the
     * listener's work. The thread stops early if the latch is already done. After three failures
     * the session is torn down and the listener paused.
     */
    @Override
    public void onClosed() {
        final WaitLatch wait = sessionWait = new WaitLatch();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int retry = 3;
                while (retry != 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Requests still queued from the lost socket are cancelled on every try.
                    requestQueue.cancelAll();
                    if (wait.isDone()) {
                        sessionWait = null;
                        return;
                    }
                    if (bleConnection.connect(cameraIp, 7878, 1000)) {
                        if (!wait.isDone()) {
                            // bypassWait is true because this request must not wait on the latch
                            // it is about to release.
                            HashMap<String, Object> result = sendJsonCommand(buildJson("token", 0, "msg_id", 257), 257, false, 10000, true);
                            if (result.get("errorCode").equals(0)) {
                                session.sessionToken = sessionId = (Integer) result.get("param");
                                sessionWait = null;
                                wait.resume();
                                if (listener != null) {
                                    listener.cancel();
                                }
                                return;
                            }
                        } else {
                            // The socket reconnected but the latch was already done, so the new
                            // connection is closed again through fetchResult.
                            sessionWait = null;
                            fetchResult(10000);
                            return;
                        }
                    } else if (wait.isDone()) {
                        sessionWait = null;
                        return;
                    }
                    retry--;
                }
                sessionWait = null;
                wait.wakeUp();
                sessionId = -1;
                fetchResult(0);
                if (listener != null) {
                    FileTransferHandler temp = listener;
                    listener = null;
                    temp.pause();
                }
            }
        }).start();
    }

    /**
     * Sends msg_id 514 after the same status 34 notice as fetchStatus. A returned path loses C:
     * and gets forward slashes, and a missing param still counts as success.
     */
    @Override
    protected HashMap<String, Object> fetchInfo(int timeout) {
        if (!this.zenlaVikSdk) {
            notifyListener(34, null);
        }

        HashMap<String, Object> result = sendCommand(buildJson("msg_id", 514), 514, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                return this.errorResult(0, "param", param.toString().replace("C:", "").replace("\\", "/").toString());
            } else {
                result = this.errorResult(0);
            }
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> queryInfo(String path, int timeout) {
        if (path == null) {
            return errorResult(-5);
        }
        String json = buildJson("msg_id", 1281, "param", path);
        return sendCommand(json, 1281, false, timeout);
    }

    /**
     * Sends msg_id 261 with a type and a value; initSession uses it to tell the camera this
     * phone's address on the socket transport.
     */
    protected HashMap<String, Object> setClientInfo(String key, String value, int timeout) {
        if (key == null || value == null) {
            return errorResult(-5);
        }
        String json = buildJson(
                "msg_id", 261,
                "type", key,
                "param", value);
        return sendCommand(json, 261, false, timeout);
    }

    /**
     * Sends msg_id 515; unlike fetchInfo, a missing param gives -6.
     */
    @Override
    protected HashMap<String, Object> fetchData(int timeout) {
        String json = buildJson("msg_id", 515);
        HashMap<String, Object> result = sendCommand(json, 515, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                return this.errorResult(0, "param", param.toString());
            } else {
                result = this.errorResult(-6);
            }
        }
        return result;
    }

    /**
     * Accepts any non-null name without contacting the camera.
     */
    @Override
    protected HashMap<String, Object> queryData(String name, int timeout) {
        if (name == null) {
            return this.errorResult(-5);
        }
        return this.errorResult(0);
    }

    /**
     * Sends msg_id 1025 with a path and a type, thumb or idr in sendFile; the reply's size and
     * md5sum are read by the thumbnail download.
     */
    protected HashMap<String, Object> sendCommandRaw(String path, String resize, int timeout) {
        if (path == null) {
            return this.errorResult(-5);
        }
        String json = buildJson(
                "msg_id", 1025,
                "param", path,
                "type", resize);
        return sendCommand(json, 1025, false, timeout);
    }

    /**
     * Sends msg_id 769, with the returned path cleaned up like fetchInfo's.
     */
    @Override
    protected HashMap<String, Object> fetchConfig(int timeout) {
        String json = buildJson("msg_id", 769);

        HashMap<String, Object> result = sendCommand(json, 769, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                return this.errorResult(0, "param", param.toString().replace("C:", "").replace("\\", "/").toString());
            } else {
                result = this.errorResult(0);
            }
        }
        return result;
    }

    /**
     * Applies cancelTasks to thumbnail tasks of the current transport's task kind for the given
     * key.
     */
    @Override
    protected void setConfig(String param, int timeout) {
        TransferTask.TaskType taskType = bleMode ? TransferTask.TaskType.SOCKET_DOWNLOAD : TransferTask.TaskType.CUSTOM_DOWNLOAD;
        downloadQueue.cancelTasks(taskType, DownloadTask.MediaType.MEDIA_TYPE_THUMB, param, true, false);
    }

    /**
     * Sends msg_id 770, with the returned path cleaned up like fetchInfo's.
     */
    @Override
    protected HashMap<String, Object> fetchState(int timeout) {
        String json = buildJson("msg_id", 770);

        HashMap<String, Object> result = sendCommand(json, 770, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                return this.errorResult(0, "param", param.toString().replace("C:", "").replace("\\", "/").toString());
            } else {
                result = this.errorResult(0);
            }
        }
        return result;
    }

    /**
     * Sends msg_id 1283 with a folder path; queryValue sends it when the camera's reported folder
     * differs from the requested one.
     */
    protected HashMap<String, Object> getFileInfo(String path, int timeout) {
        if (path == null) {
            return this.errorResult(-5);
        }
        String json = this.buildJson(
                "msg_id", 1283,
                "param", path);
        return this.sendCommand(json, 1283, false, timeout);
    }

    /**
     * Acknowledges a reset request reported by handleNotification by echoing its msg_id with rval
     * 0 under a null key. Only one is handled per call, the socket flag first. With nothing
     * pending, errorCode 0 is returned without a request.
     */
    @Override
    protected HashMap<String, Object> fetchNetwork(int timeout) {
        HashMap<String, Object> result = errorResult(0);
        if (this.pendingSocketReset) {
            result = sendCommand(buildJson("msg_id", 9999, "rval", 0), null, false, timeout);
            this.pendingSocketReset = false;
        } else if (this.pendingReset) {
            result = sendCommand(buildJson("msg_id", 1793, "rval", 0), null, false, timeout);
            this.pendingReset = false;
        }
        return result;
    }

    /**
     * Sends msg_id 1026. The download controllers copy its fields into task extras, and attr r
     * marks the file read-only.
     */
    protected HashMap<String, Object> getFileAttr(String path, int timeout) {
        if (path == null) {
            return errorResult(-5);
        }
        String json = buildJson(
                "msg_id", 1026,
                "param", path);
        return sendCommand(json, 1026, false, timeout);
    }

    /**
     * No request is made; success is returned directly, as in the next two methods.
     */
    @Override
    protected HashMap<String, Object> fetchDevice(int timeout) {
        return errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchChannel(int timeout) {
        return errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchMode(int timeout) {
        return errorResult(0);
    }

    /**
     * Releases a notifyListener call that is waiting after status 34 or 59 when called with that
     * same number. The parameter carries the status, not a time.
     */
    @Override
    protected void reset(int timeout) {
        if (timeout == 34 || timeout == 59) {
            WaitLatch wait = this.stopWait;
            if (wait != null) {
                wait.resume();
            }
        }
    }

    /**
     * Sends msg_id 11; initSession uses the reply's fields as the session parameters.
     */
    protected HashMap<String, Object> getAnnounce(int timeout) {
        String json = this.buildJson("msg_id", 11);
        return this.sendCommand(json, 11, false, timeout);
    }

    /**
     * Sends msg_id 259 with none_force, with addToken true so rval can be inspected. rval -14
     * sends a plain 259 and then repeats none_force, with that reply returned as the queue gives
     * it. rval -21 gives -30, and anything else goes through convertResult.
     */
    protected HashMap<String, Object> setRecordStopForce(int timeout) {
        String json = this.buildJson(
                "msg_id", 259,
                "param", "none_force");
        HashMap<String, Object> result = this.sendCommand(json, 259, true, timeout);
        if (result.get("errorCode").equals(0)) {
            Object rval = result.get("rval");
            if (rval != null && rval.equals(-14)) {
                this.sendCommand(this.buildJson("msg_id", 259), 259, false, timeout);
                result = this.sendCommand(this.buildJson("msg_id", 259, "param", "none_force"), 259, false, timeout);
            } else if (rval != null && rval.equals(-21)) {
                return errorResult(-30);
            } else {
                result = convertResult(result);
            }
        }
        return result;
    }

    /**
     * Sends msg_id 260. Success reports status 34 to the listener, and a -13 error is reported as
     * -30.
     */
    protected HashMap<String, Object> stopRecord(int timeout) {
        String json = buildJson("msg_id", 260);
        HashMap<String, Object> result = sendCommand(json, 260, false, timeout);
        Object errorCode = result.get("errorCode");
        if (errorCode.equals(0)) {
            notifyListener(34, null);
        } else if (errorCode.equals(-13)) {
            result.put("errorCode", -30);
        }
        return result;
    }

    /**
     * Sends msg_id 4 with drive C:; setSetting runs it for the format action.
     */
    protected HashMap<String, Object> formatCard(int timeout) {
        String json = buildJson(
                "msg_id", 4,
                "param", "C:");
        return sendCommand(json, 4, false, timeout);
    }

    /**
     * Sends msg_id 15 with type max and returns param as text; a missing param gives -6.
     * getZoomCurrent does the same with type current.
     */
    protected HashMap<String, Object> getZoomMax(int timeout) {
        String json = buildJson(
                "msg_id", 15,
                "type", "max");
        HashMap<String, Object> result = sendCommand(json, 15, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                return errorResult(0, "param", param.toString());
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    protected HashMap<String, Object> getZoomCurrent(int timeout) {
        String json = buildJson(
                "msg_id", 15,
                "type", "current");
        HashMap<String, Object> result = sendCommand(json, 15, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                return errorResult(0, "param", param.toString());
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    /**
     * Sends msg_id 5 with type free. The reply is multiplied by 1024, so 2048 becomes 2097152, and
     * a non-numeric reply gives -6.
     */
    protected HashMap<String, Object> getCameraFree(int timeout) {
        String json = buildJson(
                "msg_id", 5,
                "type", "free");
        HashMap<String, Object> result = sendCommand(json, 5, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                try {
                    return errorResult(0, "param", String.valueOf(Long.parseLong(param.toString()) * 1024L));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return errorResult(-6);
                }
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    /**
     * Sends msg_id 13 and returns param as text; a missing param gives -6.
     */
    protected HashMap<String, Object> getBatteryLevel(int timeout) {
        String json = buildJson("msg_id", 13);
        HashMap<String, Object> result = sendCommand(json, 13, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                return errorResult(0, "param", param.toString());
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    /**
     * Sends msg_id 1284 and returns the reply's pwd field as param, which queryValue compares with
     * the requested folder.
     */
    protected HashMap<String, Object> getFileListRaw(int timeout) {
        String json = buildJson("msg_id", 1284);
        HashMap<String, Object> result = sendCommand(json, 1284, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("pwd");
            if (param != null) {
                return errorResult(0, "param", param.toString());
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    /**
     * Sends msg_id 1539; its param is the KEY=value line text parsed by getSettingValue and
     * setSetting.
     */
    protected HashMap<String, Object> getWifiInfo(int timeout) {
        String json = buildJson("msg_id", 1539);
        return sendCommand(json, 1539, false, timeout);
    }

    /**
     * Sends msg_id 1542. Outside bleMode it also refreshes cameraIp from the IP field, keeping the
     * address only when it contains a dot, and clears it when there is no IP and the status
     * normalizes to off.
     */
    protected HashMap<String, Object> getWifiStatus(int timeout) {
        String json = buildJson("msg_id", 1542);
        HashMap<String, Object> result = sendCommand(json, 1542, false, timeout);
        if (!bleMode && result.get("errorCode").equals(0)) {
            try {
                JSONObject info = new JSONObject(result.get("param").toString());
                Object stValue = info.optString("status", null);
                Object wmValue = info.optString("IP", null);
                if (wmValue != null) {
                    wmValue = normalizeValue("wifi_ip", (String) wmValue);
                    this.cameraIp = wmValue.toString().contains(".") ? wmValue.toString() : null;
                } else if (stValue != null && normalizeValue("wifi_enable", (String) stValue).equals("off")) {
                    this.cameraIp = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends msg_id 1541; setSetting gives it a 20000 ms default when turning wifi on.
     */
    protected HashMap<String, Object> enableWifi(int timeout) {
        String json = buildJson("msg_id", 1541);
        return sendCommand(json, 1541, false, timeout);
    }
}

/*
 * Drives a Wi-Fi camera through the DeviceClient SDK behind the Transport API: settings,
 * recording, photos, file lists, deletion and downloads. connect opens the control link, installs
 * the notification listener, loads settings and starts the live stream; fetchResult tears all of
 * it down again. Each device command runs as a PendingRequest on commandQueue. Its body sends the
 * command, parks a WaitLatch in pendingRequests under the topic of the expected reply, and blocks
 * until the listener pauses the latch with the reply or resumes it with an error. toInternalName,
 * getTopic, decodeValue and valueCodes translate device topics and codes into internal keys and
 * labels.
 */
package app.camera.jieli;

import android.content.Context;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Constants;

import app.transfer.FileTransferHandler;
import app.transfer.TransferStatus;
import app.device.net.HttpRequest;
import app.device.net.Logger;
import app.device.net.WaitLatch;
import app.wifi.NetworkManager;
import app.wifi.Transport;
import transfer.queue.CommandQueue;
import transfer.queue.DownloadTask;
import transfer.queue.HttpResponse2;
import transfer.queue.TransferQueue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TransferQueue.QueueListener so that download progress from transferManager comes back
 * through onTaskFinished and is passed on to transferHandler.
 */
public class CameraDevice extends Transport implements TransferQueue.QueueListener {
    private static final String logTag = "b";
    private DeviceClient deviceClient;
    /**
     * Set by fetchResult and cleared by connect. runRequest, the keep-alive loop and the RTP
     * server loop all test it, so work stops once the session is torn down.
     */
    private boolean stopped = false;
    /**
     * Identity of the current RTP server thread. The server loop exits once this field no longer
     * equals its own thread, so nulling or replacing the field stops that loop.
     */
    private Thread rtpThread;
    private ServerSocket serverSocket;
    /**
     * Identity of the current keep-alive thread. Its loop runs only while it is still named here,
     * so replacing or nulling the field ends the old loop.
     */
    private Thread keepAliveThread;
    private String deviceIp;
    /**
     * Receives media events and transfer progress. It is set by setListener and paused when the
     * session drops; after a Wi-Fi or reset PUT it is also detached.
     */
    private FileTransferHandler transferHandler;
    /**
     * Maps an internal key to its device topic, for example card_status to SD_STATUS. loadSettings
     * fills it, and getTopic reads it, falling back to the key itself.
     */
    private HashMap<String, String> topicAliases;
    /**
     * Reverse of decodeValue, keyed as type,label: language,EN maps to 5. queryStatus fills it,
     * and buildSettingCmd uses it so that the device receives codes rather than labels.
     */
    private HashMap<String, String> valueCodes;
    /**
     * Maps an internal key to readonly, settable or setonly, as queryStatus reports during
     * loadSettings. putSetting refuses readonly keys, and queryParam answers setonly keys without
     * asking the device.
     */
    private HashMap<String, String> permissions;
    /**
     * Snapshot of notifiedSettings taken when the device grants access, plus synthetic FORMAT,
     * RESET and mode entries. buildSettingCmd starts each PUT from the stored fields of its topic.
     */
    private HashMap<String, androidx.collection.ArrayMap<String, String>> settingsMap;
    /**
     * Latest parameter map received for each device topic; every notification that carries params
     * overwrites the entry for its topic.
     */
    private HashMap<String, androidx.collection.ArrayMap<String, String>> notifiedSettings;
    /**
     * Kept locally and never read from the device. putSetting changes it, and fetchParams,
     * fetchStatus and fetchConfig check it before acting.
     */
    private String mode = "video";
    private RealtimeStream realtimeStream;
    /**
     * False while connect is still setting up, so notifyMediaListener drops any event until
     * getDeviceInfo has run.
     */
    private boolean ready;
    private CommandQueue commandQueue;
    private TransferQueue transferManager;
    private OnConnectStateListener connectListener;
    private OnNotifyListener notifyListener;
    /**
     * Maps a device topic to the latch of the request waiting for that topic's notification. There
     * is one entry per topic, so a second request on the same topic replaces the first one's
     * entry.
     */
    private HashMap<String, WaitLatch> pendingRequests = new HashMap<>();
    /**
     * Non-null only while loadSettings waits for access. During that time the listener completes
     * no requests; the only thing it does with a reply is pause this latch when PHOTO_QUALITY
     * arrives.
     */
    private WaitLatch accessWaiter;
    /**
     * Latch that notifyMediaListener blocks on for events 34 and 59; reset and fetchResult release
     * it.
     */
    private WaitLatch streamWaiter;

    /**
     * Only builds the client, the queues and empty caches; nothing talks to the device until
     * connect is called.
     */
    protected CameraDevice(Context context) {
        this.deviceClient = new DeviceClient(context);
        this.commandQueue = new CommandQueue();
        this.transferManager = new TransferQueue(context, this);
        this.topicAliases = new HashMap<>();
        this.valueCodes = new HashMap<>();
        this.permissions = new HashMap<>();
        this.settingsMap = new HashMap<>();
        this.notifiedSettings = new HashMap<>();
    }

    /**
     * Turns one notification's parameter map into the single string the Transport API reports for
     * a topic. Storage topics are scaled by 1024 * 1024, so a value of 2048 gives 2147483648.
     * Wi-Fi topics become ssid|password, and video_resolution becomes WxH Nfps. Any JSON error in
     * these special cases drops to the generic path, which also runs its result through
     * decodeValue.
     */
    private String formatParam(String topic, JSONObject param) {
        if (topic.equals("camera_total") || topic.equals("camera_free")) {
            try {
                // camera_total reads the total field and camera_free reads the left field. A
                // non-numeric value raises NumberFormatException and falls through to the generic
                // path.
                return decodeValue(topic, String.valueOf(Long.parseLong(param.getString(topic.equals("camera_total") ? "total" : "left")) * 1024 * 1024));
            } catch (NumberFormatException | JSONException ignored) {
            }
        } else if (topic.equals("wifi") || topic.equals("wifi_station")) {
            try {
                String ssid = param.getString("ssid");
                String password = "";
                // The map {ssid: cam, pwd: 12345678} gives cam|12345678, and a pwd of (null) gives
                // cam|. If the pwd key is missing and the ssid is anything but pwd:, param.get
                // throws, which sends the map to the generic path.
                if (!ssid.equals("pwd:") || param.has("pwd")) {
                    if (!param.get("pwd").equals("(null)")) {
                        password = param.getString("pwd");
                    }
                } else {
                    // An ssid of exactly pwd: with no pwd field is reported as an empty ssid,
                    // giving the result |.
                    ssid = "";
                }
                return ssid + "|" + password;
            } catch (JSONException ignored) {
            }
        } else if (topic.equals("video_resolution")) {
            try {
                return param.getString("w") + "x" + param.getString("h") + " " + param.getString("fps") + "fps";
            } catch (JSONException ignored) {
            }
        }
        String str;
        try {
            // A one-field map yields its bare value, so a single field holding 1 for video_audio
            // becomes 1 and then on. Maps with several fields yield their JSON text, which also
            // passes through decodeValue.
            str = (param.length() == 1) ? param.getString(param.keys().next()) : param.toString();
        } catch (JSONException ignored) {
            str = param.toString();
        }
        return decodeValue(topic, str);
    }

    /**
     * Opens the control connection to deviceIp on port 3333 and waits up to 1000 ms for a state
     * change. State 0 pauses the latch and counts as success, state 2 is ignored, and any other
     * state resumes the latch, which yields -2. The listener stays registered for the whole
     * session. A later failing state after the latch has settled therefore starts a thread that
     * runs fetchResult and pauses the transfer handler.
     */
    private HashMap<String, Object> connectDevice() {
        WaitLatch waiter = new WaitLatch();
        this.connectListener = new OnConnectStateListener() {
            @Override
            public void onStateChanged(Integer state) {
                Logger.verbose(logTag, "onStateChanged: " + Constants.getConnectDescription(state));
                switch (state) {
                    case 0:
                        waiter.pause();
                        break;
                    case 2:
                        break;
                    default:
                        // a drop after the connection was settled tears the session down
                        if (waiter.isDone()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    fetchResult(10000);
                                    if (transferHandler != null) {
                                        transferHandler.pause();
                                    }
                                }
                            }).start();
                        }
                        waiter.resume();
                }
            }
        };
        this.deviceClient.registerConnectStateListener(this.connectListener);
        this.deviceClient.create(this.deviceIp, 3333);
        // A timeout leaves the latch unpaused, so it is reported the same way as a failing state:
        // -2.
        waiter.awaitTimeout(1000L);
        if (waiter.isPaused())
            return errorResult(0);
        return errorResult(-2);
    }

    /**
     * Submits a request to commandQueue with the caller's timeout, where -1 means 10000 ms, and
     * returns the response map. stopped is checked both before and after, so a request that
     * straddles fetchResult reports -26 instead of the cancelled queue's result.
     */
    private HashMap<String, Object> runRequest(PendingRequest pendingRequest, int timeout) {
        if (this.stopped)
            return errorResult(-26);
        HttpResponse2 response = this.commandQueue.submitWithTag(pendingRequest, (timeout == -1) ? 10000 : timeout, null);
        if (this.stopped)
            return errorResult(-26);
        return response.toMap();
    }

    /**
     * Asks the device for access and snapshots its settings. With getParam true it builds the full
     * setting list for getDeviceInfo, filling topicAliases, permissions and valueCodes through
     * queryStatus along the way. With getParam false it returns a flat topic, value, topic, value
     * array of current values. That array covers only topics already in topicAliases, so it
     * depends on an earlier getParam true run.
     */
    private HashMap<String, Object> loadSettings(boolean getParam, int timeout) {
        final WaitLatch waiter = new WaitLatch();
        HashMap<String, Object> result = this.runRequest(new PendingRequest("tryToAccessDevice: 10015") {
            @Override
            public void setNetworkError() {
                accessWaiter = waiter;
                // Only a failed send is handled here; success comes from the listener pausing
                // accessWaiter on PHOTO_QUALITY. Notifications that arrive while waiting are still
                // stored in notifiedSettings before the listener returns early.
                deviceClient.tryToAccessDevice("10015", new SendResponse() {
                    @Override
                    public void onResponse(Integer response) {
                        Logger.verbose(logTag, "tryToAccessDevice: " + response);
                        if (response.intValue() != 1) {
                            waiter.setValue(-3);
                            waiter.resume();
                        }
                    }
                });
                waiter.awaitDone();
                // Cleared right after the wait, so later notifications reach pendingRequests and
                // produce media events again.
                accessWaiter = null;
                if (!waiter.isPaused()) {
                    // If the latch was resumed with no value, as when runRequest released it,
                    // finish is not called.
                    if (waiter.getValue() != null)
                        finish("", ((Integer) waiter.getValue()).intValue());
                    return;
                }

                // Copied after access is granted, so it holds every notification received so far.
                // FORMAT, RESET and mode have no notification of their own, so they are added here
                // to get a list entry and a stored field set for buildSettingCmd.
                CameraDevice.this.settingsMap = new HashMap<>(CameraDevice.this.notifiedSettings);

                androidx.collection.ArrayMap<String, String> formatParams = new androidx.collection.ArrayMap<>();
                formatParams.put("format", "");
                CameraDevice.this.settingsMap.put("FORMAT", formatParams);

                androidx.collection.ArrayMap<String, String> resetParams = new androidx.collection.ArrayMap<>();
                resetParams.put("reset", "");
                CameraDevice.this.settingsMap.put("RESET", resetParams);

                androidx.collection.ArrayMap<String, String> modeParams = new androidx.collection.ArrayMap<>();
                // The mode entry carries the local mode label, not a device code.
                modeParams.put("mode", mode);
                CameraDevice.this.settingsMap.put("mode", modeParams);
                finish("", 0);
            }
        }, timeout);
        // Releases the latch if it is still open when runRequest returns, so a body still blocked
        // in awaitDone can finish.
        if (!waiter.isDone())
            waiter.resume();

        if (result.get("errorCode").equals(0)) {
            if (getParam) {
                ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                for (HashMap.Entry<String, androidx.collection.ArrayMap<String, String>> entry : CameraDevice.this.settingsMap.entrySet()) {
                    String type = entry.getKey();
                    androidx.collection.ArrayMap<String, String> notification = entry.getValue();
                    String topic;
                    // The listener stores TF_CAP under both TF_CAP and camera_free. The
                    // camera_free copy is aliased back to TF_CAP, while the TF_CAP copy maps to
                    // camera_total, so one notification lists both storage values.
                    if (type.equals("camera_free")) {
                        type = "TF_CAP";
                        topic = "camera_free";
                    } else {
                        topic = CameraDevice.this.toInternalName(type);
                    }

                    // wifi_station is left out of both the list and topicAliases.
                    if (topic.equals("wifi_station"))
                        continue;

                    HashMap<String, Object> info;
                    String param = CameraDevice.this.formatParam(topic, new JSONObject(notification));

                    // Records the internal-to-device mapping, such as battery_level to BAT_STATUS,
                    // before queryStatus runs. queryStatus falls back to this map, and returns -2
                    // for keys that are not in it.
                    CameraDevice.this.topicAliases.put(topic, type);

                    info = CameraDevice.this.queryStatus(topic, timeout);
                    // The first entry whose status query fails aborts the whole list with that
                    // entry's error.
                    if (!info.get("errorCode").equals(0))
                        return info;
                    String permission = (String) info.get("permission");
                    CameraDevice.this.permissions.put(topic, permission);

                    HashMap<String, Object> d = new LinkedHashMap<>();
                    d.put("type", topic);
                    d.put("param", param);
                    d.put("options", info.get("param"));
                    d.put("permission", permission);

                    // limit_length, limit_character and allow_empty_password are produced only for
                    // the Wi-Fi keys, so each is copied only when present.
                    Object limitLength = info.get("limit_length");
                    if (limitLength != null)
                        d.put("limit_length", limitLength);
                    Object limitCharacter = info.get("limit_character");
                    if (limitCharacter != null)
                        d.put("limit_character", limitCharacter);
                    Object allowEmptyPassword = info.get("allow_empty_password");
                    if (allowEmptyPassword != null)
                        d.put("allow_empty_password", allowEmptyPassword);

                    list.add(d);
                }
                // The list order follows HashMap iteration, not the order in which the device sent
                // its notifications.
                return errorResult(0, "param", list);
            } else {
                ArrayList<Object> list = new ArrayList<>();

                for (HashMap.Entry<String, androidx.collection.ArrayMap<String, String>> entry : settingsMap.entrySet()) {
                    String type = entry.getKey();
                    androidx.collection.ArrayMap<String, String> notification = entry.getValue();
                    String topic;
                    if (type.equals("camera_free")) {
                        topic = "camera_free";
                    } else {
                        topic = CameraDevice.this.toInternalName(type);
                    }

                    // Topics that no getParam true run has aliased are skipped, which also drops
                    // wifi_station.
                    if (!CameraDevice.this.topicAliases.containsKey(topic))
                        continue;

                    String param = CameraDevice.this.formatParam(topic, new JSONObject(notification));
                    list.add(topic);
                    list.add(param);
                }
                // The pairs are passed flat as varargs, for example battery_level, 100,
                // card_status, inserted.
                return errorResult(0, list.toArray(new Object[0]));
            }
        }
        return result;
    }

    private void startRtpServer(int rate, int fps) {
        this.rtpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerSocket socket;
                Thread th = Thread.currentThread();
                binding:
                do {
                    socket = null;

                    // Binding is retried until it succeeds or the server is stopped.
                    // setReuseAddress lets a rebind succeed while an earlier connection on 6789 is
                    // still in TIME_WAIT.
                    while (!stopped && th.equals(rtpThread)) {
                        try {
                            socket = new ServerSocket();
                            socket.setReuseAddress(true);
                            socket.bind(new InetSocketAddress(6789));
                            // The labelled break leaves both loops holding the bound socket. The
                            // plain break below leaves them once the retry loop ends because the
                            // server was stopped or replaced.
                            break binding;
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }
                    break;
                } while (true);

                if (socket != null) {
                    serverSocket = socket;
                    String content = "c=IN IP4 127.0.0.1\nm=audio 1234 RTP/AVP 97\na=rtpmap:97 L16/" + rate + "/1\na=ptime:20\nm=video 6666 RTP/AVP 96\na=rtpmap:96 H264/90000\na=framerate:" + fps;

                    while (!stopped && th.equals(rtpThread)) {
                        try {
                            // Each accept serves one client and then closes it. stopRtpServer
                            // closes the server socket, which makes a blocked accept throw, so the
                            // loop can test its condition again.
                            Socket peer = socket.accept();
                            peer.getOutputStream().write(content.getBytes());
                            peer.getOutputStream().flush();
                            peer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                stopRtpServer();
            }
        });
        this.rtpThread.start();
    }

    /**
     * Forwards an event to the handler, using an empty map when none is given. Events 34 and 59
     * block the caller for up to 10000 ms, until reset with the same event pauses streamWaiter or
     * fetchResult resumes it; other events return at once. Nothing is sent before connect has
     * finished or while no handler is set.
     */
    private void notifyMediaListener(int event, HashMap<String, Object> map) {
        if (!this.ready)
            return;
        FileTransferHandler handler = this.transferHandler;
        if (handler == null)
            return;
        // these events block until reset() releases the latch or the wait times out
        if (event == 34 || event == 59) {
            WaitLatch waiter = this.streamWaiter = new WaitLatch();
            this.transferHandler.onStatusChanged(event, (map == null) ? new LinkedHashMap<String, Object>() : map);
            waiter.awaitTimeout(10000L);
            this.streamWaiter = null;
        } else {
            handler.onStatusChanged(event, (map == null) ? new LinkedHashMap<String, Object>() : map);
        }
    }

    /**
     * Builds the PUT command for an internal key, or returns null when the value cannot be
     * encoded. Special keys get their own param object. Otherwise a JSON object value is used as
     * given, and a plain value replaces the single field of the topic's stored settings. Stored
     * fields that param does not set are kept, so each PUT carries the topic's full field set.
     */
    private SettingCmd buildSettingCmd(String type, String value) {
        String topic = getTopic(type);
        if (topic == null)
            return null;

        SettingCmd cmd = new SettingCmd();
        cmd.setTopic(topic);
        cmd.setOperation("PUT");

        JSONObject param = null;
        if (type.equals("camera_clock")) {
            if (value == null)
                return null;
            try {
                // Converts yyyy-MM-dd HH:mm:ss into the compact yyyyMMddHHmmss form; any other
                // layout returns null.
                long timeStamp = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).parse(value).getTime();
                value = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)).format(timeStamp);
            } catch (ParseException e) {
                return null;
            }
        } else if (type.equals("wifi") || type.equals("wifi_station")) {
            String[] array = null;
            // The appended "| " keeps an empty password. home|secret splits into home, secret and
            // " ", and home| splits into home, an empty string and " ", both of length 3. A value
            // with no | or with | inside the password fails the length check.
            if (value != null)
                array = (value + "| ").split("\\|");
            if (array == null || array.length != 3)
                return null;
            try {
                param = new JSONObject();
                param.put("status", "1");
                param.put("ssid", array[0]);
                param.put("pwd", array[1]);
            } catch (JSONException e) {
                return null;
            }
        } else if (type.equals("video_resolution")) {
            String[] temp = null;
            // Only the text before the first space is used: 1280x720 30fps gives w 1280 and h 720,
            // and the fps part is dropped.
            if (value != null)
                temp = value.split(" ")[0].split("x");
            if (temp == null || temp.length != 2)
                return null;
            try {
                param = new JSONObject();
                param.put("w", temp[0]);
                param.put("h", temp[1]);
            } catch (JSONException e) {
                return null;
            }
        } else if (type.equals("format") || type.equals("camera_reset") || type.equals("mode")) {
            // These commands carry no fields of their own, so an empty object is used.
            param = new JSONObject();
        }

        // Any other key accepts a JSON object text as its field set. A plain label such as on
        // fails to parse and keeps param null.
        if (param == null && value != null) {
            try {
                param = new JSONObject(value);
            } catch (JSONException ignored) {
            }
        }

        String topicName = getTopic(type);
        // Looked up by device topic. The stored map is copied, so building a command leaves the
        // snapshot in settingsMap as it was.
        androidx.collection.ArrayMap<String, String> old = CameraDevice.this.settingsMap.get(topicName);
        androidx.collection.ArrayMap<String, String> notification = (old != null) ? new androidx.collection.ArrayMap<>(old) : new androidx.collection.ArrayMap<String, String>();
        if (param != null) {
            // for params with multiple fields
            Iterator<String> paramIterator = param.keys();
            while (paramIterator.hasNext()) {
                String name = paramIterator.next();
                notification.put(name, param.optString(name));
            }
            // An empty result, as for format or camera_reset when nothing is stored for them,
            // sends the command without params.
            if (notification.size() <= 0)
                return cmd;
        } else if (notification.size() != 1 || value == null) {
            // only works for params with one field
            return null;
        } else {
            // A label is turned back into its code when queryStatus recorded one, so video_audio
            // with on sends 1 under the stored field's key. An unknown label is sent as given.
            String code = this.valueCodes.get(type + "," + value);
            notification.setValueAt(0, (code != null) ? code : value);
        }
        cmd.setParams(notification);
        return cmd;
    }

    /**
     * Drops every per-session translation table and setting snapshot. getDeviceInfo calls it at
     * setup and fetchResult at teardown.
     */
    private void clearCaches() {
        this.topicAliases.clear();
        this.valueCodes.clear();
        this.permissions.clear();
        this.settingsMap.clear();
        this.notifiedSettings.clear();
    }

    /**
     * Maps an internal key to its device topic through topicAliases. Unknown keys pass through
     * unchanged, so only a null input yields null.
     */
    private String getTopic(String topic) {
        if (topic == null)
            return null;
        String v = CameraDevice.this.topicAliases.get(topic);
        return (v != null) ? v : topic;
    }

    /**
     * Installs the single notification handler that every request depends on. It stores
     * parameters, starts keep-alive and the RTP server, completes the pending request for a topic,
     * and turns unsolicited status changes into media events.
     */
    private void listenNotify() {
        this.notifyListener = new OnNotifyListener() {
            @Override
            public void onNotify(NotifyInfo info) {
                Logger.verbose(logTag, "onNotify: " + info);
                if (info == null)
                    return;

                String type = info.getTopic();
                androidx.collection.ArrayMap<String, String> params = info.getParams();
                String value = null;

                if (params != null) {
                    // Stored before any other handling, so loadSettings snapshots include every
                    // topic, replies to requests among them.
                    CameraDevice.this.notifiedSettings.put(type, params);
                    if (type.equals("TF_CAP"))
                        CameraDevice.this.notifiedSettings.put("camera_free", params);
                }

                // Each such notification starts a new keep-alive thread. Replacing keepAliveThread
                // makes the previous thread leave its loop.
                if (type.equals("KEEP_ALIVE_INTERVAL")) {
                    try {
                        if (params != null) {
                            value = params.get("timeout");
                            if (value != null)
                                startKeepAlive(Integer.parseInt(value));
                        }
                    } catch (NumberFormatException e) {
                    }
                } else if (type.equals("VIDEO_PARAM") && params != null) {
                    String rate = params.get("rate");
                    String fps = params.get("fps");
                    // The server starts once per session, from the first VIDEO_PARAM notification
                    // that carries both rate and fps.
                    if (rtpThread == null && rate != null && fps != null) {
                        try {
                            CameraDevice.this.startRtpServer(Integer.parseInt(rate), Integer.parseInt(fps));
                        } catch (NumberFormatException ignored) {
                        } catch (NullPointerException ignored) {
                        }
                    }
                }

                WaitLatch waiter;
                // While access is pending, no notification completes a request or produces a media
                // event.
                if ((waiter = CameraDevice.this.accessWaiter) != null) {
                    if (type.equals("PHOTO_QUALITY"))
                        waiter.pause();
                    return;
                }

                // A reply to a waiting request. Error type 0 pauses the latch with the parameter
                // map; any other type resumes it with a mapped code, so type 3 gives -21.
                if ((waiter = CameraDevice.this.pendingRequests.get(type)) != null) {
                    int code = info.getErrorType();
                    if (code == 0) {
                        waiter.setValue(params);
                        waiter.pause();
                    } else {
                        waiter.setValue(CameraDevice.this.mapErrorCode(type, code));
                        waiter.resume();
                    }
                } else {
                    // Unsolicited notifications: recording idle/record, card removed/inserted and
                    // microphone on/off map to events 20/19, 9/53 and 38/39.
                    String name = CameraDevice.this.toInternalName(type);
                    if (params != null)
                        value = CameraDevice.this.formatParam(name, new JSONObject(params));

                    if (name.equals("status")) {
                        if (value != null && value.equals("idle"))
                            CameraDevice.this.notifyMediaListener(20, null);
                        else if (value != null && value.equals("record"))
                            CameraDevice.this.notifyMediaListener(19, null);
                    } else if (name.equals("card_status")) {
                        if (value != null && value.equals("removed"))
                            CameraDevice.this.notifyMediaListener(9, null);
                        else if (value != null && value.equals("inserted"))
                            CameraDevice.this.notifyMediaListener(53, null);
                    } else if (name.equals("video_audio")) {
                        if (value != null && value.equals("on"))
                            CameraDevice.this.notifyMediaListener(38, null);
                        else if (value != null && value.equals("off"))
                            CameraDevice.this.notifyMediaListener(39, null);
                    }
                }
            }
        };
        this.deviceClient.registerNotifyListener(this.notifyListener);
    }

    private void unregisterListeners() {
        this.deviceClient.unregisterConnectStateListener(this.connectListener);
        this.deviceClient.unregisterNotifyListener(this.notifyListener);
    }

    /**
     * Nulling the field first makes the loop condition fail, and the interrupt cuts the current
     * sleep short.
     */
    private void stopKeepAlive() {
        Thread thread = this.keepAliveThread;
        if (thread != null) {
            this.keepAliveThread = null;
            thread.interrupt();
        }
    }

    /**
     * Maps a notification's error type to this class's result codes: 11 gives -11, and 15 or 16
     * give -2. Unlisted types become -1. A FILES_DELETE reply of -100 is checked first and becomes
     * -12.
     */
    private int mapErrorCode(String reason, int code) {
        if (reason.equals("FILES_DELETE") && code == -100)
            return -12;
        switch (code) {
            case 0:
                return 0;
            case 1:
            case 2:
                return -15;
            case 3:
                return -21;
            case 4:
                return -5;
            case 5:
                return -1;
            case 6:
                return -5;
            case 7:
            case 8:
            case 9:
            case 10:
                return -29;
            case 11:
                return -11;
            case 12:
            case 14:
                return -1;
            case 13:
                return -5;
            case 15:
            case 16:
                return -2;
            default:
                return -1;
        }
    }

    /**
     * Clears the fields before acting on them, so the server loop sees it has been replaced;
     * closing the socket wakes a blocked accept. It is called from teardown and also by the server
     * thread itself when it exits.
     */
    private void stopRtpServer() {
        Thread thread = this.rtpThread;
        if (thread != null) {
            this.rtpThread = null;
            thread.interrupt();
        }
        ServerSocket socket = this.serverSocket;
        this.serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Builds the connect result: fixed identity fields, then the setting list from loadSettings,
     * then the live stream. Caches are cleared first, so topicAliases, permissions and valueCodes
     * come from this session only. If a step fails, its result is returned in place of the info.
     */
    private HashMap<String, Object> getDeviceInfo(int timeout) {
        this.clearCaches();
        HashMap<String, Object> info = errorResult(0);
        info.put("platform", "jieli");
        info.put("chip", "jieli");
        info.put("api_ver", "1.0.0");
        info.put("fw_ver", "10015");
        info.put("model", "jieli");
        info.put("brand", "jieli");
        info.put("root_path", "/DCIM/");
        info.put("sdk_ver", "v1.14.4.0111111111111");
        HashMap<String, Object> settings = this.loadSettings(true, timeout);
        if (!settings.get("errorCode").equals(0))
            return settings;
        HashMap<String, Object> result = this.startRealtimeStream(timeout);
        if (!result.get("errorCode").equals(0))
            return result;
        info.put("settinginfos", settings.get("param"));
        return info;
    }

    /**
     * Sends tryToOpenRTStream with the fixed arguments 1, 1, 1280, 720 and 30. On acknowledgement
     * it creates a RealtimeStream(0) that uses device timestamps, with create(2229, deviceIp) and
     * configure(6666, 1234); the last two ports match the RTP server's description. Any open
     * stream is closed and released first, so only one exists at a time.
     */
    private HashMap<String, Object> startRealtimeStream(int timeout) {
        final WaitLatch waiter = new WaitLatch();
        HashMap<String, Object> result = this.runRequest(new PendingRequest("tryToOpenRTStream") {
            @Override
            public void setNetworkError() {
                if (CameraDevice.this.realtimeStream != null) {
                    CameraDevice.this.realtimeStream.close();
                    CameraDevice.this.realtimeStream.release();
                    CameraDevice.this.realtimeStream = null;
                }

                CameraDevice.this.deviceClient.tryToOpenRTStream(1, 1, 1280, 720, 30, new SendResponse() {
                    @Override
                    public void onResponse(Integer response) {
                        Logger.verbose(logTag, "tryToOpenRTStream: " + response);
                        if (response.intValue() == 1) {
                            CameraDevice.this.realtimeStream = new RealtimeStream(0);
                            CameraDevice.this.realtimeStream.useDeviceTimestamp(true);
                            CameraDevice.this.realtimeStream.create(2229, CameraDevice.this.deviceIp);
                            CameraDevice.this.realtimeStream.configure(6666, 1234);
                            waiter.pause();
                        } else {
                            waiter.setValue(-3);
                            waiter.resume();
                        }
                    }
                });
                waiter.awaitDone();
                if (!waiter.isPaused()) {
                    if (waiter.getValue() != null)
                        finish("", ((Integer) waiter.getValue()).intValue());
                    return;
                }
                // Nothing sets a value on the success path, so the response text is null and
                // toString falls back to the base text.
                finish((String) waiter.getValue(), 0);
            }
        }, timeout);
        if (!waiter.isDone())
            waiter.resume();
        return result;
    }

    /**
     * Used when entering playback. It first sends event 34, which blocks for up to 10000 ms until
     * the handler calls reset(34). It then releases the local stream and asks the device to close
     * its stream.
     */
    private HashMap<String, Object> stopRealtimeStream(int timeout) {
        final WaitLatch waiter = new WaitLatch();
        HashMap<String, Object> result = this.runRequest(new PendingRequest("tryToCloseRTStream") {
            @Override
            public void setNetworkError() {
                CameraDevice.this.notifyMediaListener(34, null);
                if (CameraDevice.this.realtimeStream != null) {
                    CameraDevice.this.realtimeStream.close();
                    CameraDevice.this.realtimeStream.release();
                    CameraDevice.this.realtimeStream = null;
                }

                CameraDevice.this.deviceClient.tryToCloseRTStream(1, new SendResponse() {
                    @Override
                    public void onResponse(Integer response) {
                        Logger.verbose(logTag, "tryToCloseRTStream: " + response);
                        if (response.intValue() == 1) {
                            waiter.pause();
                        } else {
                            waiter.setValue(-3);
                            waiter.resume();
                        }
                    }
                });
                waiter.awaitDone();
                if (!waiter.isPaused()) {
                    if (waiter.getValue() != null)
                        finish("", ((Integer) waiter.getValue()).intValue());
                    return;
                }
                finish((String) waiter.getValue(), 0);
            }
        }, timeout);
        if (!waiter.isDone())
            waiter.resume();
        return result;
    }

    /**
     * Pings the device every interval / 3 ms, so 9000 gives a ping every 3000 ms, and ignores the
     * response. The loop ends once stopped is set or a newer thread replaces keepAliveThread; the
     * interrupt from stopKeepAlive only shortens the current sleep.
     */
    private void startKeepAlive(final int interval) {
        this.keepAliveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Thread th = Thread.currentThread(); !CameraDevice.this.stopped && th.equals(CameraDevice.this.keepAliveThread); ) {
                    CameraDevice.this.deviceClient.tryToKeepAlive(new SendResponse() {
                        @Override
                        public void onResponse(Integer response) {
                        }
                    });
                    try {
                        Thread.sleep(interval / 3);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        this.keepAliveThread.start();
    }

    /**
     * Turns a device code into the label the Transport API uses for a key: battery_level 2 gives
     * 75, and language 5 gives EN. Values with no rule and keys with no table come back unchanged,
     * and null stays null. queryStatus calls it with codes 0 to n to build option lists and
     * valueCodes.
     */
    protected String decodeValue(String type, String value) {
        if (value == null)
            return null;
        if (type.equals("card_status")) {
            if (value.equals("0")) {
                return "removed";
            } else if (value.equals("1")) {
                return "inserted";
            }
        } else if (type.equals("battery_level")) {
            if (value.equals("0")) {
                return "25";
            } else if (value.equals("1")) {
                return "50";
            } else if (value.equals("2")) {
                return "75";
            } else if (value.equals("3")) {
                return "100";
            } else if (value.equals("4")) {
                return "-1";
            }
        } else if (type.equals("power_voice") || type.equals("button_sound")
                || type.equals("video_audio") || type.equals("video_motion_det")
                || type.equals("video_stamp") || type.equals("parking_monitor")) {
            if (value.equals("0")) {
                return "off";
            } else if (value.equals("1")) {
                return "on";
            }
        } else if (type.equals("light_frequency")) {
            // Both the code form and the plain frequency form are accepted, so 1 and 60 both give
            // 60Hz.
            if (value.equals("0") || value.equals("50")) {
                return "50Hz";
            } else if (value.equals("1") || value.equals("60")) {
                return "60Hz";
            }
        } else if (type.equals("auto_poweroff")) {
            if (value.equals("0")) {
                return "off";
            } else if (value.equals("1")) {
                return "3 min";
            } else if (value.equals("2")) {
                return "5 min";
            } else if (value.equals("3")) {
                return "10 min";
            }
        } else if (type.equals("auto_screen_poweroff")) {
            if (value.equals("0")) {
                return "off";
            } else if (value.equals("1")) {
                return "30 sec";
            } else if (value.equals("2")) {
                return "1 min";
            } else if (value.equals("3")) {
                return "2 min";
            }
        } else if (type.equals("tv_mode")) {
            if (value.equals("0")) {
                return "PAL";
            } else if (value.equals("1")) {
                return "NTSC";
            }
        } else if (type.equals("language")) {
            if (value.equals("0")) {
                return "ES";
            } else if (value.equals("1")) {
                return "SC";
            } else if (value.equals("2")) {
                return "TC";
            } else if (value.equals("3")) {
                return "JA";
            } else if (value.equals("4")) {
                return "KO";
            } else if (value.equals("5")) {
                return "EN";
            } else if (value.equals("6")) {
                return "FR";
            } else if (value.equals("7")) {
                return "DE";
            } else if (value.equals("8")) {
                return "IT";
            } else if (value.equals("9")) {
                return "NL";
            } else if (value.equals("10")) {
                return "PT";
            } else if (value.equals("11")) {
                return "SV";
            } else if (value.equals("12")) {
                return "CS";
            } else if (value.equals("13")) {
                return "DA";
            } else if (value.equals("14")) {
                return "PL";
            } else if (value.equals("15")) {
                return "RU";
            } else if (value.equals("16")) {
                return "TR";
            } else if (value.equals("17")) {
                return "HE";
            } else if (value.equals("18")) {
                return "TH";
            } else if (value.equals("19")) {
                return "HU";
            } else if (value.equals("20")) {
                return "RO";
            } else if (value.equals("21")) {
                return "AR";
            }
        } else if (type.equals("camera_clock")) {
            long timeStamp;
            try {
                timeStamp = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)).parse(value).getTime();
            } catch (ParseException e) {
                // A clock that cannot be parsed becomes 0 and is formatted as time 0.
                timeStamp = 0L;
            }
            return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(timeStamp);
        } else if (type.equals("video_resolution")) {
            String fps = null;

            // The frame rate comes from the stored VIDEO_PARAM notification: code 1 with fps 30
            // gives 1280x720 30fps, and without that notification just 1280x720.
            androidx.collection.ArrayMap<String, String> notification = this.settingsMap.get("VIDEO_PARAM");
            if (notification != null)
                fps = notification.get("fps");

            if (value.equals("0")) {
                return (fps != null) ? ("1920x1080 " + fps + "fps") : "1920x1080";
            } else if (value.equals("1")) {
                return (fps != null) ? ("1280x720 " + fps + "fps") : "1280x720";
            } else if (value.equals("2")) {
                return (fps != null) ? ("640x480 " + fps + "fps") : "640x480";
            }
        } else if (type.equals("status")) {
            if (value.equals("0")) {
                return "idle";
            } else if (value.equals("1")) {
                return "record";
            }
        } else if (type.equals("sensor_sensitivity")) {
            if (value.equals("0")) {
                return "off";
            } else if (value.equals("1")) {
                return "low";
            } else if (value.equals("2")) {
                return "medium";
            } else if (value.equals("3")) {
                return "high";
            }
        } else if (type.equals("photo_resolution")) {
            if (value.equals("0")) {
                return "1M";
            } else if (value.equals("1")) {
                return "2M";
            } else if (value.equals("2")) {
                return "3M";
            }
        } else if (type.equals("photo_quality")) {
            if (value.equals("0")) {
                return "economy";
            } else if (value.equals("1")) {
                return "normal";
            } else if (value.equals("2")) {
                return "fine";
            }
        } else if (type.equals("mode")) {
            if (value.equals("0")) {
                return "video";
            } else if (value.equals("1")) {
                return "photo";
            } else if (value.equals("2")) {
                return "playback";
            }
        }
        return value;
    }

    /**
     * Tears the session down; it is also the failure path of connect and runs after a Wi-Fi or
     * reset PUT. Transfers, the RTP server and keep-alive stop first. Every waiting request latch
     * is resumed so blocked bodies return. stopped is then set and the queue cancelled, so
     * runRequest reports -26. Finally listeners are removed, caches cleared, and the stream and
     * client closed and released.
     */
    @Override
    public HashMap<String, Object> fetchResult(int timeout) {
        this.transferManager.cancelTasks(null, null, null, false, true);

        this.stopRtpServer();
        this.stopKeepAlive();

        // Iterates over a copy, because the released bodies remove their own entries from the map.
        for (WaitLatch waiter : (new ArrayList<>(this.pendingRequests.values()))) {
            waiter.resume();
        }
        this.pendingRequests = new HashMap<>();

        this.stopped = true;
        this.commandQueue.cancelAll();
        this.unregisterListeners();

        // Releases an event 34 or 59 wait that is still blocked in notifyMediaListener.
        WaitLatch waiter = this.streamWaiter;
        if (waiter != null) {
            waiter.resume();
        }

        this.clearCaches();
        if (this.realtimeStream != null) {
            this.realtimeStream.close();
            this.realtimeStream.release();
            this.realtimeStream = null;
        }
        this.deviceClient.close();
        this.deviceClient.release();

        return errorResult(0);
    }

    /**
     * Lists media files. The device answers tryToRequestMediaFiles with a FORWARD_MEDIA_FILES_LIST
     * notification whose path field names a JSON list, fetched over HTTP on port 8080 with a 10000
     * ms limit. Each file_list entry maps f, s and t to path, size and date. Resolution comes from
     * w and h, duration from d and framerate from p, each only when present.
     */
    @Override
    protected HashMap<String, Object> queryValue(String path, int timeout) {
        final WaitLatch waiter = new WaitLatch();
        HashMap<String, Object> result = this.runRequest(new PendingRequest("tryToRequestMediaFiles") {
            @Override
            public void setNetworkError() {
                CameraDevice.this.pendingRequests.put("FORWARD_MEDIA_FILES_LIST", waiter);

                CameraDevice.this.deviceClient.tryToRequestMediaFiles(1, new SendResponse() {
                    @Override
                    public void onResponse(Integer response) {
                        Logger.verbose(logTag, "tryToRequestMediaFiles: " + response);
                        if (response.intValue() != 1) {
                            waiter.setValue(-3);
                            waiter.resume();
                        }
                    }
                });
                waiter.awaitDone();
                CameraDevice.this.pendingRequests.remove("FORWARD_MEDIA_FILES_LIST");

                if (!waiter.isPaused()) {
                    if (waiter.getValue() != null)
                        finish("", ((Integer) waiter.getValue()).intValue());
                    return;
                }

                androidx.collection.ArrayMap<String, String> notification = (androidx.collection.ArrayMap<String, String>) waiter.getValue();
                String file = notification.get("path");
                // A notification without a path field is error -6, with the notification text as
                // the response text.
                if (file == null) {
                    finish(notification.toString(), -6);
                    return;
                }

                String fullUrl = String.format(Locale.ENGLISH, "http://%s:%d/%s", CameraDevice.this.deviceIp, 8080, file);
                try {
                    URL url = new URL(fullUrl);
                    String content = HttpRequest.request(url, "GET", null, null, 10000);
                    if (content == null) {
                        finish("", -6);
                        return;
                    }
                    JSONArray array = (new JSONObject(content)).getJSONArray("file_list");
                    ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                    SimpleDateFormat fromFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    SimpleDateFormat toFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    int k = 0;

                    while (k < array.length()) {
                        HashMap<String, Object> d = new HashMap<>();
                        JSONObject temp = array.getJSONObject(k);

                        String path = temp.getString("f");
                        // Entries are made absolute: DCIM/a.MOV becomes /DCIM/a.MOV, with name
                        // a.MOV.
                        if (!path.startsWith("/"))
                            path = "/" + path;
                        d.put("path", path);
                        d.put("name", (new File(path)).getName());
                        d.put("size", temp.getString("s"));
                        try {
                            path = temp.getString("t");
                            // The compact timestamp is reformatted to yyyy-MM-dd HH:mm:ss; a bad
                            // timestamp is logged and time 0 is used instead.
                            d.put("date", toFormat.format(fromFormat.parse(path)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            d.put("date", toFormat.format(0));
                        }
                        if (temp.has("w") && temp.has("h"))
                            d.put("resolution", temp.getString("w") + "x" + temp.getString("h"));
                        if (temp.has("d"))
                            d.put("duration", temp.getString("d"));
                        if (temp.has("p"))
                            d.put("framerate", temp.getString("p"));
                        list.add(d);
                        k++;
                    }
                    finish(content, 0, "param", list);
                } catch (IOException e) {
                    // An unreachable list counts as success with an empty list, while bad JSON or
                    // a null body gives -6.
                    finish("", 0, "param", new ArrayList<>());
                } catch (JSONException e) {
                    finish("", -6);
                }
            }
        }, timeout);
        if (!waiter.isDone())
            waiter.resume();
        return result;
    }

    @Override
    protected HashMap<String, Object> queryPair(String param, String value, int timeout) {
        return this.putSetting(param, value, true, timeout);
    }

    /**
     * Applies one setting, with checks in this order: an unknown topic or an unencodable value
     * gives -5, a readonly key gives -2, and for keys that affect recording or storage the status
     * must read idle or the result is -30. mode is handled locally. Every other key sends a PUT
     * and waits for the device to echo the topic.
     */
    protected HashMap<String, Object> putSetting(String key, String value, boolean checkStatus, int timeout) {
        String topic = this.getTopic(key);
        if (topic == null)
            return errorResult(-5);

        SettingCmd cmd = this.buildSettingCmd(key, value);
        if (cmd == null)
            return errorResult(-5);

        String permission = this.permissions.get(key);
        if (permission != null && permission.equals("readonly"))
            return errorResult(-2);

        // && binds tighter than ||, so mode needs the idle check only when it changes to something
        // other than video.
        if (key.equals("video_resolution") || key.equals("video_audio") ||
                key.equals("video_stamp") || key.equals("video_motion_det") ||
                key.equals("parking_monitor") || key.equals("format") ||
                key.equals("mode") && !value.equals("video")) {
            HashMap<String, Object> temp = this.queryParam("status", timeout);
            if (!temp.get("errorCode").equals(0))
                return temp;
            if (!temp.get("param").equals("idle"))
                return errorResult(-30);
        }

        if (key.equals("mode")) {
            if (!value.equals("video") && !value.equals("photo") && !value.equals("playback"))
                return errorResult(-5);

            // Leaving playback reopens the live stream and entering playback closes it. The new
            // mode is stored only if that step succeeds, and the device itself receives no
            // command.
            if (this.mode.equals("playback") && !value.equals("playback")) {
                HashMap<String, Object> temp = this.startRealtimeStream(timeout);
                if (!temp.get("errorCode").equals(0))
                    return temp;
            } else if (!this.mode.equals("playback") && value.equals("playback")) {
                HashMap<String, Object> temp = this.stopRealtimeStream(timeout);
                if (!temp.get("errorCode").equals(0))
                    return temp;
            }
            this.mode = value;
            return errorResult(0, "type", key);
        } else {
            final WaitLatch waiter = new WaitLatch();
            HashMap<String, Object> result = this.runRequest(new PendingRequest("tryToPut: " + key + "(" + topic + "), " + value + "(" + cmd + ")") {
                @Override
                public void setNetworkError() {
                    // Registered under the device topic, so the listener's echo for that topic
                    // completes the request.
                    CameraDevice.this.pendingRequests.put(topic, waiter);

                    CameraDevice.this.deviceClient.tryToPut(cmd, new SendResponse() {
                        @Override
                        public void onResponse(Integer response) {
                            Logger.verbose(logTag, "tryToPut: " + response);
                            if (response.intValue() != 1) {
                                waiter.setValue(-3);
                                waiter.resume();
                            } else if (key.equals("wifi") || key.equals("wifi_station") ||
                                    key.equals("camera_reset")) {
                                // Wi-Fi and reset PUTs succeed on the send acknowledgement alone,
                                // without waiting for a notification, so their latch holds no
                                // value.
                                waiter.pause();
                            }
                        }
                    });
                    waiter.awaitDone();
                    CameraDevice.this.pendingRequests.remove(topic);

                    if (!waiter.isPaused()) {
                        if (waiter.getValue() != null)
                            finish("", ((Integer) waiter.getValue()).intValue());
                        return;
                    }

                    androidx.collection.ArrayMap<String, String> notification = (androidx.collection.ArrayMap<String, String>) waiter.getValue();
                    // These keys report param reset_immediate, which makes the code below tear the
                    // session down.
                    if (key.equals("wifi") || key.equals("wifi_station") || key.equals("camera_reset"))
                        finish("", 0, "type", key, "param", "reset_immediate");
                    else if (notification != null)
                        finish(notification.toString(), 0, "type", key);
                    else
                        finish("null", -6);
                }
            }, timeout);
            if (!waiter.isDone())
                waiter.resume();

            // After a Wi-Fi or reset change the session is closed at once. 200 ms later the
            // transfer handler is detached and paused on a separate thread, so putSetting returns
            // without waiting for that.
            if (result.get("errorCode").equals(0) && result.containsKey("param") && result.get("param").equals("reset_immediate")) {
                fetchResult(timeout);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (transferHandler != null) {
                            FileTransferHandler handler = transferHandler;
                            transferHandler = null;
                            handler.pause();
                        }
                    }
                }).start();
            }
            return result;
        }
    }

    /**
     * Connects to the camera at address and returns the device info. It returns -7 unless
     * SsdpConnector.isBusy() is true, and -2 for a null address. ready is set once getDeviceInfo
     * returns, even when it failed. Any failure after the link opens runs fetchResult, which
     * unregisters the listeners and closes the client.
     */
    @Override
    public HashMap<String, Object> connect(String address, byte[] data, boolean checkUpgrade, int timeout) {
        if (!SsdpConnector.isBusy())
            return errorResult(-7);

        if (address == null)
            return errorResult(-2);

        this.ready = false;
        this.stopped = false;
        this.deviceIp = address;
        HashMap<String, Object> result = this.connectDevice();
        if (result.get("errorCode").equals(0)) {
            this.listenNotify();
            result = this.getDeviceInfo(timeout);
            this.ready = true;
            if (result.get("errorCode").equals(0))
                return result;
        }
        this.fetchResult(timeout);
        return result;
    }

    /**
     * Routes transferManager progress to the handler: file tasks pass on every update, thumbnail
     * tasks only states other than DOWNLOADING. sendFile and sendFileWithFlag also call it
     * directly with a null queue to report failures.
     */
    @Override
    public void onTaskFinished(TransferQueue queue, DownloadTask task, long done, long total, TransferStatus status) {
        FileTransferHandler handler = this.transferHandler;
        if (handler != null) {
            if (task.mediaType == DownloadTask.MediaType.MEDIA_TYPE_FILE) {
                handler.onFileTransfer(task.userInfo, task.localFile, task.remotePath, done, total, task.extras, status);
            } else if (task.mediaType == DownloadTask.MediaType.MEDIA_TYPE_THUMB && status != TransferStatus.DOWNLOADING) {
                handler.onThumbTransfer(task.userInfo, task.localFile, task.remotePath, done, total, task.extras, task.done, status);
            }
        }
    }

    @Override
    protected void setListener(FileTransferHandler handler) {
        this.transferHandler = handler;
    }

    /**
     * Thumbnail transfer is not offered here: the task is reported as DOWNLOAD_NOT_SUPPORT on the
     * main thread, with done 0 and total -1.
     */
    @Override
    protected void sendFile(Object target, File file, String name, boolean overwrite, int flags, int timeout) {
        NetworkManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_THUMB, target, file, name);
                CameraDevice.this.onTaskFinished(null, task, 0L, -1L, TransferStatus.DOWNLOAD_NOT_SUPPORT);
            }
        });
    }

    /**
     * Downloads the remote file name from deviceIp on port 8080 through transferManager, with the
     * name URL-encoded. A null file reports DOWNLOAD_FILE_CREATE_FAIL, which takes precedence;
     * otherwise a null name or a bad URL reports DOWNLOAD_SOURCE_NOT_FOUND. Both are reported on
     * the main thread. A timeout of -1 means 10000 ms.
     */
    @Override
    protected void sendFileWithFlag(Object target, File file, String name, boolean overwrite, int flags, boolean withFlag, int timeout) {
        URL url = null;

        if (name != null) {
            String address = String.format(Locale.ENGLISH, "http://%s:%d%s", this.deviceIp, 8080, HttpRequest.urlEncode(name));
            try {
                url = new URL(address);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        if (url == null || file == null) {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, target, file, name);
                    onTaskFinished(null, task, 0L, -1L, (file == null) ? TransferStatus.DOWNLOAD_FILE_CREATE_FAIL : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
            return;
        }

        this.transferManager.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_FILE, target, file, name, overwrite, flags, url, 1, withFlag, (timeout == -1) ? 10000 : timeout, null);
    }

    /**
     * Cancels queued transfers that match name, passing flag through to cancelTasks.
     */
    @Override
    protected void setOption(String name, boolean flag, int timeout) {
        this.transferManager.cancelTasks(null, null, name, flag, true);
    }

    /**
     * Reports every key as unsupported.
     */
    @Override
    protected boolean isSupported(String key) {
        return false;
    }

    /**
     * Maps device topic names to internal keys: SD_STATUS gives card_status and VIDEO_CTRL gives
     * status. Names with no rule pass through unchanged. getTopic goes the other way, using
     * topicAliases, which loadSettings fills from these pairs.
     */
    protected String toInternalName(String type) {
        if (type.equals("SD_STATUS")) {
            type = "card_status";
        } else if (type.equals("BAT_STATUS")) {
            type = "battery_level";
        } else if (type.equals("TF_CAP")) {
            type = "camera_total";
        } else if (type.equals("BOARD_VOICE")) {
            type = "power_voice";
        } else if (type.equals("KEY_VOICE")) {
            type = "button_sound";
        } else if (type.equals("LIGHT_FRE")) {
            type = "light_frequency";
        } else if (type.equals("AUTO_SHUTDOWN")) {
            type = "auto_poweroff";
        } else if (type.equals("SCREEN_PRO")) {
            type = "auto_screen_poweroff";
        } else if (type.equals("TV_MODE")) {
            type = "tv_mode";
        } else if (type.equals("LANGUAGE")) {
            type = "language";
        } else if (type.equals("DATE_TIME")) {
            type = "camera_clock";
        } else if (type.equals("AP_SSID_INFO")) {
            type = "wifi";
        } else if (type.equals("STA_SSID_INFO")) {
            type = "wifi_station";
        } else if (type.equals("VIDEO_PARAM")) {
            type = "video_resolution";
        } else if (type.equals("VIDEO_CTRL")) {
            type = "status";
        } else if (type.equals("VIDEO_MIC")) {
            type = "video_audio";
        } else if (type.equals("MOVE_CHECK")) {
            type = "video_motion_det";
        } else if (type.equals("VIDEO_DATE")) {
            type = "video_stamp";
        } else if (type.equals("GRA_SEN")) {
            type = "sensor_sensitivity";
        } else if (type.equals("VIDEO_PAR_CAR")) {
            type = "parking_monitor";
        } else if (type.equals("PHOTO_RESO")) {
            type = "photo_resolution";
        } else if (type.equals("PHOTO_QUALITY")) {
            type = "photo_quality";
        } else if (type.equals("FORMAT")) {
            type = "format";
        } else if (type.equals("RESET")) {
            type = "camera_reset";
        }
        return type;
    }

    /**
     * Returns the local RTP server address as the only stream entry, in video or photo mode;
     * otherwise it returns -2. The server behind the address is started by the first VIDEO_PARAM
     * notification.
     */
    @Override
    protected HashMap<String, Object> fetchParams(int timeout) {
        if (!this.mode.equals("video") && !this.mode.equals("photo"))
            return errorResult(-2);

        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        HashMap<String, Object> d = new HashMap<>();
        d.put("description", "main");
        d.put("param", "tcp://127.0.0.1:6789");
        list.add(d);
        return errorResult(0, "param", list);
    }

    /**
     * Reads one setting. setonly keys report an empty value, and mode reports the local mode, both
     * without asking the device. Other keys send a GET and wait for the topic's notification,
     * whose parameters formatParam turns into the value.
     */
    @Override
    protected HashMap<String, Object> queryParam(String key, int timeout) {
        String topic = this.getTopic(key);
        if (topic == null)
            return errorResult(-5);

        String permission = this.permissions.get(key);
        if (permission != null && permission.equals("setonly"))
            return errorResult(0, "type", key, "param", "");
        if (key.equals("mode"))
            return errorResult(0, "type", key, "param", this.mode);

        RequestCmd cmd = new RequestCmd();
        cmd.setTopic(topic);
        cmd.setOperation("GET");

        final WaitLatch waiter = new WaitLatch();
        HashMap<String, Object> result = this.runRequest(new PendingRequest("tryToGet: " + key + "(" + topic + ")") {
            @Override
            public void setNetworkError() {
                pendingRequests.put(topic, waiter);

                deviceClient.tryToGet(cmd, new SendResponse() {
                    @Override
                    public void onResponse(Integer response) {
                        Logger.verbose(logTag, "tryToGet: " + response);
                        if (response.intValue() != 1) {
                            waiter.setValue(-3);
                            waiter.resume();
                        }
                    }
                });
                waiter.awaitDone();
                pendingRequests.remove(topic);

                if (!waiter.isPaused()) {
                    if (waiter.getValue() != null)
                        finish("", ((Integer) waiter.getValue()).intValue());
                    return;
                }

                androidx.collection.ArrayMap<String, String> notification = (androidx.collection.ArrayMap<String, String>) waiter.getValue();
                if (notification == null) {
                    finish("null", -6);
                } else {
                    // Formatted by internal key rather than device topic, so decodeValue picks the
                    // matching table.
                    String value = formatParam(key, new JSONObject(notification));
                    finish(notification.toString(), 0, "type", key, "param", value);
                }
            }
        }, timeout);
        if (!waiter.isDone())
            waiter.resume();
        return result;
    }

    /**
     * Turns a remote path into its download URL on port 8080 of deviceIp without contacting the
     * device, adding a leading / when it is missing and URL-encoding the path.
     */
    @Override
    protected HashMap<String, Object> queryParamPair(String s, String option, int timeout) {
        if (s == null)
            return errorResult(-5);
        if (!s.startsWith("/"))
            s = "/" + s;
        return errorResult(0, "param", String.format(Locale.ENGLISH, "http://%s:%d%s", this.deviceIp, 8080, HttpRequest.urlEncode(s)));
    }

    /**
     * Starts recording in video mode only, otherwise returning -29. It succeeds when the device
     * sends its VIDEO_CTRL notification, whose text becomes the response text.
     */
    @Override
    protected HashMap<String, Object> fetchStatus(int timeout) {
        if (!this.mode.equals("video"))
            return errorResult(-29);
        final WaitLatch waiter = new WaitLatch();
        HashMap<String, Object> result = this.runRequest(new PendingRequest("tryToRecordVideo: true") {
            @Override
            public void setNetworkError() {
                CameraDevice.this.pendingRequests.put("VIDEO_CTRL", waiter);

                CameraDevice.this.deviceClient.tryToRecordVideo(true, new SendResponse() {
                    @Override
                    public void onResponse(Integer response) {
                        Logger.verbose(logTag, "tryToRecordVideo: " + response);
                        if (response.intValue() != 1) {
                            waiter.setValue(-3);
                            waiter.resume();
                        }
                    }
                });
                waiter.awaitDone();
                CameraDevice.this.pendingRequests.remove("VIDEO_CTRL");

                if (!waiter.isPaused()) {
                    if (waiter.getValue() != null)
                        finish("", ((Integer) waiter.getValue()).intValue());
                    return;
                }

                androidx.collection.ArrayMap<String, String> notification = (androidx.collection.ArrayMap<String, String>) waiter.getValue();
                finish(notification.toString(), 0);
            }
        }, timeout);
        if (!waiter.isDone())
            waiter.resume();
        return result;
    }

    /**
     * Describes one setting for the list loadSettings builds: its options as labels joined by
     * semicolons, such as 25;50;75;100;-1; for battery_level, and its permission. Building the
     * options also fills valueCodes with label-to-code pairs, which buildSettingCmd needs to send
     * labels as codes. Wi-Fi keys instead return ssid|password with per-half length ranges and
     * allowed characters.
     */
    @Override
    protected HashMap<String, Object> queryStatus(String type, int timeout) {
        String topic = this.getTopic(type);
        if (topic == null) {
            return errorResult(-5);
        } else if (type.equals("card_status")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "readonly");
        } else if (type.equals("battery_level")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 4; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "readonly");
        } else if (type.equals("camera_total") || type.equals("camera_free")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "readonly");
        } else if (type.equals("power_voice")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("button_sound")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("light_frequency")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("auto_poweroff")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 3; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("auto_screen_poweroff")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 3; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("tv_mode")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("language")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 21; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("camera_clock")) {
            // The loop only fills valueCodes; the option text returned for the clock is the format
            // pattern itself.
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", "yyyy-MM-dd HH:mm:ss", "permission", "settable");
        } else if (type.equals("wifi")) {
            // Limits apply per half of ssid|password: 1-19 characters for the ssid and 8-27 for
            // the password, with an empty password allowed.
            return errorResult(0, "type", type, "param", "ssid|password", "permission", "settable", "limit_length", "1-19" + "|" + "8-27", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", "allow_empty_password", true);
        } else if (type.equals("wifi_station")) {
            return errorResult(0, "type", type, "param", "ssid|password", "permission", "settable", "limit_length", "1-32" + "|" + "8-32", "limit_character", "| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~", "allow_empty_password", true);
        } else if (type.equals("video_resolution")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 2; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("status")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "readonly");
        } else if (type.equals("video_audio")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("video_motion_det")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("video_stamp")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("sensor_sensitivity")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 3; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("parking_monitor")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 1; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("photo_resolution")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 2; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("photo_quality")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 2; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        } else if (type.equals("format")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "setonly");
        } else if (type.equals("camera_reset")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "setonly");
        } else if (type.equals("mode")) {
            StringBuilder param = new StringBuilder();
            String code, value;
            for (int i = 0; i <= 2; i++) {
                code = String.valueOf(i);
                value = this.decodeValue(type, code);
                valueCodes.put(type + "," + value, code);
                param.append(value).append(";");
            }
            return errorResult(0, "type", type, "param", param.toString(), "permission", "settable");
        }
        // Other keys are settable with no options if loadSettings aliased them; otherwise the
        // result is -2.
        return (!this.topicAliases.containsKey(type)) ? this.errorResult(-2) : this.errorResult(0, "type", type, "param", "", "permission", "settable");
    }

    /**
     * Stops recording. Latches are registered for both VIDEO_CTRL and VIDEO_FINISH, but only the
     * VIDEO_CTRL one is waited on. If a VIDEO_FINISH reply has arrived by then, its parameters
     * replace the VIDEO_CTRL ones. The saved file's path comes from the f field of the JSON text
     * in desc, gets a leading /, and is returned as param.
     */
    @Override
    protected HashMap<String, Object> fetchInfo(int timeout) {
        final WaitLatch ctrlWaiter = new WaitLatch();
        final WaitLatch finishWaiter = new WaitLatch();
        HashMap<String, Object> result = this.runRequest(new PendingRequest("tryToRecordVideo: false") {
            @Override
            public void setNetworkError() {
                CameraDevice.this.pendingRequests.put("VIDEO_CTRL", ctrlWaiter);
                CameraDevice.this.pendingRequests.put("VIDEO_FINISH", finishWaiter);

                CameraDevice.this.deviceClient.tryToRecordVideo(false, new SendResponse() {
                    @Override
                    public void onResponse(Integer response) {
                        Logger.verbose(logTag, "tryToRecordVideo: " + response);
                        if (response.intValue() != 1) {
                            ctrlWaiter.setValue(-3);
                            ctrlWaiter.resume();
                            finishWaiter.setValue(-3);
                            finishWaiter.resume();
                        }
                    }
                });
                ctrlWaiter.awaitDone();
                CameraDevice.this.pendingRequests.remove("VIDEO_CTRL");
                CameraDevice.this.pendingRequests.remove("VIDEO_FINISH");

                if (!ctrlWaiter.isPaused()) {
                    if (ctrlWaiter.getValue() != null)
                        finish("", ((Integer) ctrlWaiter.getValue()).intValue());
                    return;
                }

                androidx.collection.ArrayMap<String, String> notification = (androidx.collection.ArrayMap<String, String>) ctrlWaiter.getValue();
                if (finishWaiter.getValue() != null)
                    notification = (androidx.collection.ArrayMap<String, String>) finishWaiter.getValue();

                String path = null;
                try {
                    String desc = notification.get("desc");
                    if (desc != null)
                        path = "/" + (new JSONObject(desc)).getString("f");
                } catch (JSONException e) {
                }
                String text = notification.toString();
                if (path != null) {
                    finish(text, 0, "param", path);
                } else {
                    finish(text, 0);
                }
            }
        }, timeout);
        if (!ctrlWaiter.isDone())
            ctrlWaiter.resume();
        return result;
    }

    /**
     * Deletes one remote file. The leading / is stripped before sending, and success waits for the
     * FILES_DELETE notification; device error -100 there maps to -12.
     */
    @Override
    protected HashMap<String, Object> queryInfo(String id, int timeout) {
        if (id == null)
            return this.errorResult(-5);
        if (id.startsWith("/"))
            id = id.substring(1);
        final String fileName = id;
        final WaitLatch waiter = new WaitLatch();
        HashMap<String, Object> result = this.runRequest(new PendingRequest("tryToDeleteFile: " + id) {
            @Override
            public void setNetworkError() {
                CameraDevice.this.pendingRequests.put("FILES_DELETE", waiter);

                CameraDevice.this.deviceClient.tryToDeleteFile(Collections.singletonList(fileName), new SendResponse() {
                    @Override
                    public void onResponse(Integer response) {
                        Logger.verbose(logTag, "tryToDeleteFile: " + response);
                        if (response.intValue() != 1) {
                            waiter.setValue(-3);
                            waiter.resume();
                        }
                    }
                });
                waiter.awaitDone();
                CameraDevice.this.pendingRequests.remove("FILES_DELETE");

                if (!waiter.isPaused()) {
                    if (waiter.getValue() != null)
                        finish("", ((Integer) waiter.getValue()).intValue());
                    return;
                }

                androidx.collection.ArrayMap<String, String> notification = (androidx.collection.ArrayMap<String, String>) waiter.getValue();
                finish(notification.toString(), 0);
            }
        }, timeout);
        if (!waiter.isDone())
            waiter.resume();
        return result;
    }

    @Override
    protected HashMap<String, Object> fetchData(int timeout) {
        return errorResult(-2);
    }

    /**
     * Only checks for a null key; it makes no device call.
     */
    @Override
    protected HashMap<String, Object> queryData(String key, int timeout) {
        if (key == null)
            return errorResult(-5);
        return errorResult(0);
    }

    /**
     * Takes a photo in video or photo mode, otherwise returning -29. The send is posted to the
     * main thread while this body waits on the PHOTO_CTRL latch. The f field of the reply's desc
     * JSON, prefixed with /, is returned as the photo path.
     */
    @Override
    protected HashMap<String, Object> fetchConfig(int timeout) {
        if (!this.mode.equals("video") && !this.mode.equals("photo"))
            return errorResult(-29);
        final WaitLatch waiter = new WaitLatch();
        HashMap<String, Object> result = this.runRequest(new PendingRequest("tryToTakePhoto") {
            @Override
            public void setNetworkError() {
                CameraDevice.this.pendingRequests.put("PHOTO_CTRL", waiter);

                Runnable photoTask = new Runnable() {
                    @Override
                    public void run() {
                        CameraDevice.this.deviceClient.tryToTakePhoto(new SendResponse() {
                            @Override
                            public void onResponse(Integer response) {
                                Logger.verbose(logTag, "tryToTakePhoto: " + response);
                                if (response.intValue() != 1) {
                                    waiter.setValue(-3);
                                    waiter.resume();
                                }
                            }
                        });
                    }
                };
                NetworkManager.runOnMainThread(photoTask);

                waiter.awaitDone();
                CameraDevice.this.pendingRequests.remove("PHOTO_CTRL");

                if (!waiter.isPaused()) {
                    if (waiter.getValue() != null)
                        finish("", ((Integer) waiter.getValue()).intValue());
                    return;
                }

                androidx.collection.ArrayMap<String, String> notification = (androidx.collection.ArrayMap<String, String>) waiter.getValue();
                String path = null;
                try {
                    String desc = notification.get("desc");
                    if (desc != null)
                        path = "/" + (new JSONObject(desc)).getString("f");
                } catch (JSONException e) {
                }

                if (path != null) {
                    finish(notification.toString(), 0, "param", path);
                } else {
                    finish(notification.toString(), 0);
                }
            }
        }, timeout);
        if (!waiter.isDone())
            waiter.resume();
        return result;
    }

    @Override
    protected void setConfig(String path, int timeout) {
    }

    @Override
    protected HashMap<String, Object> fetchState(int timeout) {
        return this.errorResult(-2);
    }

    @Override
    protected HashMap<String, Object> fetchNetwork(int timeout) {
        return this.errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchDevice(int timeout) {
        return this.errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchChannel(int timeout) {
        return this.errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchMode(int timeout) {
        return this.errorResult(0);
    }

    /**
     * Releases a notifyMediaListener wait for event 34 or 59; other events are ignored.
     */
    @Override
    protected void reset(int event) {
        if (event == 34 || event == 59) {
            WaitLatch waiter = this.streamWaiter;
            if (waiter != null)
                waiter.pause();
        }
    }

    /**
     * Request object for commandQueue whose setNetworkError override carries the command's work.
     * finish records the error code and extra key/value pairs through setErrorAndParams, keeps the
     * raw text for toString, and turns logging on only once a result exists.
     */
    private class PendingRequest extends HttpResponse2 {
        private String response;

        public PendingRequest(String reason) {
            super(reason);
            this.logEnabled = false;
        }

        public void finish(String text, int ec, Object... param) {
            super.setErrorAndParams(ec, param);
            this.response = text;
            this.logEnabled = true;
        }

        /**
         * Prefers the device's reply text, falling back to the base text when finish was given
         * null or never ran.
         */
        @Override
        public String toString() {
            if (this.response != null)
                return this.response;
            return super.toString();
        }
    }
}

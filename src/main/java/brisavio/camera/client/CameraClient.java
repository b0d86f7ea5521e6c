/*
 * Controls a camera through JSON messages on a socket. Requests carry a msg_id and go out through
 * CommandQueue. The reader splits incoming bytes into brace-balanced objects: replies that carry
 * rval go to the waiting request, and everything else goes to notification handling. connect opens
 * the socket and runs initialize, which obtains a token, reads the mode and the settings, and
 * fills apiNameByCameraName and valueByKey so names and values can be translated both ways. File
 * transfers run through TransferQueue, whose TaskController callbacks send the matching commands.
 * After a socket close, onClosed reconnects in the background while connectWaiter holds back other
 * requests; fetchResult tears everything down.
 */
package brisavio.camera.client;

import android.content.Context;

import app.device.net.HttpRequest;
import app.device.net.Logger;
import app.device.net.SocketClient;
import app.device.net.Utils;
import app.device.net.WaitLatch;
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraClient extends Transport implements TransferQueue.QueueListener, SocketClient.CloseListener {
    private static final String TAG = "FNAmba2Control";
    /**
     * msg_id that handleNotification treats as a notification. It raises status 37 and sets
     * pendingEvent, and fetchNetwork later echoes the id back with rval 0.
     */
    private static final int PASSWORD_NOTIFICATION = 1793;
    /**
     * Tag placed on the config-file download and upload tasks so onTaskFinished can spot them and
     * signal configWaiter instead of the listener.
     */
    private static final String WIFI_CONFIG_TAG = "wifi_config_setting";
    /**
     * Remote file that updateConfigFile downloads, rewrites line by line and uploads back to the
     * same path.
     */
    private static final String WIFI_CONFIG_PATH = "/tmp/fuse_d/MISC/wifi.conf";

    /**
     * Token from the msg_id 257 reply, added to each outgoing request that has no token of its
     * own. A value of -1 means no session, and fetchResult skips its closing request when the
     * value is -1 or less.
     */
    private int sessionToken = -1;
    /**
     * Text received but not yet split off as a complete top-level JSON object; startReading resets
     * it to empty.
     */
    private String receiveBuffer;
    private SocketClient connection;
    /**
     * Maps "name,normalizedValue" to the raw option string the camera reported. queryStatus fills
     * it so reverseMapValue can turn an API value back into the camera's own wording.
     */
    private HashMap<String, String> valueByKey;
    /**
     * Keyed by the name toApiName produces, with the camera's own setting name as the value.
     * toCameraName reads it for outgoing requests, and its key set decides which settings
     * fetchSettings and queryStatus treat as supported.
     */
    private HashMap<String, String> apiNameByCameraName;
    /**
     * Holds the socket plus the last token, the cancelled flag and the cached mode reply.
     * initialize reuses these instead of asking the camera when cancelled is set and a token is
     * stored.
     */
    private RequestContext session;
    /**
     * Non-null only while onClosed is reconnecting. Requests wait on it, and password or 9999
     * notifications that arrive meanwhile are dropped.
     */
    private WaitLatch connectWaiter;
    /**
     * Set by fetchResult and cleared by connect; while it is true, sendRequestWithRetry answers
     * -26 without sending.
     */
    private boolean closed = false;
    /**
     * Set when a msg_id 9999 notification arrives; fetchNetwork acknowledges it and clears it.
     */
    private boolean pendingAlert;
    /**
     * Set when a PASSWORD_NOTIFICATION arrives; fetchNetwork acknowledges it and clears it when no
     * alert is pending.
     */
    private boolean pendingEvent;
    /**
     * Latch that notifyListener blocks on for codes 34 and 59. reset pauses it, and fetchResult
     * resumes it so a close ends the wait.
     */
    private WaitLatch viewfinderWaiter;
    private FileTransferHandler listener;
    /**
     * Becomes true only after initialize succeeds in connect. Until then notifyListener delivers
     * nothing, and handleNotification acknowledges pending ids on a background thread instead.
     */
    private boolean connected;
    private CommandQueue requestSender;
    private TransferQueue transferQueue;
    private String hostAddress;
    private boolean wifiConfigured;
    private boolean rtspMode;
    /**
     * Latch shared between a file transfer's callbacks and handleNotification. resume creates it,
     * the camera's completion or failure notice pauses it or marks it failed, and prepare waits on
     * it.
     */
    private TransferResult transferTask;
    /**
     * md5sum from the last thumbnail reply, compared in the thumbnail prepare callback with the
     * MD5 of the downloaded file.
     */
    private Object remoteMd5;
    private Context context;
    /**
     * Latch that updateConfigFile waits on. onTaskFinished pauses it on DOWNLOADED or UPLOADED, or
     * stores an error code and resumes it on failure.
     */
    private WaitLatch configWaiter;

    /**
     * Takes the socket from session, so the session and this client share one connection. This
     * instance becomes the TransferQueue's listener, so every transfer result arrives in
     * onTaskFinished.
     */
    protected CameraClient(Context context, RequestContext session) {
        this.context = context;
        this.session = session;
        this.connection = session.connection;
        this.requestSender = new CommandQueue();
        this.transferQueue = new TransferQueue(context, this);
        this.apiNameByCameraName = new HashMap<>();
        this.valueByKey = new HashMap<>();
    }

    /**
     * 获取指定json格式的请求命令字符串
     *
     * @param keyValuePairs Json键值对
     */
    private String buildJsonCommand(Object... keyValuePairs) {
        // Pairs the varargs as key, value, key, value; for example ("msg_id", 3, "type", "max")
        // yields {"msg_id":3,"type":"max"}. A null array gives an empty object. An odd count or a
        // null key throws IllegalArgumentException, which is not caught here, while a
        // JSONException from put returns null.
        try {
            JSONObject object = new JSONObject();
            if (keyValuePairs != null) {
                if (keyValuePairs.length % 2 != 0)
                    throw new IllegalArgumentException("Odd number of arguments");
                String key = null;
                for (int i = 0; i < keyValuePairs.length; i++) {
                    Object v = keyValuePairs[i];
                    // An even index sets the pending key and an odd index stores the value under
                    // it, so a repeated key keeps only its last value.
                    switch (i % 2) {
                        case 0:
                            if (v == null) {
                                throw new IllegalArgumentException("Null key value");
                            }
                            key = (String) v;
                            break;
                        case 1:
                            object.put(key, v);
                            break;
                    }
                }
            }
            return object.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 更改摄像机wifi配置文件指定字段
     *
     * @param timeout      ms
     * @param keyValuePair 配置字段标识,字段更改值
     */
    private HashMap<String, Object> updateConfigFile(int timeout, String... keyValuePair) {
        // The varargs are prefix and replacement pairs. An odd count returns -5 before anything is
        // transferred.
        if (keyValuePair.length % 2 != 0) {
            return errorResult(-5);
        }

        // Returns -28 if TransferQueue already holds any task; the config download and upload
        // below are queued there as well.
        if (transferQueue.getTaskCount() > 0) {
            return errorResult(-28);
        }

        File localFile, tempFile;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        boolean success = false;
        String prefix;

        tempFile = new File(context.getCacheDir(), "oldConfig");
        localFile = new File(context.getCacheDir(), "newConfig");
        // 下载配置文件
        configWaiter = new WaitLatch();
        // Downloads the remote config into the cache file "oldConfig", tagged with WIFI_CONFIG_TAG
        // so onTaskFinished routes the outcome to configWaiter.
        sendFileWithFlag(WIFI_CONFIG_TAG, tempFile, WIFI_CONFIG_PATH, true, -99, false, timeout);
        // A timeout of -1 means 10000 ms here and in every other wait and request in this class.
        configWaiter.awaitTimeout(timeout == -1 ? 10000 : timeout);

        // A paused latch means success. Otherwise a timeout gives -4, and an explicit failure
        // returns the code onTaskFinished stored: -18 for a missing source, -13 for other
        // failures.
        if (!configWaiter.isPaused()) {
            if (configWaiter.isTimedOut())
                return errorResult(-4);
            else
                return errorResult((int) configWaiter.getValue());
        }

        try {
            // 读写文件
            reader = new BufferedReader(new FileReader(tempFile));
            writer = new BufferedWriter(new FileWriter(localFile));
            // Each line starting with one of the given prefixes is replaced by that prefix plus
            // its new value, and the first matching pair wins. For example, "ESSID=old" with the
            // pair ("ESSID=", "cam") becomes "ESSID=cam". Other lines are copied as they are, and
            // every written line ends in CRLF whatever the original ending was.
            while (true) {
                String line = reader.readLine();
                if (line == null)
                    break;
                boolean handled = false;
                for (int i = 0; i < keyValuePair.length; i += 2) {
                    prefix = keyValuePair[i];
                    String v = keyValuePair[i + 1];
                    if (line.startsWith(prefix)) {
                        writer.write(prefix + v);
                        handled = true;
                        break;
                    }
                }
                if (!handled) {
                    writer.write(line);
                }
                writer.write("\r\n");
            }
            // Reached only when the whole copy finished without an IOException; any read or write
            // error leaves it false.
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The downloaded copy is deleted whether or not the rewrite succeeded.
            tempFile.delete();
        }

        // A failed rewrite deletes the partial output and returns -18 without uploading anything.
        if (!success) {
            localFile.delete();
            return errorResult(-18);
        }

        // 上传文件
        configWaiter = new WaitLatch();
        // Uploads the rewritten file back to the same remote path with the same tag, so
        // onTaskFinished signals configWaiter again.
        uploadFile(WIFI_CONFIG_TAG, localFile, WIFI_CONFIG_PATH, true, -99, timeout);
        configWaiter.awaitTimeout(timeout == -1 ? 10000 : timeout);

        // The local rewritten file is deleted before the outcome is checked, so neither cache file
        // outlives this call.
        localFile.delete();

        if (!configWaiter.isPaused()) {
            if (configWaiter.isTimedOut())
                return errorResult(-4);
            else
                return errorResult((int) configWaiter.getValue());
        }

        return errorResult(0);
    }

    /**
     * 发送指定json命令
     *
     * @param command   json命令字符串
     * @param msgId     命令标识
     * @param immediate 是否直接返回原始结果(不转换rval)
     * @param timeout   ms
     */
    private HashMap<String, Object> sendRequest(String command, Object msgId, boolean immediate, int timeout) {
        // Sends with the reconnect wait enabled; only onClosed's own token request bypasses it.
        return sendRequestWithRetry(command, msgId, immediate, timeout, false);
    }

    /**
     * 发送指定json命令, 等待重连期间失败则重新发送
     *
     * @param command     json命令字符串
     * @param msgId       命令标识
     * @param immediate   是否直接返回原始结果(不转换rval)
     * @param timeout     ms
     * @param waitForFuck 是否跳过重连等待
     */
    private HashMap<String, Object> sendRequestWithRetry(String command, Object msgId, boolean immediate, int timeout, boolean waitForFuck) {
        JSONObject result;
        HttpResponse2 conversation;

        // A closed client answers -26 without touching the socket.
        if (closed) {
            return errorResult(-26);
        }
        try {
            // Parsing the command both checks that it is valid JSON and lets the token be added; a
            // parse failure ends in -5 at the bottom.
            result = new JSONObject(command);
            // Unless the last flag is set, a reconnect in progress is waited for. If its latch is
            // not paused within the timeout, the call returns -3. onClosed sets the flag for its
            // own token request, which must go out before that same latch is paused.
            if (!waitForFuck && connectWaiter != null) {
                WaitLatch waiter = connectWaiter;
                waiter.awaitTimeout(timeout == -1 ? 10000 : timeout);
                if (!waiter.isPaused()) {
                    return errorResult(-3);
                }
            }
            // The current token is inserted only when the caller gave none, so requestToken's
            // explicit token 0 is sent as it is.
            if (!result.has("token")) {
                result.put("token", sessionToken);
            }
            // The reply is matched by msgId; processJson hands each incoming reply to
            // requestSender.deliverResult under the same id.
            conversation = requestSender.submitWithConnection(connection, new JsonRequest(result.toString()), timeout == -1 ? 10000 : timeout, msgId);
            // If a reconnect started while this request was in flight, the code waits for it to
            // end. A send that failed is then repeated recursively, and because the command text
            // is re-parsed, the new token is inserted.
            if (!waitForFuck && connectWaiter != null) {
                WaitLatch waiter = connectWaiter;
                waiter.awaitTimeout(timeout == -1 ? 10000 : timeout);
                if (!waiter.isPaused()) {
                    return errorResult(-3);
                }
                if (conversation.errorCode != 0) {
                    return sendRequestWithRetry(command, msgId, immediate, timeout, false);
                }
            }
            // Checked again because fetchResult may have closed the client while this request was
            // waiting.
            if (closed) {
                return errorResult(-26);
            }
            // Errors, and callers that asked for the raw reply (such as forceStreamStop), get the
            // map with rval still in it; every other reply goes through translateResult.
            if (immediate || conversation.errorCode != 0) {
                return conversation.toMap();
            }
            return translateResult(conversation.toMap());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorResult(-5);
    }

    /**
     * 摄像机回应应答json命令的返回码映射处理
     */
    private HashMap<String, Object> translateResult(HashMap<String, Object> result) {
        // Converts the camera's rval into this layer's error codes. A missing or non-numeric rval,
        // or any value not listed, gives -1. On rval 0 the reply map is returned without rval and
        // msg_id, keeping its other fields such as param.
        Object rval = result.get("rval");
        if (rval == null || !(rval instanceof Number)) {
            return errorResult(-1);
        }
        // Several camera codes collapse onto one local code. For example -7, -9, -13, -14, -15,
        // -24 and -25 all become -5, -17 and -19 both give -9, and -21 and -22 both give -13.
        switch ((Integer) rval) {
            case 0:
                result.remove("rval");
                result.remove("msg_id");
                return result;
            case -1:
                return errorResult(-1);
            case -3:
                return errorResult(-7);
            case -4:
                return errorResult(-3);
            case -5:
                return errorResult(-8);
            case -7:
                return errorResult(-5);
            case -8:
                return errorResult(-4);
            case -9:
                return errorResult(-5);
            case -12:
                return errorResult(-18);
            case -13:
                return errorResult(-5);
            case -14:
                return errorResult(-5);
            case -15:
                return errorResult(-5);
            case -16:
                return errorResult(-17);
            case -17:
                return errorResult(-9);
            case -18:
                return errorResult(-10);
            case -19:
                return errorResult(-9);
            case -20:
                return errorResult(-25);
            case -21:
                return errorResult(-13);
            case -22:
                return errorResult(-13);
            case -23:
                return errorResult(-2);
            case -24:
                return errorResult(-5);
            case -25:
                return errorResult(-5);
            case -26:
                return errorResult(-12);
            case -27:
                return errorResult(-19);
            case -28:
                return errorResult(-21);
            case -29:
                return errorResult(-22);
            case -30:
                return  errorResult(-15);
        }
        return errorResult(-1);
    }

    /**
     * Shuts the session down. Resuming connectWaiter first makes any request blocked on a
     * reconnect return -3 instead of waiting out its timeout.
     */
    @Override
    public HashMap<String, Object> fetchResult(int timeout) {
        if (connectWaiter != null) {
            connectWaiter.resume();
        }
        // Cancels every queued transfer before the socket goes away.
        transferQueue.cancelTasks(null, null, null, false, true);
        HashMap<String, Object> result;
        // msg_id 258 is sent only when not closed, a token has been obtained and the socket
        // reports a nonzero port; otherwise the call reports success without sending.
        if (closed || sessionToken <= -1 || connection.getPort() == 0) {
            result = errorResult(0);
        } else {
            result = sendRequest(buildJsonCommand("msg_id", 258), 258, false, timeout);
        }
        // closed is set only after the closing request, so that request can still go out. After
        // that, pending requests are cancelled, the data listener is removed and the socket
        // closed, in that order.
        closed = true;
        requestSender.cancelAll();
        clearListener();
        connection.close();
        // Releases a notifyListener call that may still be waiting for a viewfinder
        // acknowledgement.
        if (viewfinderWaiter != null) {
            viewfinderWaiter.resume();
        }
        // The per-session maps and flags are cleared last, and the closing request's result is
        // still returned.
        resetState();
        return result;
    }

    /**
     * 获取摄像机全部设置参数字典
     *
     * @param timeout ms
     */
    private HashMap<String, Object> fetchSettings(boolean collectSupportedKeys, boolean includeDiagnostics, int timeout) {
        // The msg_id 3 reply param is a JSON array of single-key objects, each naming one setting.
        // When the second flag is false, keys go through toApiName, keys that are not registered
        // are skipped, and values are normalized: {"app_status":"vf"} becomes status=idle if
        // "status" is registered. When the second flag is true, raw keys and values are kept and
        // every extra is fetched. The first flag controls whether the zoom, storage, battery,
        // format and wifi extras are added at all.
        HashMap<String, Object> result, zoomCurrent;
        JSONArray listProp;
        String key, value;
        HashMap<String, Object> settingMap;

        result = sendRequest(buildJsonCommand("msg_id", 3), 3, false, timeout);
        if (result.get("errorCode").equals(0)) {
            try {
                listProp = new JSONArray(result.get("param").toString());

                // settingMap starts as errorResult(0), so it carries errorCode 0 next to the
                // settings; initialize removes that key before iterating.
                settingMap = errorResult(0);
                for (int i = 0; i < listProp.length(); i++) {
                    JSONObject item = listProp.getJSONObject(i);
                    // Only the first name in each object is read, so any further keys in the same
                    // object are ignored.
                    key = (String) item.names().get(0);
                    value = item.optString(key);
                    if (!includeDiagnostics) {
                        key = toApiName(key);
                        if (!apiNameByCameraName.containsKey(key)) {
                            continue;
                        }
                        value = normalizeValue(key, value);
                    }
                    settingMap.put(key, value);
                }

                // 获取zoom、存储、电量等附加参数
                if (collectSupportedKeys) {
                    // The zoom values are added only when both the max and the current query
                    // succeed; if either fails, both are left out.
                    if (includeDiagnostics || apiNameByCameraName.containsKey("zoom_max")) {
                        result = getZoomMax(timeout);
                        if (result.get("errorCode").equals(0)) {
                            if (includeDiagnostics || apiNameByCameraName.containsKey("zoom_current")) {
                                zoomCurrent = getZoomCurrent(timeout);
                                if (zoomCurrent.get("errorCode").equals(0)) {
                                    settingMap.put("zoom_max", result.get("param"));
                                    settingMap.put("zoom_current", zoomCurrent.get("param"));
                                }
                            }
                        }
                    }
                    // The free-space value is already scaled by getCameraFree, and a failed query
                    // just leaves the key out.
                    if (includeDiagnostics || apiNameByCameraName.containsKey("camera_free")) {
                        result = getCameraFree(timeout);
                        if (result.get("errorCode").equals(0)) {
                            settingMap.put("camera_free", result.get("param"));
                        }
                    }
                    if (includeDiagnostics || apiNameByCameraName.containsKey("battery_level")) {
                        result = getBatteryLevel(timeout);
                        if (result.get("errorCode").equals(0)) {
                            settingMap.put("battery_level", result.get("param"));
                        }
                    }
                    // format and wifi have no readable value, so they are listed with empty
                    // strings; this lets initialize register them and queryStatus answer for them
                    // locally.
                    if (includeDiagnostics || apiNameByCameraName.containsKey("format")) {
                        settingMap.put("format", "");
                    }
                    if (includeDiagnostics || apiNameByCameraName.containsKey("wifi")) {
                        settingMap.put("wifi", "");
                    }
                }

                return settingMap;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached when param is not a parsable JSON array or one of its items is not an
            // object.
            result = errorResult(-6);
        }
        return result;
    }

    /**
     * After this call toCameraName and reverseMapValue return their input unchanged until
     * initialize fills the maps again, and the token reads -1 so fetchResult will not send its
     * closing request.
     */
    private void resetState() {
        sessionToken = -1;
        pendingEvent = false;
        pendingAlert = false;
        wifiConfigured = false;
        apiNameByCameraName.clear();
        valueByKey.clear();
    }

    /**
     * 通知事件回调
     */
    private void notifyListener(int statusCode, HashMap<String, Object> extra) {
        // Events are dropped until connect has succeeded and a listener is set.
        if (connected && listener != null) {
            switch (statusCode) {
                case 34:
                case 59:
                    // 等待监听者通过reset()确认后再继续
                    WaitLatch waiter = viewfinderWaiter = new WaitLatch();
                    // A null extra is replaced by an empty map, so the listener always receives a
                    // map.
                    listener.onStatusChanged(statusCode, extra == null ? new HashMap<String, Object>() : extra);
                    waiter.awaitTimeout(10000);
                    viewfinderWaiter = null;
                    break;
                default:
                    listener.onStatusChanged(statusCode, extra == null ? new HashMap<String, Object>() : extra);
            }
        }
    }

    /**
     * 处理摄像机端推送信息
     */
    private void handleNotification(HashMap<String, Object> result, String jsonString) {
        Object valueMsgId, valueType;
        int statusCode;

        // Code 0 stays when nothing matches and is still passed to notifyListener, carrying the
        // raw JSON.
        statusCode = 0;
        valueMsgId = result.get("msg_id");
        valueType = result.get("type");
        // msg_id 7 为摄像机事件通知
        if (valueMsgId != null && valueMsgId.equals(7) && valueType != null) {
            // Types are matched after lowercasing, so "VF_STOP" also maps to 34, which makes
            // notifyListener wait for an acknowledgement.
            String type = valueType.toString().toLowerCase();
            if (type.equals("fw_upgrade_complete")) {
                statusCode = 13;
            } else if (type.equals("get_file_complete")) {
                // A completion notice pauses the shared transferTask, and the running file
                // transfer's prepare callback takes that as success; put_file_fail instead marks
                // it UPLOAD_FAIL.
                if (transferTask != null) {
                    transferTask.pause();
                }
                statusCode = 14;
            } else if (type.equals("put_file_complete")) {
                if (transferTask != null) {
                    transferTask.pause();
                }
                statusCode = 15;
            } else if (type.equals("put_file_fail")) {
                if (transferTask != null) {
                    transferTask.setStatus(TransferStatus.UPLOAD_FAIL);
                }
                statusCode = 16;
            } else if (type.equals("disconnect_hdmi")) {
                statusCode = 17;
            } else if (type.equals("disconnect_shutdown")) {
                statusCode = 18;
            } else if (type.equals("starting_video_record")) {
                statusCode = 19;
            } else if (type.equals("video_record_complete")) {
                statusCode = 20;
            } else if (type.equals("photo_taken")) {
                statusCode = 21;
            } else if (type.equals("continue_capture_start")) {
                statusCode = 22;
            } else if (type.equals("continue_capture_stop")) {
                statusCode = 23;
            } else if (type.equals("continue_burst_start")) {
                statusCode = 24;
            } else if (type.equals("continue_burst_complete")) {
                statusCode = 25;
            } else if (type.equals("low_battery_warning")) {
                statusCode = 26;
            } else if (type.equals("low_storage_warning")) {
                statusCode = 27;
            } else if (type.equals("timelapse_video_status")) {
                statusCode = 28;
            } else if (type.equals("timelapse_photo_status")) {
                statusCode = 29;
            } else if (type.equals("camera_connect_to_pc")) {
                statusCode = 30;
            } else if (type.equals("log_updated")) {
                statusCode = 31;
            } else if (type.equals("power_mode_change")) {
                statusCode = 32;
            } else if (type.equals("vf_start")) {
                statusCode = 33;
            } else if (type.equals("vf_stop")) {
                statusCode = 34;
            } else if (type.equals("auto_file_delete")) {
                statusCode = 35;
            } else if (type.equals("storage_runout")) {
                statusCode = 4;
            } else if (type.equals("storage_io_error")) {
                statusCode = 5;
            } else if (type.equals("low_speed_card")) {
                statusCode = 36;
            } else if (type.equals("muxer_index_limit")) {
                statusCode = 7;
            } else if (type.equals("muxer_file_size_limit")) {
                statusCode = 8;
            } else if (type.equals("card_removed")) {
                statusCode = 9;
            } else if (type.equals("cannot_issue_piv")) {
                statusCode = 10;
            } else if (type.equals("disconnect")) {
                statusCode = 51;
            }

            // An unknown type is passed on as code 0 with only the raw JSON under "param"; a known
            // type forwards the remaining fields without msg_id.
            if (statusCode == 0) {
                result.clear();
                result.put("param", jsonString);
            } else {
                result.remove("msg_id");
            }
        } else if (valueMsgId != null && valueMsgId.equals(PASSWORD_NOTIFICATION)) {
            // During a reconnect these notices are ignored entirely, without setting the pending
            // flag.
            if (connectWaiter != null) {
                return;
            }
            // The flag lets fetchNetwork acknowledge the notice later by echoing the id with rval
            // 0.
            pendingEvent = true;
            statusCode = 37;
            result.remove("msg_id");
        } else if (valueMsgId != null && valueMsgId.equals(9999)) {
            if (connectWaiter != null) {
                return;
            }
            pendingAlert = true;
            statusCode = 50;
            result.remove("msg_id");
        } else {
            // Messages whose msg_id is absent or not special are forwarded as code 0 with the raw
            // JSON text.
            result.clear();
            result.put("param", jsonString);
        }

        // Before connect has finished, a password or 9999 notice that arrives once a token exists
        // is acknowledged through fetchNetwork on a separate thread, not on the data callback that
        // called this method.
        if (connected) {
            notifyListener(statusCode, result);
        } else if (sessionToken != -1 && valueMsgId != null && (valueMsgId.equals(PASSWORD_NOTIFICATION) || valueMsgId.equals(9999))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchNetwork(10000);
                }
            }).start();
        }
    }

    private String reverseMapValue(String key, String value) {
        // Looks up the raw option queryStatus recorded. For example, if video_quality listed
        // "S.Fine", which normalizes to "super fine", then reverseMapValue("video_quality", "super
        // fine") returns "S.Fine". Unknown pairs come back unchanged.
        String result = valueByKey.get(key + "," + value);
        return result != null ? result : value;
    }

    /**
     * 开启命令接收
     */
    private void startReading() {
        // Must run before any request is sent, because every reply reaches its waiting caller only
        // through this data listener.
        receiveBuffer = "";
        connection.setDataListener(new SocketClient.DataListener() {
            @Override
            public void onData(byte[] buf, int offset, int count) {
                // Bytes are decoded with the platform default charset and appended to what is left
                // over from earlier chunks.
                receiveBuffer += new String(buf, offset, count);
                // Brace depth is tracked over the whole buffer, and each time it drops back to 0 a
                // complete top-level object is cut off and parsed. Text after the last closed
                // object stays for the next chunk; "{a}{b" yields "{a}" and keeps "{b".
                int endIndex = 0;
                int startIndex = 0;
                int level = 0;
                char[] commands = receiveBuffer.toCharArray();
                for (int i = 0; i < commands.length; i++) {
                    char v = commands[i];
                    if (v == '{') {
                        level++;
                    } else if (v == '}') {
                        level--;
                        if (level == 0) {
                            endIndex = i;
                            // startIndex counts the characters already cut off, so endIndex -
                            // startIndex + 1 is the object's length in the shortened buffer. With
                            // "{a}{b}": at i=2, startIndex is 0, so "{a}" is taken and startIndex
                            // becomes 3; at i=5, 5-3+1=3, so "{b}" is taken.
                            processJson(receiveBuffer.substring(0, endIndex - startIndex + 1));
                            receiveBuffer = receiveBuffer.substring(endIndex - startIndex + 1);
                            startIndex = endIndex + 1;
                        }
                    }
                }
            }
        });
    }

    private String toCameraName(String v) {
        // Turns an API name back into the camera's setting name, or returns the name unchanged if
        // initialize did not register it.
        String result = apiNameByCameraName.get(v);
        return result != null ? result : v;
    }

    private boolean valuesMatch(String value, String reference) {
        // Compares with every slash removed, so "/a/b/" matches "a/b".
        return value.replace("/", "").equals(reference.replace("/", ""));
    }

    private void clearListener() {
        // Detaches the reader, so bytes that arrive later are not parsed.
        connection.setDataListener(null);
    }

    /**
     * 处理接收到的Json命令(应答或推送)
     */
    private void processJson(String jsonRaw) {
        try {
            // Copies the top-level fields into a map. A message with msg_id and rval is a reply
            // and goes to the request waiting on that msg_id; one with msg_id but no rval is a
            // notification. Anything without msg_id is only logged.
            JSONObject json = new JSONObject(jsonRaw);
            JSONArray keys = json.names();
            HashMap<String, Object> result = new HashMap<>();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.optString(i);
                Object value = json.opt(key);
                result.put(key, value);
            }
            Object msgId = result.get("msg_id");
            if (msgId != null) {
                if (!result.containsKey("rval")) {
                    Logger.verbose(TAG, "notification: " + jsonRaw);
                    handleNotification(result, jsonRaw);
                } else {
                    requestSender.deliverResult(msgId, new JsonRequest(result, jsonRaw));
                }
            } else {
                Logger.verbose(TAG, "unknown command: " + jsonRaw);
            }
            // Returning here skips the "not json" log, which is reached only after a
            // JSONException.
            return;
        } catch (JSONException e) {
        }
        Logger.verbose(TAG, "not json command: " + jsonRaw);
    }

    /**
     * 请求token
     *
     * @param timeout ms
     */
    private HashMap<String, Object> requestToken(int timeout) {
        // Sends token 0 explicitly so sendRequestWithRetry does not insert the old token; the
        // reply's param is the new token.
        return sendRequest(buildJsonCommand("token", 0, "msg_id", 257), 257, false, timeout);
    }

    private HashMap<String, Object> initialize(int timeout) {
        HashMap<String, Object> result;
        // State is cleared before either branch, so maps from an earlier session never mix with
        // this one.
        resetState();
        // When the session was marked cancelled and still holds a token, that token and the cached
        // msg_id 11 reply are reused without asking the camera.
        if (session.cancelled && session.sessionToken != -1) {
            session.cancelled = false;
            sessionToken = session.sessionToken;
            result = session.parameters;
        } else {
            session.cancelled = false;
            result = requestToken(timeout);
            if (!result.get("errorCode").equals(0)) {
                return result;
            }
            // A fresh token and the msg_id 11 reply are stored on session so a later cancelled
            // reconnect can reuse them.
            sessionToken = (int) result.get("param");
            session.sessionToken = sessionToken;
            result = getOperatingMode(timeout);
            session.parameters = result;
            if (!result.get("errorCode").equals(0)) {
                return result;
            }
        }

        // A chip other than "a7l" (in any case) marks the session cancelled and returns plain
        // success without fetching settings; a missing chip is treated as A7L below.
        Object chip = result.get("chip");
        if (chip != null) {
            if (!chip.toString().toLowerCase().equals("a7l")) {
                session.cancelled = true;
                return errorResult(0);
            }
        }

        // Defaults are filled only for keys the camera did not report, and this map becomes
        // connect's result.
        session.cancelled = false;
        result.put("platform", "brisavio");
        if (result.get("chip") == null) {
            result.put("chip", "A7L");
        }
        if (result.get("api_ver") == null) {
            result.put("api_ver", "2.0.0");
        }
        if (result.get("fw_ver") == null) {
            result.put("fw_ver", "Default Firmware");
        }
        if (result.get("model") == null) {
            result.put("model", "Brisavio A7L");
        }
        if (result.get("brand") == null) {
            result.put("brand", "Brisavio");
        }
        String secPostFix = "_thm";
        if (result.get("sec_postfix") == null) {
            result.put("sec_postfix", secPostFix);
        }
        // 由媒体目录与事件目录的公共部分生成root_path
        String mediaPath, eventPath;
        mediaPath = (String) result.get("media_folder");
        eventPath = (String) result.get("event_folder");
        String[] mediaPathPieces = null;
        String[] eventPathPieces = null;
        // Path segments are compared position by position up to the shorter length; empty segments
        // from leading slashes are skipped, and equal ones are appended to "/". For example,
        // "/tmp/fuse_d/DCIM" and "/tmp/fuse_d/EVENT" give "/tmp/fuse_d/". If either folder is
        // missing, a fixed default is used.
        if (mediaPath != null && eventPath != null) {
            mediaPathPieces = mediaPath.split("/");
            eventPathPieces = eventPath.split("/");
            int length = mediaPathPieces.length > eventPathPieces.length ? eventPathPieces.length : mediaPathPieces.length;
            String rootPath = "/";
            for (int i = 0; i < length; i++) {
                if (mediaPathPieces[i].equals("")) {
                    continue;
                }
                if (mediaPathPieces[i].equals(eventPathPieces[i])) {
                    rootPath += mediaPathPieces[i] + "/";
                }
            }
            result.put("root_path", rootPath);
        } else {
            result.put("root_path", "/tmp/fuse_d/");
        }

        result.put("sdk_ver", "v1.14.4.0111111111111");
        // Raw names with every extra are fetched because apiNameByCameraName was just cleared, and
        // filtering against it would drop every key.
        HashMap<String, Object> settings = fetchSettings(true, true, timeout);
        if (!settings.get("errorCode").equals(0))
            return settings;
        settings.remove("errorCode");
        String videoStatus, stream;
        videoStatus = stream = null;
        String name, key;
        Object value;
        HashMap<String, Object> response;
        ArrayList<HashMap<String, Object>> settingInfos = new ArrayList<>();
        Iterator<Map.Entry<String, Object>> iterator = settings.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            name = entry.getKey();
            value = entry.getValue();

            // Registers each setting under its API name; raw "app_status" registers "status" ->
            // "app_status". If two raw names map to one API name, the later one in iteration order
            // wins.
            key = toApiName(name);
            apiNameByCameraName.put(key, name);

            // Each setting's options and permission are queried, and any failure aborts initialize
            // with that error. The extras are answered locally because they were registered just
            // above.
            response = queryStatus(key, timeout);
            if (!response.get("errorCode").equals(0)) {
                return response;
            }
            // The raw values are kept, so a status of "vf" is still distinct from "idle" in the
            // stream handling below.
            if (key.equals("status")) {
                videoStatus = (String) value;
            } else if (key.equals("stream_type")) {
                stream = (String) value;
            }
            Object input = response.get("param");
            // Builds one entry per setting: the normalized current value, the option list from
            // queryStatus, and the permission and limits when present.
            value = normalizeValue(key, settings.get(name).toString());
            HashMap<String, Object> options = new HashMap<>();
            options.put("type", key);
            options.put("param", value);
            options.put("options", input);
            value = response.get("permission");
            if (value != null) {
                options.put("permission", value);
            }
            value = response.get("limit_length");
            if (value != null) {
                options.put("limit_length", value);
            }
            value = response.get("limit_character");
            if (value != null) {
                options.put("limit_character", value);
            }
            settingInfos.add(options);
        }
        result.put("settinginfos", settingInfos);
        // wifiConfigured is true only when the camera exposes both wifi_ssid and wifi_password. In
        // that case setSettingValue and queryParam handle "wifi" through those two settings
        // instead of the config file.
        wifiConfigured = apiNameByCameraName.containsKey("wifi_ssid") && apiNameByCameraName.containsKey("wifi_password");

        // Runs only when the raw status is idle or vf. In rtsp mode, a non-rtsp stream type is
        // switched to rtsp (after stopping a running viewfinder), and an idle camera gets a forced
        // stop. Otherwise a running viewfinder is stopped and the stream type set to none. The
        // results of the setSettingValue calls here are not checked.
        if (videoStatus != null) {
            if (videoStatus.equals("idle") || videoStatus.equals("vf")) {
                if (rtspMode) {
                    if (stream != null) {
                        if (!stream.equals("rtsp")) {
                            if (!videoStatus.equals("idle")) {
                                response = stopStreaming(timeout);
                                if (!response.get("errorCode").equals(0))
                                    return response;
                                videoStatus = "idle";
                            }
                            setSettingValue("stream_type", "rtsp", false, timeout);
                        }
                    }
                    if (videoStatus.equals("idle")) {
                        response = forceStreamStop(timeout);
                        if (!response.get("errorCode").equals(0))
                            return response;
                    }
                } else {
                    if (!videoStatus.equals("idle")) {
                        response = stopStreaming(timeout);
                        if (!response.get("errorCode").equals(0))
                            return response;
                    }
                    if (stream != null && !stream.equals("none")) {
                        setSettingValue("stream_type", "none", false, timeout);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Converts raw camera values into the API forms; unmatched values come back trimmed. For
     * example, video_resolution "HDR 1080P 30fps 16:9" becomes "1080P 30fps 16:9 HDR", and
     * video_cyclic "3 Minutes" becomes "3 min".
     */
    protected String normalizeValue(String sourceKey, String value) {
        if (sourceKey.equals("status")) {
            // Only "vf" is rewritten; any other status falls through to the final trim, already
            // lowercased.
            if ((value = value.trim().toLowerCase()).equals("vf")) {
                return "idle";
            }
        } else if (sourceKey.equals("tv_mode")) {
            value = value.trim().toUpperCase();
        } else if (sourceKey.equals("capture_mode")) {
            value = value.trim().toLowerCase();
            if (value.equals("precise quality")) {
                return "normal";
            } else if (value.equals("precise quality cont.")) {
                return "continue";
            } else if (value.equals("burst quality cont.")) {
                return "burst1";
            } else if (value.equals("burst mode")) {
                return "burst2";
            }
        } else if (sourceKey.equals("video_resolution")) {
            String[] pieces = value.trim().split(" ");
            if (pieces.length == 4 && pieces[0].equals("HDR")) {
                return pieces[1] + " " + pieces[2] + " " + pieces[3] + " " + pieces[0];
            }
        } else if (sourceKey.equals("video_quality")) {
            value = value.trim().toLowerCase();
            if (value.equals("s.fine")) {
                return "super fine";
            }
        } else if (sourceKey.equals("video_cyclic") || sourceKey.equals("photo_selftimer") || sourceKey.equals("auto_poweroff") || sourceKey.equals("auto_screen_poweroff")) {
            // The full words minute, second and hour are checked first; then a lone letter s, m or
            // h is expanded. "10S" is lowercased to "10s" and becomes "10 sec", and "2 Hours"
            // becomes "2 hour".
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
                return value.replace(" ", "").replace("s", " sec");
            } else if (!value.contains("s") && value.contains("m") && !value.contains("h")) {
                return value.replace(" ", "").replace("m", " min");
            } else if (!value.contains("s") && !value.contains("m") && value.contains("h")) {
                return value.replace(" ", "").replace("h", " hour");
            }
        } else if (sourceKey.equals("sensor_sensitivity")) {
            value = value.trim().toLowerCase();
            if (value.equals("mid")) {
                return "medium";
            } else if (value.equals("disable")) {
                return "off";
            }
        } else if (sourceKey.equals("photo_resolution")) {
            // Parentheses are removed and the first two words swapped, so "12M (4000x3000) 4:3"
            // becomes "4000x3000 12M 4:3"; values that do not split into three words are only
            // trimmed.
            String[] pieces = value.trim().replace("(", "").replace(")", "").split(" ");
            if (pieces.length == 3) {
                return pieces[1] + " " + pieces[0] + " " + pieces[2];
            }
        } else if (sourceKey.equals("photo_quality")) {
            value = value.trim().toLowerCase();
            if (value.equals("s.fine")) {
                return "super fine";
            }
        } else if (sourceKey.equals("language")) {
            // Language names in several spellings collapse to two-letter codes; any other name
            // comes back uppercased.
            value = value.trim().toUpperCase();
            if (value.equals("ENGLISH")) {
                return "EN";
            } else if (value.equals("SIMPLIFIED_CHINESE") || value.equals("CHINESESIMPLE") || value.equals("SIMPLIFIED CHINESE")) {
                return "SC";
            } else if (value.equals("TRADITIONAL_CHINESE") || value.equals("CHINESECOMPLEX") || value.equals("TRADITIONAL CHINESE")) {
                return "TC";
            } else if (value.equals("RUSSIAN") || value.equals("RUSSIA")) {
                return "RU";
            } else if (value.equals("JAPANESE")) {
                return "JA";
            } else if (value.equals("FRENCH")) {
                return "FR";
            } else if (value.equals("GERMAN")) {
                return "DE";
            } else if (value.equals("DUTCH")) {
                return "NL";
            } else if (value.equals("PORTUGUESE")) {
                return "PT";
            } else if (value.equals("SPANISH")) {
                return "ES";
            } else if (value.equals("KOREAN")) {
                return "KO";
            } else if (value.equals("ITALIAN")) {
                return "IT";
            }
        } else if (sourceKey.equals("mode")) {
            value = value.toLowerCase();
            if (value.equalsIgnoreCase("photo mode")) {
                return "photo";
            } else if (value.equalsIgnoreCase("video mode")) {
                return "video";
            }
        } else if (sourceKey.equals("photo_burst")) {
            // "3 Pics" becomes "3"; the value is lowercased and returned without a trim.
            return value.toLowerCase().replace(" pics", "");
        } else if (sourceKey.contains("stamp")) {
            // Any key containing "stamp" gets " and " replaced by a slash, so "Date and Time"
            // becomes "date/time".
            return value.toLowerCase().replace(" and ", "/");
        }
        return value.trim();
    }

    @Override
    protected HashMap<String, Object> queryValue(String path, int timeout) {
        HashMap<String, Object> result;
        String name, type;
        if (path == null) {
            return errorResult(-5);
        }
        if (!path.endsWith("/")) {
            path += "/";
        }
        result = getPassword(timeout);
        if (result.get("errorCode").equals(0)) {
            String infoPath = (String) result.get("param");
            if (!valuesMatch(path, infoPath)) {
                result = removeFile(path, timeout);
                if (!result.get("errorCode").equals(0)) {
                    return result;
                }
            }
            result = sendRequest(buildJsonCommand("msg_id", 1282, "param", "-D -S"), 1282, false, timeout == -1 ? 20000 : timeout);
            if (result.get("errorCode").equals(0)) {
                try {
                    JSONArray array = new JSONArray(result.get("listing").toString());
                    ArrayList<HashMap<String, Object>> listings = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        // Each entry is a single-key object whose value looks like "<size>
                        // bytes|<time>"; the size has " bytes" removed. Entries that do not split
                        // into exactly two parts keep only their name and path.
                        name = json.names().optString(0);
                        type = path + name;
                        String descString = json.optString(name);
                        String[] details;
                        if (descString != null) {
                            details = descString.split("\\|");
                        } else {
                            details = new String[]{};
                        }

                        HashMap<String, Object> element = new HashMap<>();
                        element.put("name", name);
                        element.put("path", type);
                        if (details.length == 2) {
                            type = details[0].replace(" bytes", "");
                            String time = details[1];
                            element.put("date", time);
                            element.put("size", type);
                        }
                        listings.add(element);
                    }
                    // The list goes under "param" with errorCode 0; a malformed listing gives -6
                    // instead.
                    return errorResult(0, "param", listings);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                result = errorResult(-6);
            }
        }
        return result;
    }

    protected  HashMap<String, Object> readFile(String resourcePath, long offset, long fetchSize, int timeout) {
        // Asks for file content from offset with msg_id 1285. The full file download reads the
        // reply's size field to set the task's total.
        if (resourcePath == null) {
            return errorResult(-5);
        }

        return sendRequest(buildJsonCommand(
                "msg_id", 1285, "param", resourcePath, "offset", offset, "fetch_size", fetchSize),
                1285, false, timeout);
    }

    protected HashMap<String, Object> writeFile(String resourcePath, long size, String md5sum, long offset, int timeout) {
        // Announces an upload with msg_id 1286, giving the remote path, total size, MD5 and
        // offset; uploadFile treats any non-zero errorCode as UPLOAD_FAIL.
        if (resourcePath == null) {
            return errorResult(-5);
        }

        return sendRequest(buildJsonCommand("msg_id", 1286, "param", resourcePath, "size", size, "md5sum", md5sum, "offset", offset), 1286, false, timeout);
    }

    @Override
    protected HashMap<String, Object> queryPair(String name, String value, int timeout) {
        // The public setter always stops the viewfinder first and, in rtsp mode, forces a stream
        // stop afterwards.
        return setSettingValue(name, value, true, timeout);
    }

    protected HashMap<String, Object> setSettingValue(String name, String value, boolean restart, int timeout) {
        if (name == null) {
            return errorResult(-5);
        }

        String[] tmp;
        HashMap<String, Object> result, res;
        boolean reset = false;

        // Read-only extras are refused with -5.
        if (name.equals("zoom_max") || name.equals("camera_free") || name.equals("battery_level")) {
            return errorResult(-5);
        } else if (name.equals("zoom_current")) {
            if (value == null) {
                return errorResult(-5);
            }
            // Zoom is set through msg_id 14 with type "fast" and the requested value.
            result = putFile("fast", value, timeout);
        } else if (name.equals("format")) {
            // format sends msg_id 4, and the given value is not used.
            result = getStorageStatus(timeout);
        } else if (name.equals("wifi") && !wifiConfigured) {
            if (value == null) {
                return errorResult(-5);
            }
            tmp = value.split("\\|");
            if (tmp.length == 2) {
                result = updateConfigFile(timeout, "ESSID=", tmp[0], "PASSWORD=", tmp[1], "AP_SSID=", tmp[0], "AP_PASSWD=", tmp[1]);
            } else {
                return errorResult(-5);
            }
        } else {
            // camera_reset with a null, empty or "on" value is sent as "on" and counted as a
            // reset, which skips the forced stream stop afterwards.
            reset = name.equals("camera_reset") && (value == null || value.equals("") || value.equals("on"));
            if (reset) {
                value = "on";
            }
            // With restart, the viewfinder is stopped first; stopStreaming also raises event 34
            // and waits for its acknowledgement.
            if (restart) {
                result = stopStreaming(timeout);
                if (!result.get("errorCode").equals(0)) {
                    return result;
                }
            }
            // With wifiConfigured set, the pair is split and written as wifi_ssid then
            // wifi_password, stopping at the first failure.
            if (name.equals("wifi")) {
                if (value != null) {
                    tmp = value.split("\\|");
                    if (tmp.length == 2) {
                        result = setSettingValue("wifi_ssid", tmp[0], false, timeout);
                        if (result.get("errorCode").equals(0)) {
                            result = setSettingValue("wifi_password", tmp[1], false, timeout);
                        }
                    } else {
                        result = errorResult(-5);
                    }
                } else {
                    result = errorResult(-5);
                }
            } else {
                if (value != null) {
                    // Name and value are sent in the camera's own wording through toCameraName and
                    // reverseMapValue with msg_id 2; a null value sends no param.
                    result = sendRequest(buildJsonCommand("msg_id", 2, "type", toCameraName(name), "param", reverseMapValue(name, value)), 2, false, timeout);
                } else {
                    result = sendRequest(buildJsonCommand("msg_id", 2, "type", toCameraName(name)), 2, false, timeout);
                }
            }
            res = null;
            // The forced stop is sent even when the set failed, but its own failure is reported
            // only when the set itself succeeded.
            if (!reset && restart && rtspMode) {
                res = forceStreamStop(timeout);
            }
            Object errorCode = result.get("errorCode");
            if (!errorCode.equals(0)) {
                // A -13 from the set is reported as -30, the same rewrite stopStreaming applies.
                if (errorCode.equals(-13)) {
                    result.put("errorCode", -30);
                }
                return result;
            }
            if (res != null && !res.get("errorCode").equals(0)) {
                return res;
            }
        }

        // Only the zoom, format and config-file branches can still fail here; their param is
        // removed before returning.
        if (!result.get("errorCode").equals(0)) {
            result.remove("param");
            return result;
        } else {
            // Wifi-related names succeed with a marker saying the change takes effect after the
            // camera restarts its wifi.
            if (name.equals("wifi") || name.equals("wifi_ssid") || name.equals("wifi_password") || name.equals("wifi_station") || name.equals("wifi_station_ssid") || name.equals("wifi_station_password") || name.equals("wifi_mode")) {
                return errorResult(0, "type", name, "param", "reset_after_camera_wifi_restart");
            } else if (name.equals("wifi_reconnect") || name.equals("camera_reset")) {
                // The token is cleared first, so fetchResult skips msg_id 258 and only closes.
                // After 200 ms the listener is detached and its pause() is called.
                sessionToken = -1;
                fetchResult(timeout);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            FileTransferHandler listener = CameraClient.this.listener;
                            CameraClient.this.listener = null;
                            listener.pause();
                        }
                    }
                }).start();
                return errorResult(0, "type", name, "param", "reset_immediate");
            } else {
                return errorResult(0, "type", name);
            }
        }
    }

    @Override
    public HashMap<String, Object> connect(String url, byte[] rawProfile, boolean rtspMode, int timeout) {
        // Returns -7 without touching the socket when AmbaController.isRunning() is false.
        if (!AmbaController.isRunning()) {
            return errorResult(-7);
        }
        // With session.gatt set, the session is marked cancelled and success is returned without
        // connecting.
        if (session.gatt != null) {
            session.cancelled = true;
            return errorResult(0);
        }
        connected = false;
        // A socket that already reports port 7878 is reused; otherwise a new connect is tried with
        // 1000 as its last argument.
        if (connection.getPort() == 7878 || connection.connect(url, 7878, 1000)) {
            connection.setCloseListener(this);
            closed = false;
            hostAddress = url;
            this.rtspMode = rtspMode;
            // Reading has to start before initialize, since each of its requests gets its reply
            // through the data listener.
            startReading();
            HashMap<String, Object> result = initialize(timeout);
            if (result.get("errorCode").equals(0)) {
                connected = true;
            } else {
                // A failed initialize tears the connection down through fetchResult but still
                // returns initialize's own error.
                fetchResult(timeout);
            }
            return result;
        }
        // A failed connect also runs fetchResult, so queues and state are cleared, and then
        // returns -2.
        fetchResult(timeout);
        return errorResult(-2);
    }

    @Override
    public void onTaskFinished(TransferQueue queue, DownloadTask task, long start, long total, TransferStatus status) {
        Object tag = task.userInfo;
        // Config-file transfers never reach the listener; they only drive configWaiter, and are
        // ignored once it is null.
        if (tag != null && tag.equals(WIFI_CONFIG_TAG)) {
            if (configWaiter == null) {
                return;
            }
            // Progress states are ignored. Any other non-success status fails the latch with -18
            // for a missing source and -13 otherwise.
            if (status == TransferStatus.DOWNLOADED || status == TransferStatus.UPLOADED) {
                configWaiter.pause();
            } else if (!(status == TransferStatus.DOWNLOADING || status == TransferStatus.UPLOADING)) {
                configWaiter.setValue(status == TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND ? -18 : -13);
                configWaiter.resume();
            }
            return;
        }
        if (listener != null) {
            if (task.mediaType == DownloadTask.MediaType.MEDIA_TYPE_FILE) {
                listener.onFileTransfer(task.userInfo, task.localFile, task.remotePath, start, total, task.extras, status);
            } else if (task.mediaType == DownloadTask.MediaType.MEDIA_TYPE_THUMB) {
                // Thumbnail progress is not forwarded; only the final status reaches the listener,
                // together with task.done.
                if (status != TransferStatus.DOWNLOADING) {
                    listener.onThumbTransfer(task.userInfo, task.localFile, task.remotePath, start, total, task.extras, task.done, status);
                }
            }
        }
    }

    @Override
    protected void setListener(FileTransferHandler listener) {
        this.listener = listener;
    }

    @Override
    protected void sendFile(final Object userTag, final File attachment, final String resourcePath, final boolean update, final int offset, final int timeout) {
        if (attachment == null || resourcePath == null) {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    TransferStatus error;
                    DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_THUMB, userTag, attachment, resourcePath);
                    if (attachment == null) {
                        error = TransferStatus.DOWNLOAD_FILE_CREATE_FAIL;
                    } else {
                        error = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                    }
                    onTaskFinished(null, task, 0, -1, error);
                }
            });
            return;
        }

        transferQueue.enqueueSocketDownload(DownloadTask.MediaType.MEDIA_TYPE_THUMB, userTag, attachment, resourcePath, update, offset, hostAddress, 8787, false, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
            @Override
            public void prepare(DownloadTask task, TransferResult state) {
                // The downloaded file passes only when its MD5 equals remoteMd5, ignoring spaces
                // and case; otherwise it is deleted and marked DOWNLOAD_FAIL.
                String md5sum = Utils.md5File(task.localFile);
                if (remoteMd5 != null && remoteMd5.toString().replace(" ", "").equalsIgnoreCase(md5sum)) {
                    state.pause();
                } else {
                    task.localFile.delete();
                    state.setStatus(TransferStatus.DOWNLOAD_FAIL);
                }
            }

            @Override
            public boolean resume(DownloadTask task, TransferResult state) {
                TransferStatus status = null;
                // Every field of the msg_id 1026 reply except errorCode goes into task.extras. A
                // media_type of "mov" sets task.done, which picks the "idr" thumbnail type instead
                // of "thumb".
                HashMap<String, Object> result = getFileDetails(task.remotePath, timeout);
                if (result.get("errorCode").equals(0)) {
                    Iterator<Map.Entry<String, Object>> iterator = result.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> entry = iterator.next();
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (key.equals("media_type")) {
                            task.done = value.equals("mov");
                        } else if (key.equals("errorCode")) {
                            continue;
                        }
                        task.extras.put(key, value.toString());
                    }
                }
                result = getThumbnail(task.remotePath, task.done ? "idr" : "thumb", timeout);
                // -13 fails the task. A reply with a size stores remoteMd5 for prepare, sets
                // totalSize and pauses the state; a reply without size gives
                // DOWNLOAD_SOURCE_NOT_FOUND.
                if (result.get("errorCode").equals(-13)) {
                    status = TransferStatus.DOWNLOAD_FAIL;
                } else {
                    remoteMd5 = result.get("md5sum");
                    Object size = result.get("size");
                    if (size != null) {
                        task.totalSize = Long.parseLong(size.toString());
                        state.pause();
                        return true;
                    } else {
                        status = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                    }
                }
                state.setStatus(status);
                return true;
            }

            @Override
            public void stop(DownloadTask task, TransferResult state) {
                // Thumbnail downloads report that they cannot be stopped.
                state.setStatus(TransferStatus.DOWNLOAD_CANNOT_STOP);
            }
        });
    }

    @Override
    protected void sendFileWithFlag(final Object userTag, final File attachment, final String resourcePath, final boolean update, final int offset, final boolean reduceSize, final int timeout) {
        if (attachment == null || resourcePath == null) {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    TransferStatus error;
                    DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, userTag, attachment, resourcePath);
                    if (attachment == null) {
                        error = TransferStatus.DOWNLOAD_FILE_CREATE_FAIL;
                    } else {
                        error = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                    }
                    onTaskFinished(null, task, 0, -1, error);
                }
            });
            return;
        }

        transferQueue.enqueueSocketDownload(DownloadTask.MediaType.MEDIA_TYPE_FILE, userTag, attachment, resourcePath, update, offset, hostAddress, 8787, reduceSize, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
            @Override
            public void prepare(DownloadTask task, TransferResult state) {
                // Waits on transferTask for the camera's get_file_complete notice, which
                // handleNotification turns into a pause. A timeout gives DOWNLOAD_FAIL; otherwise
                // the status set on the latch is used.
                int wait = 10000;
                transferTask.awaitTimeout(timeout == -1 ? wait : timeout);
                if (transferTask.isPaused())
                    state.pause();
                else
                    state.setStatus(transferTask.isTimedOut() ? TransferStatus.DOWNLOAD_FAIL : transferTask.getStatus());
            }

            @Override
            public boolean resume(DownloadTask task, TransferResult state) {
                // A new latch is created before the read request, so the completion notice pauses
                // this transfer's latch.
                transferTask = new TransferResult();
                HashMap<String, Object> result = getFileDetails(task.remotePath, timeout);
                if (result.get("errorCode").equals(0)) {
                    Iterator<Map.Entry<String, Object>> iterator = result.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> entry = iterator.next();
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (key.equals("errorCode")) {
                            continue;
                        } else {
                            task.extras.put(key, value.toString());
                        }
                    }
                }
                // The offset is the local file's current length, so a partly downloaded file
                // continues from where it stopped; the reply's size becomes the task total.
                result = readFile(task.remotePath, task.localFile.length(), 0, timeout);
                TransferStatus status = null;
                if (result.get("errorCode").equals(-13)) {
                    status = TransferStatus.DOWNLOAD_FAIL;
                } else {
                    Object size = result.get("size");
                    if (size != null) {
                        task.totalSize = Long.parseLong(size.toString());
                        state.pause();
                        return true;
                    } else {
                        status = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                    }
                }
                state.setStatus(status);
                return true;
            }

            @Override
            public void pauseAt(DownloadTask task, long position, TransferResult state) {
                // Asks with msg_id 1287 how far the camera got and stores that as remoteOffset.
                // Without a transferred_size field the task reports it cannot stop.
                HashMap<String, Object> result = getFileSize(task.remotePath, timeout);
                Object transferredSize = result.get("transferred_size");
                if (transferredSize != null) {
                    task.remoteOffset = Long.parseLong(transferredSize.toString());
                    state.pause();
                } else {
                    state.setStatus(TransferStatus.DOWNLOAD_CANNOT_STOP);
                }
            }
        });
    }

    @Override
    protected void setOption(String task, boolean includeMedia, int mode) {
        // Cancels queued full-file socket downloads for the given task; the mode argument is not
        // passed on.
        transferQueue.cancelTasks(TransferTask.TaskType.SOCKET_DOWNLOAD, DownloadTask.MediaType.MEDIA_TYPE_FILE, task, includeMedia, true);
    }

    @Override
    protected boolean isSupported(String tag) {
        // Reports whether a thumbnail download with this tag is still queued.
        return transferQueue.hasTask(TransferTask.TaskType.SOCKET_DOWNLOAD, DownloadTask.MediaType.MEDIA_TYPE_THUMB, tag);
    }

    protected String toApiName(String name) {
        // Trims and lowercases, then folds camera aliases onto one API name; "Video_Loop_Rec" and
        // "video_duration" both become "video_cyclic". Unknown names come back lowercased.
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
        }
        return name;
    }

    @Override
    protected HashMap<String, Object> fetchParams(int timeout) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();

        HashMap<String, Object> item = new HashMap<>();
        item.put("description", "main");
        item.put("param", String.format(Locale.ENGLISH, "rtsp://%s/live", hostAddress));
        result.add(item);

        return errorResult(0, "param", result);
    }

    @Override
    protected HashMap<String, Object> queryParam(String name, int timeout) {
        if (name == null) {
            return errorResult(-5);
        }
        HashMap<String, Object> result;
        if (name.equals("zoom_max")) {
            result = getZoomMax(timeout);
        } else if (name.equals("zoom_current")) {
            result = getZoomCurrent(timeout);
        } else if (name.equals("camera_free")) {
            result = getCameraFree(timeout);
        } else if (name.equals("battery_level")) {
            result = getBatteryLevel(timeout);
        } else if (name.equals("format") || name.equals("camera_reset")) {
            result = errorResult(0, "param", "");
        } else if (name.equals("wifi")) {
            // With wifiConfigured, reads ssid and password through the generic branch and joins
            // them as "ssid|password"; otherwise, or if either value is null, returns an empty
            // param.
            if (wifiConfigured) {
                result = queryParam("wifi_ssid", timeout);
                if (!result.get("errorCode").equals(0)) {
                    return result;
                }
                String ssid = (String) result.get("param");
                result = queryParam("wifi_password", timeout);
                if (!result.get("errorCode").equals(0)) {
                    return result;
                }
                String password = (String) result.get("param");
                if (ssid != null && password != null) {
                    result = errorResult(0, "param", ssid + "|" + password);
                } else {
                    result = errorResult(0, "param", "");
                }
            } else {
                result = errorResult(0, "param", "");
            }
        } else {
            result = sendRequest(buildJsonCommand("msg_id", 1, "type", toCameraName(name)), 1, false, timeout);
            if (!result.get("errorCode").equals(0)) {
                return result;
            }
            Object value = result.get("param");
            if (value == null) {
                return errorResult(-6);
            }
            String normalized = normalizeValue(name, (String) value);
            result = errorResult(0, "param", normalized);
        }
        if (result.get("errorCode").equals(0)) {
            result.put("type", name);
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> queryParamPair(String name, String value, int timeout) {
        if (name == null) {
            return errorResult(-5);
        }
        return errorResult(0, "param", String.format(Locale.ENGLISH, "rtsp://%s%s", hostAddress, HttpRequest.urlEncode(name)));
    }

    protected void uploadFile(final Object userTag, final File attachment, final String resourcePath, final boolean update, final int offset, final int timeout) {
        // Rejects a missing file, a null path or a path ending in "/" on the main thread. An
        // existing file means the path was bad, so the status is UPLOAD_FAIL; otherwise it is
        // UPLOAD_SOURCE_NOT_FOUND.
        if (attachment == null || !attachment.exists() || resourcePath == null || resourcePath.endsWith("/")) {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    TransferStatus error;
                    DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, userTag, attachment, resourcePath);
                    if (attachment != null && attachment.exists()) {
                        error = TransferStatus.UPLOAD_FAIL;
                    } else {
                        error = TransferStatus.UPLOAD_SOURCE_NOT_FOUND;
                    }
                    onTaskFinished(null, task, 0, -1, error);
                }
            });
            return;
        }

        transferQueue.enqueueSocketUpload(DownloadTask.MediaType.MEDIA_TYPE_FILE, userTag, attachment, resourcePath, update, offset, hostAddress, 8787, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
            @Override
            public void prepare(DownloadTask task, TransferResult state) {
                int wait = 10000;
                // Waits for put_file_complete or put_file_fail, both routed through
                // handleNotification; a timeout gives UPLOAD_FAIL.
                transferTask.awaitTimeout(timeout == -1 ? wait : timeout);
                if (transferTask.isPaused()) {
                    state.pause();
                } else {
                    state.setStatus(transferTask.isTimedOut() ? TransferStatus.UPLOAD_FAIL : transferTask.getStatus());
                }
            }

            @Override
            public boolean resume(DownloadTask task, TransferResult state) {
                // A fresh latch comes first, then the msg_id 1286 announcement with the MD5. A
                // null MD5 or a rejected announcement fails the upload before any data moves.
                transferTask = new TransferResult();

                String md5sum = Utils.md5File(task.localFile);
                if (md5sum == null || !writeFile(task.remotePath, task.localFile.length(), md5sum, 0, timeout).get("errorCode").equals(0)) {
                    state.setStatus(TransferStatus.UPLOAD_FAIL);
                } else {
                    state.pause();
                }

                return true;
            }

            @Override
            public void stop(DownloadTask task, TransferResult state) {
                // Uploads report that they cannot be stopped.
                state.setStatus(TransferStatus.UPLOAD_CANNOT_STOP);
            }
        });
    }

    @Override
    protected HashMap<String, Object> fetchStatus(int timeout) {
        notifyListener(34, null);
        return sendRequest(buildJsonCommand("msg_id", 513), 513, false, timeout);
    }

    @Override
    protected HashMap<String, Object> queryStatus(String name, int timeout) {
        if (name == null) {
            return errorResult(-5);
        }
        String value = "";
        HashMap<String, Object> result;
        // Once registered, the extras are answered locally with fixed permissions. wifi describes
        // two '|'-separated fields with per-field length ranges and character sets.
        if (apiNameByCameraName.containsKey(name)) {
            if (name.equals("zoom_max") || name.equals("camera_free") || name.equals("battery_level")) {
                return errorResult(0, "type", name, "param", "", "permission", "readonly");
            } else if (name.equals("zoom_current")) {
                return errorResult(0, "type", name, "param", "", "permission", "settable");
            } else if (name.equals("format")) {
                return errorResult(0, "type", name, "param", "", "permission", "setonly");
            } else if (name.equals("wifi")) {
                return errorResult(0, "type", name, "param", "ssid|password", "permission", "setonly",
                        "limit_length", "1-32|8-32", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
        }
        String permission = null;
        // msg_id 9 returns the option list and permission for the camera's name of this setting.
        result = sendRequest(buildJsonCommand("msg_id", 9, "param", toCameraName(name)), 9, false, timeout);
        if (result.get("errorCode").equals(0)) {
            JSONArray array = null;
            String[] options = null;
            try {
                Object rawOptions = result.get("options");
                if (rawOptions != null) {
                    array = new JSONArray(rawOptions.toString());
                    options = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        options[i] = array.optString(i);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            permission = (String) result.get("permission");
            if (options != null) {
                // camera_clock gets a date-time pattern in place of options, and camera_reset gets
                // an empty value.
                if (name.equals("camera_clock")) {
                    value = "yyyy-MM-dd HH:mm:ss";
                } else if (!name.equals("camera_reset")) {
                    // For status, a permission containing ';' is treated as the option list, and
                    // the permission becomes readonly.
                    if (name.equals("status") && permission != null && permission.contains(";")) {
                        options = permission.split(";");
                        permission = "readonly";
                    }
                    ArrayList<String> list = new ArrayList<>();
                    // Options are normalized with duplicates removed, then joined with a trailing
                    // ';' ("S.Fine","Fine" give "super fine;fine;"). Each normalized value records
                    // its first raw option for reverseMapValue.
                    for (String option : options) {
                        String n = normalizeValue(name, option);
                        if (!list.contains(n)) {
                            list.add(n);
                            value += n + ";";
                            valueByKey.put(name + "," + n, option);
                        }
                    }
                }
            } else {
                // Without options, the current value comes from queryParam; if that fails, param
                // is left out.
                result = queryParam(name, timeout);
                if (result.get("errorCode").equals(0)) {
                    value = (String) result.get("param");
                } else {
                    value = null;
                }
            }
            result = errorResult(0, "type", name);
            if (value != null) {
                result.put("param", value);
            }
            if (permission != null) {
                result.put("permission", permission);
            }
            // Fixed length ranges and character sets are added for the SSID, password and driverid
            // settings.
            if (name.equals("wifi_ssid")) {
                result.put("limit_length", "1-32");
                result.put("limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
            } else if (name.equals("wifi_password")) {
                result.put("limit_length", "8-32");
                result.put("limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
            } else if (name.equals("driverid")) {
                result.put("limit_length", "0-9");
                result.put("limit_character", " !\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
            }
            return result;
        }
        return result;
    }

    protected HashMap<String, Object> putFile(String type, String param, int timeout) {
        // Sends msg_id 14 with the given type and param; setSettingValue uses it for zoom.
        return sendRequest(buildJsonCommand("msg_id", 14, "type", type, "param", param), 14, false, timeout);
    }

    @Override
    public void onClosed() {
        // The latch is installed at once so that new requests wait for the reconnect. The
        // background thread tries up to 3 times, 500 ms apart, cancelling pending requests each
        // round, and gives up early once waiter.isDone() reports the latch finished.
        final WaitLatch waiter = connectWaiter = new WaitLatch();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int value = 3;
                for (int i = value; i != 0; i--) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    requestSender.cancelAll();
                    if (waiter.isDone()) {
                        connectWaiter = null;
                        return;
                    }

                    if (connection.connect(hostAddress, 7878, 1000)) {
                        // If the latch finished while connecting, the fresh socket is closed again
                        // through fetchResult.
                        if (waiter.isDone()) {
                            connectWaiter = null;
                            fetchResult(10000);
                            return;
                        }
                        // The last flag skips the wait on this same latch. A successful reply
                        // stores the new token in both the field and session, then pauses the
                        // latch so waiting requests continue, and calls listener.cancel().
                        HashMap<String, Object> result = sendRequestWithRetry(buildJsonCommand("token", 0, "msg_id", 257), 257, false, 10000, true);
                        if (result.get("errorCode").equals(0)) {
                            session.sessionToken = sessionToken = (int) result.get("param");
                            connectWaiter = null;
                            waiter.pause();
                            if (listener != null) {
                                listener.cancel();
                            }
                            return;
                        }
                    } else if (waiter.isDone()) {
                        connectWaiter = null;
                        return;
                    }
                }
                // After three failed tries the latch is resumed so waiting requests return -3. The
                // token is cleared so fetchResult only closes, and the listener is detached and
                // paused.
                connectWaiter = null;
                waiter.resume();
                sessionToken = -1;
                fetchResult(0);
                if (listener != null) {
                    FileTransferHandler listener = CameraClient.this.listener;
                    CameraClient.this.listener = null;
                    listener.pause();
                }
            }
        }).start();
    }

    @Override
    protected HashMap<String, Object> fetchInfo(int timeout) {
        notifyListener(34, null);
        return sendRequest(buildJsonCommand("msg_id", 514), 514, false, timeout);
    }

    @Override
    protected HashMap<String, Object> queryInfo(String name, int timeout) {
        if (name == null) {
            return errorResult(-5);
        }
        return sendRequest(buildJsonCommand("msg_id", 1281, "param", name), 1281, false, timeout);
    }

    protected HashMap<String, Object> getThumbnail(String resourcePath, String thumbType, int timeout) {
        // The thumbnail download chooses the type "idr" or "thumb"; the reply's size and md5sum
        // drive that transfer.
        if (resourcePath == null) {
            return errorResult(-5);
        }
        return sendRequest(buildJsonCommand("msg_id", 1025, "param", resourcePath, "type", thumbType), 1025, false, timeout);
    }

    @Override
    protected HashMap<String, Object> fetchData(int timeout) {
        HashMap<String, Object> result = sendRequest(buildJsonCommand("msg_id", 515), 515, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                result = errorResult(0, "param", param.toString());
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> queryData(String name, int timeout) {
        // Only a null name fails; any other name succeeds with no request.
        if (name == null) {
            return errorResult(-5);
        }
        return errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchConfig(int timeout) {
        return sendRequest(buildJsonCommand("msg_id", 769), 769, false, timeout);
    }

    @Override
    protected void setConfig(String name, int localHourOfDay) {
        // Cancels queued thumbnail downloads tagged with name; localHourOfDay is not passed on.
        transferQueue.cancelTasks(TransferTask.TaskType.SOCKET_DOWNLOAD, DownloadTask.MediaType.MEDIA_TYPE_THUMB, name, true, false);
    }

    @Override
    protected HashMap<String, Object> fetchState(int timeout) {
        return sendRequest(buildJsonCommand("msg_id", 770), 770, false, timeout);
    }

    protected HashMap<String, Object> removeFile(String path, int timeout) {
        // Sends msg_id 1283 with the path; queryValue calls it when the path differs from the
        // camera's pwd.
        if (path == null) {
            return errorResult(-5);
        }
        return sendRequest(buildJsonCommand("msg_id", 1283, "param", path), 1283, false, timeout);
    }

    @Override
    protected HashMap<String, Object> fetchNetwork(int timeout) {
        HashMap<String, Object> result = errorResult(0);
        if (pendingAlert) {
            result = sendRequest(buildJsonCommand("msg_id", 9999, "rval", 0), null, false, timeout);
            pendingAlert = false;
        } else if (pendingEvent) {
            result = sendRequest(buildJsonCommand("msg_id", PASSWORD_NOTIFICATION, "rval", 0), null, false, timeout);
            pendingEvent = false;
        }
        return result;
    }

    protected HashMap<String, Object> getFileDetails(String path, int timeout) {
        // Sends msg_id 1026; both download paths copy its fields into task.extras.
        if (path == null) {
            return errorResult(-5);
        }
        return sendRequest(buildJsonCommand("msg_id", 1026, "param", path), 1026, false, timeout);
    }

    @Override
    protected HashMap<String, Object> fetchDevice(int timeout) {
        // Succeeds with no request or data, as do fetchChannel and fetchMode.
        return errorResult(0);
    }

    protected HashMap<String, Object> getFileSize(String path, int timeout) {
        // Sends msg_id 1287; pauseAt reads transferred_size from the reply.
        if (path == null) {
            return errorResult(-5);
        }
        return sendRequest(buildJsonCommand("msg_id", 1287, "param", path), 1287, false, timeout);
    }

    @Override
    protected HashMap<String, Object> fetchChannel(int timeout) {
        return errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchMode(int timeout) {
        return errorResult(0);
    }

    @Override
    protected void reset(int code) {
        // Acknowledges the wait in notifyListener; only codes 34 and 59 have one, so other codes
        // are ignored.
        if (code == 34 || code == 59) {
            if (viewfinderWaiter != null) {
                viewfinderWaiter.pause();
            }
        }
    }

    protected HashMap<String, Object> getOperatingMode(int timeout) {
        // Its reply becomes the base of connect's result and is cached in session.parameters.
        return sendRequest(buildJsonCommand("msg_id", 11), 11, false, timeout);
    }

    protected HashMap<String, Object> forceStreamStop(int timeout) {
        // Asks for the raw reply so rval can be inspected. On -14 a plain msg_id 259 is sent and
        // the forced stop retried once, returning the retry's translated result. -21 gives -30,
        // and anything else is translated normally.
        HashMap<String, Object> result = sendRequest(buildJsonCommand("msg_id", 259, "param", "none_force"), 259, true, timeout);
        if (result.get("errorCode").equals(0)) {
            Object rval = result.get("rval");
            if (rval != null && rval.equals(-14)) {
                sendRequest(buildJsonCommand("msg_id", 259), 259, false, timeout);
                return sendRequest(buildJsonCommand("msg_id", 259, "param", "none_force"), 259, false, timeout);
            } else if (rval != null && rval.equals(-21)) {
                return errorResult(-30);
            }
            result = translateResult(result);
        }
        return result;
    }

    protected HashMap<String, Object> stopStreaming(int timeout) {
        // On success the listener gets event 34 and this call waits for its acknowledgement; -13
        // is reported as -30.
        HashMap<String, Object> result = sendRequest(buildJsonCommand("msg_id", 260), 260, false, timeout);
        Object errorCode = result.get("errorCode");
        if (errorCode.equals(0)) {
            notifyListener(34, null);
        } else if (errorCode.equals(-13)) {
            result.put("errorCode", -30);
        }
        return result;
    }

    protected HashMap<String, Object> getStorageStatus(int timeout) {
        return sendRequest(buildJsonCommand("msg_id", 4), 4, false, timeout);
    }

    protected HashMap<String, Object> getZoomMax(int timeout) {
        // Returns the camera's param as a string, or -6 when the reply lacks one; getZoomCurrent
        // does the same with type "current".
        HashMap<String, Object> result = sendRequest(buildJsonCommand("msg_id", 15, "type", "max"), 15, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                result = errorResult(0, "param", param.toString());
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    protected HashMap<String, Object> getZoomCurrent(int timeout) {
        HashMap<String, Object> result = sendRequest(buildJsonCommand("msg_id", 15, "type", "current"), 15, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                result = errorResult(0, "param", param.toString());
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    protected HashMap<String, Object> getCameraFree(int timeout) {
        // The reported value is multiplied by 1024 and returned as text, so "2048" becomes
        // "2097152"; a missing or non-numeric value gives -6.
        HashMap<String, Object> result = sendRequest(buildJsonCommand("msg_id", 5, "type", "free"), 5, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                try {
                    result = errorResult(0, "param", Long.parseLong((param).toString()) * 1024 + "");
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    result = errorResult(-6);
                }
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    protected HashMap<String, Object> getBatteryLevel(int timeout) {
        HashMap<String, Object> result = sendRequest(buildJsonCommand("msg_id", 13), 13, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("param");
            if (param != null) {
                result = errorResult(0, "param", param.toString());
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    protected HashMap<String, Object> getPassword(int timeout) {
        // Returns the reply's "pwd" field under param; queryValue compares it with the requested
        // directory.
        HashMap<String, Object> result = sendRequest(buildJsonCommand("msg_id", 1284), 1284, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object param = result.get("pwd");
            if (param != null) {
                result = errorResult(0, "param", param.toString());
            } else {
                result = errorResult(-6);
            }
        }
        return result;
    }

    /**
     * Wraps either an outgoing command text or an incoming reply so both travel through
     * CommandQueue as the same response type.
     */
    private class JsonRequest extends HttpResponse2 {
        private String rawCommand;

        /**
         * Outgoing form: the command text only, with logging turned off.
         */
        public JsonRequest(String s) {
            super(s);
            logEnabled = false;
        }

        /**
         * Incoming form: the fields are flattened into one key/value array led by errorCode 0, so
         * {rval:0,param:5} becomes ["errorCode",0,"rval",0,"param",5]. translateResult then
         * inspects rval in the resulting map.
         */
        public JsonRequest(HashMap<String, Object> map, String rawCommand) {
            super(rawCommand);
            this.rawCommand = rawCommand;
            Object[] vs = new Object[2 * map.size() + 2];
            vs[0] = "errorCode";
            vs[1] = 0;
            int index = 2;
            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                vs[index++] = entry.getKey();
                vs[index++] = entry.getValue();
            }
            super.setErrorAndParams(0, vs);
        }

        @Override
        public String toString() {
            // For an incoming reply the raw JSON text is returned instead of the base class text.
            return rawCommand != null ? rawCommand : super.toString();
        }
    }
}

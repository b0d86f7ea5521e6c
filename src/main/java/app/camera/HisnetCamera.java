/*
 * Drives a Wi-Fi camera by sending CGI requests over HTTP, and translates between the app's
 * setting names and values and the camera's work modes and parameters. Entry points such as
 * connect, queryParam, queryPair and queryStatus lead into getSettingInternal, setSettingInternal
 * and getCapability. These build the CGI URLs and send them through doRequest, which also waits
 * out any reconnect that onClosed is running. queryAllSettings fills valueMap, permissionMap,
 * aliasMap and the mode flags during connect, and resetState clears them. A listener thread on
 * port 9000 receives pushed JSON events that end photo captures, and two TransferQueues download
 * thumbnails and files. connect must succeed before other calls, and fetchResult tears the session
 * down.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import app.device.net.CgiParser;
import app.device.net.CgiTag;
import app.device.net.HttpRequest;
import app.device.net.Logger;
import app.device.net.SocketClient;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives TransferQueue completion callbacks through onTaskFinished and socket-loss callbacks
 * through onClosed. Most methods return a HashMap built by errorResult whose errorCode entry is 0
 * on success and a negative code otherwise, and callers pass that map on unchanged at the first
 * failure.
 */
public class HisnetCamera extends Transport implements TransferQueue.QueueListener, SocketClient.CloseListener {
    /**
     * Log tag passed to Logger.verbose when a notification arrives.
     */
    private static final String TAG;

    static {
        TAG = "b";
    }

    /**
     * Last photo_burst value in app form, such as "10" after toAppValue stripped "_1" from "10_1",
     * or "off". Reading or writing photo_burst sets it, and fetchConfig reads it to lengthen its
     * wait for a burst shot.
     */
    private String burstInterval;
    /**
     * Reverse lookup from "type,appValue" to the camera's own value, filled by getCapability as it
     * converts each option. toCameraValue falls back to the app value itself when a key is
     * missing, so a setting's capability must be read before a translated value can be sent.
     */
    private HashMap<String, String> valueMap;
    /**
     * Permission per setting type ("settable", "readonly" or "setonly"), recorded by
     * queryAllSettings from getCapability. getSettingInternal answers setonly types with an empty
     * param, and setSettingInternal refuses readonly ones with -2.
     */
    private HashMap<String, String> permissionMap;
    /**
     * Filled only with identity pairs by queryAllSettings, so resolveAlias returns its input. Its
     * key set is also the list of settings that the short refresh in queryAllSettings reads again.
     */
    private HashMap<String, String> aliasMap;
    /**
     * Supplies the phone's IP address that registerClient and unregisterClient send to the
     * camera's client CGI.
     */
    private WifiHelper network;
    /**
     * Listening socket on port 9000, owned by the server thread. closeServerSocket nulls and
     * closes it, which makes a blocked accept throw so the thread loops and opens it again.
     */
    private ServerSocket serverSocket;
    /**
     * Self-timer countdown. It starts as an instance that was never executed, so cancel(true)
     * never meets null, and it is replaced by a running one whenever a DLAY_PHOTO capture starts
     * or is found running.
     */
    private AsyncTask countdownTask;
    private FileTransferHandler listener;
    /**
     * True while the event listener is bound or the client registration is taken as live.
     * fetchResult unregisters only when it is set, and fetchConfig waits for a STATEMNG_STOP event
     * only when it is set.
     */
    private boolean serverRunning;
    /**
     * Set by fetchResult and cleared by connect. While it is set, doRequest returns -26 without
     * sending anything.
     */
    private boolean closing;
    /**
     * Set only after initSession succeeds. notifyListener drops events while it is false, so
     * nothing is reported to the app during connect.
     */
    private boolean connected;
    /**
     * Camera address used in every URL and in the Host header of raw requests.
     */
    private String host;
    /**
     * Runs every CGI request. fetchResult and reconnect retries call cancelAll to abort requests
     * stuck on a dead connection.
     */
    private CommandQueue httpClient;
    private TransferQueue thumbnailDownloader;
    private TransferQueue fileDownloader;
    /**
     * Video sub-mode flags for LOOP_REC, LPSE_REC, RECSNAP and SLOW_REC. updateModeFlags and the
     * newFlags runnables keep at most one of these four true, and all four false means NORM_REC.
     */
    private boolean loopRecording;
    private boolean lapseRecording;
    private boolean photoRecording;
    private boolean slowRecording;
    /**
     * Photo sub-mode flags for LPSE_PHOTO, DLAY_PHOTO and BURST, kept with at most one true. None
     * set means SING_PHOTO.
     */
    private boolean timelapsePhoto;
    private boolean selfTimerActive;
    private boolean burstActive;
    /**
     * Identifies the current listener thread. That thread keeps looping only while this field
     * still refers to it, so setting the field to null or to a new thread stops the old one.
     */
    private Thread serverThread;
    /**
     * Set by fetchState after it stops a capture and cleared by fetchConfig after a start. While
     * it is set, handleNotification does not raise event 21.
     */
    private boolean captureStarting;
    /**
     * Non-null while onClosed is reconnecting. pause() on it means the reconnect succeeded, and
     * resume() means it failed or was abandoned. doRequest blocks on it before and after each
     * request.
     */
    private WaitLatch connectWaiter;
    /**
     * Latch that fetchConfig waits on for a single or burst shot. handleNotification pauses it on
     * STATEMNG_STOP, and fetchResult resumes it with value -26.
     */
    private WaitLatch activeWaiter;
    /**
     * Persistent socket to port 80 of the camera. Its close callback drives onClosed, and
     * doRequest writes raw HTTP over it when cgiFormat is set.
     */
    private SocketClient reachability;
    /**
     * Latch for an event 34 or 59. notifyListener blocks on it until reset acknowledges the event
     * or fetchResult releases it.
     */
    private WaitLatch pendingWaiter;

    /**
     * Builds the helpers and empty caches. No connection is made until connect.
     */
    protected HisnetCamera(Context context) {
        this.closing = false;
        this.countdownTask = new CountdownTask();
        this.serverRunning = false;
        this.network = WifiHelper.getInstance(context);
        this.reachability = new SocketClient();
        this.httpClient = new CommandQueue();
        this.fileDownloader = new TransferQueue(context, this);
        this.thumbnailDownloader = new TransferQueue(context, this);
        this.aliasMap = new HashMap<>();
        this.valueMap = new HashMap<>();
        this.permissionMap = new HashMap<>();
    }

    /**
     * Sends one CGI request and wraps the reply as a CgiResponse. With cgiFormat, httpPath is a
     * bare path written as a raw keep-alive GET over the reachability socket. Otherwise it is a
     * full URL handed to httpClient.submit. A timeoutMs of -1 means 10000 ms. Unless skipConnect
     * is set, any reconnect in progress is waited out both before and after sending. A failed
     * reconnect gives -3, and a successful one makes a failed request be sent again through
     * recursion.
     */
    private CgiResponse doRequest(String httpPath, boolean cgiFormat, int timeoutMs, boolean skipConnect) {
        if (this.closing) {
            return new CgiResponse(-26);
        }
        // Default wait for a reconnect after the request. The wait before sending hardcodes the
        // same 10000 ms.
        long reconnectTimeout = 10000L;
        if (!skipConnect) {
            WaitLatch waiter = this.connectWaiter;
            if (waiter != null) {
                // wait for a running reconnect to finish
                waiter.awaitTimeout(timeoutMs == -1 ? 10000L : timeoutMs);
                // onClosed pauses the latch only after it has registered again. So isPaused tells
                // a finished reconnect apart from one that failed, was abandoned by fetchResult,
                // or was still running when the timeout ran out.
                if (!waiter.isPaused()) {
                    return new CgiResponse(-3);
                }
            }
        }
        int netTimeout = 10000;
        HttpResponse2 response;
        if (cgiFormat) {
            // The request line carries only the path, because this branch writes straight to the
            // socket. The Host header carries the camera address instead.
            String request = "GET " + httpPath + " HTTP/1.1\r\nHost: " + this.host
                    + "\r\nConnection: Keep-Alive\r\nUser-Agent: HiCamera\r\n\r\n";
            response = this.httpClient.submitWithConnection(this.reachability, new HttpResponse2(request), timeoutMs != -1 ? timeoutMs : netTimeout, null);
        } else {
            response = this.httpClient.submit(new HttpResponse2(httpPath), timeoutMs != -1 ? timeoutMs : netTimeout);
        }
        // Checked again because the connection may have dropped while the request was in flight,
        // in which case onClosed has installed a new latch.
        if (!skipConnect) {
            WaitLatch waiter = this.connectWaiter;
            if (waiter != null) {
                waiter.awaitTimeout(timeoutMs != -1 ? timeoutMs : reconnectTimeout);
                if (!waiter.isPaused()) {
                    return new CgiResponse(-3);
                }
                // A request that still succeeded during the reconnect is kept as it is and falls
                // through to the result below.
                if (response.errorCode != 0) {
                    // the connection was re-established, send again
                    return this.doRequest(httpPath, cgiFormat, timeoutMs, false);
                }
            }
        }
        // Checked after sending, so a reply that arrives after fetchResult has started is turned
        // into -26.
        if (this.closing) {
            return new CgiResponse(-26);
        }
        // CgiResponse parses the body into tags when errorCode is 0, and turns a body it cannot
        // parse into -6.
        return new CgiResponse(response);
    }

    /**
     * Reads one setting and returns errorCode 0 with "type" and the app-form "param", or the first
     * error. A type of the form WORKMODE-PARAM is read with getworkmodeparam, and a few types have
     * their own CGIs. App settings tied to a work mode are turned into such a two-part name and
     * read through recursion. cameraMode, when given, is the camera's current work mode and saves
     * a getworkmode round trip; null means ask the camera.
     */
    private HashMap<String, Object> getSettingInternal(String settingType, int timeoutMs, String cameraMode) {
        String cgiCommand = this.resolveAlias(settingType);
        if (cgiCommand == null) {
            return this.errorResult(-5);
        }
        String permissionType = this.permissionMap.get(settingType);
        // setonly types such as camera_reset and format have no value to read, so success with an
        // empty param is returned without a request.
        if (permissionType != null && permissionType.equals("setonly")) {
            return this.errorResult(0, "type", settingType, "param", "");
        }
        // Exactly one dash marks an internal camera parameter name: "LOOP_REC-LOOP_TYPE" splits
        // into work mode LOOP_REC and type LOOP_TYPE. App names and parameter names such as
        // PROTUNE_EXP_EV contain no dash.
        String[] typeKeys = cgiCommand.split("-");
        CgiResponse response;
        if (typeKeys.length == 2) {
            String workMode = typeKeys[0];
            String typeKey = typeKeys[1];
            response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-workmode=%s&-type=%s", this.host, "/cgi-bin/hisnet/", "getworkmodeparam", workMode, typeKey), timeoutMs);
            if (response.errorCode == 0) {
                // The raw camera value is returned untranslated, and the callers translate it with
                // toAppValue. A SvrFuncResult tag anywhere in the reply means the camera rejected
                // the call.
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    if (cgiTag.tag.equals("value")) {
                        return this.errorResult(0, "type", settingType, "param", cgiTag.value);
                    }
                }
                // -6 when the reply carries neither a result code nor a value tag.
                return this.errorResult(-6);
            }
            return response.toMap();
        }
        // getworkstate returns every tag as its own key, such as workmode, running and time,
        // instead of a type/param pair. fetchStatus, fetchConfig and getRemainingTime read those
        // keys directly.
        if (settingType.equals("getworkstate")) {
            response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", this.host, "/cgi-bin/hisnet/", "getworkstate"), timeoutMs);
            if (response.errorCode == 0) {
                HashMap<String, Object> param = this.errorResult(0);
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    param.put(cgiTag.tag, cgiTag.value);
                }
                Object value = param.get("workmode");
                // Both workmode and running must be present. The mode flags are refreshed from
                // workmode as a side effect, so later sub-mode reads use current flags.
                if (value != null && param.containsKey("running")) {
                    this.updateModeFlags(value.toString());
                    return param;
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }
        // mode translates the work mode into video, photo or playback. getworkmode returns the raw
        // work mode and updates the mode flags.
        if (settingType.equals("mode") || settingType.equals("getworkmode")) {
            response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", this.host, "/cgi-bin/hisnet/", "getworkmode"), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    if (cgiTag.tag.equals("workmode")) {
                        if (settingType.equals("mode")) {
                            // toAppValue returns an unknown work mode unchanged, so modeString is
                            // null only for a null tag value, and then the loop keeps looking.
                            String modeString = this.toAppValue(settingType, cgiTag.value);
                            if (modeString != null) {
                                return this.errorResult(0, "type", settingType, "param", modeString);
                            }
                            continue;
                        }
                        String workMode = cgiTag.value;
                        this.updateModeFlags(workMode);
                        return this.errorResult(0, "type", settingType, "param", workMode);
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }
        // status is built from getworkstate's running tag plus a second read of mode. Running in
        // video gives record, running in photo gives capture, and not running gives idle.
        if (settingType.equals("status")) {
            response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", this.host, "/cgi-bin/hisnet/", "getworkstate"), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    if (cgiTag.tag.equals("running")) {
                        if (cgiTag.value.equals("true")) {
                            HashMap<String, Object> modeResult = this.getSettingInternal("mode", timeoutMs, cameraMode);
                            if (!modeResult.get("errorCode").equals(0)) {
                                return modeResult;
                            }
                            // A running camera in playback matches neither branch, so the loop
                            // goes on and the call ends in -6.
                            Object modeValue = modeResult.get("param");
                            if (modeValue.equals("video")) {
                                return this.errorResult(0, "type", settingType, "param", "record");
                            }
                            if (modeValue.equals("photo")) {
                                return this.errorResult(0, "type", settingType, "param", "capture");
                            }
                        } else if (cgiTag.value.equals("false")) {
                            return this.errorResult(0, "type", settingType, "param", "idle");
                        }
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }
        // One getsdstatus call serves all three card settings, and each picks its own tag. For
        // example, sdfreespace "1024" becomes "1073741824" bytes in toAppValue.
        if (settingType.equals("card_status") || settingType.equals("camera_free") || settingType.equals("camera_total")) {
            response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", this.host, "/cgi-bin/hisnet/", "getsdstatus"), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        // -2222: no card in the camera
                        if (cgiTag.value.equals("-2222")) {
                            if (settingType.equals("card_status")) {
                                return this.errorResult(0, "type", settingType, "param", "removed");
                            }
                            // Free and total space read as "0" when no card is present.
                            return this.errorResult(0, "type", settingType, "param", "0");
                        }
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    String sdString = null;
                    if (settingType.equals("card_status") && cgiTag.tag.equals("sdstatus")) {
                        sdString = this.toAppValue(settingType, cgiTag.value);
                    } else if (settingType.equals("camera_free") && cgiTag.tag.equals("sdfreespace")) {
                        sdString = this.toAppValue(settingType, cgiTag.value);
                    } else if (settingType.equals("camera_total") && cgiTag.tag.equals("sdtotalspace")) {
                        sdString = this.toAppValue(settingType, cgiTag.value);
                    }
                    if (sdString != null) {
                        return this.errorResult(0, "type", settingType, "param", sdString);
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }
        if (settingType.equals("camera_clock")) {
            response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", this.host, "/cgi-bin/hisnet/", "getsystime"), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    if (cgiTag.tag.equals("time")) {
                        String timeString = this.toAppValue(settingType, cgiTag.value);
                        if (timeString != null) {
                            return this.errorResult(0, "type", settingType, "param", timeString);
                        }
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }
        // Capacity and charge may arrive in either order, so both are collected before
        // translating.
        if (settingType.equals("battery_level")) {
            response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", this.host, "/cgi-bin/hisnet/", "getbatterycapacity"), timeoutMs);
            if (response.errorCode == 0) {
                String chargeState = null;
                String capacityLevel = null;
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    if (cgiTag.tag.equals("capacity")) {
                        capacityLevel = cgiTag.value;
                    } else if (cgiTag.tag.equals("charge")) {
                        chargeState = cgiTag.value;
                    }
                }
                // battery_level has no branch in toAppValue, so the value passes through
                // unchanged. Charge "1" gives "-1"; otherwise a capacity such as "80" gives "80".
                if (capacityLevel != null && chargeState != null) {
                    // -1 reports a charging battery
                    String capacityString = this.toAppValue(settingType, chargeState.equals("1") ? "-1" : capacityLevel);
                    if (capacityString != null) {
                        return this.errorResult(0, "type", settingType, "param", capacityString);
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }
        // The three Wi-Fi settings share one getwifi call. wifi combines them as "ssid|key", and
        // secretmode "0" blanks the key, so ssid "Cam" gives "Cam|".
        if (settingType.equals("wifi") || settingType.equals("wifi_ssid") || settingType.equals("wifi_password")) {
            response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", this.host, "/cgi-bin/hisnet/", "getwifi"), timeoutMs);
            if (response.errorCode == 0) {
                String ssid = null;
                String secretMode = null;
                String wifiKey = null;
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    if (cgiTag.tag.equals("wifissid")) {
                        ssid = cgiTag.value;
                    } else if (cgiTag.tag.equals("wifikey")) {
                        wifiKey = cgiTag.value;
                    } else if (cgiTag.tag.equals("secretmode")) {
                        secretMode = cgiTag.value;
                    }
                }
                if (settingType.equals("wifi")) {
                    if (ssid != null && wifiKey != null && secretMode != null) {
                        return this.errorResult(0, "type", settingType, "param", ssid + "|" + (secretMode.equals("0") ? "" : wifiKey));
                    }
                } else if (settingType.equals("wifi_ssid")) {
                    if (ssid != null) {
                        return this.errorResult(0, "type", settingType, "param", ssid);
                    }
                } else if (settingType.equals("wifi_password") && wifiKey != null && secretMode != null) {
                    return this.errorResult(0, "type", settingType, "param", secretMode.equals("0") ? "" : wifiKey);
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }

        // camera parameter name, optionally prefixed with one of expectValues as work mode
        String paramType = null;
        List<String> expectValues = null;
        // value known without asking the camera
        String rawValue = null;
        // Each branch names the camera parameter. For parameters kept per work mode, it also lists
        // the modes the parameter lives under, and the first entry is the fallback mode.
        if (settingType.equals("poweron_action")) {
            paramType = "POWERON_ACTION";
        } else if (settingType.equals("auto_poweroff")) {
            paramType = "SYS_DORMANT";
        } else if (settingType.equals("auto_screen_poweroff")) {
            paramType = "SCREEN_DORMANT";
        } else if (settingType.equals("video_audio")) {
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            paramType = "AUDIO";
        } else if (settingType.equals("sensor_rotate")) {
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            paramType = "FLIP";
        } else if (settingType.equals("video_dis")) {
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            paramType = "DIS";
        } else if (settingType.equals("video_ldc")) {
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            paramType = "LDC";
        } else if (settingType.equals("video_resolution")) {
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            paramType = "MEDIAMODE";
        } else if (settingType.equals("photo_resolution")) {
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            paramType = "MEDIAMODE";
        } else if (settingType.equals("video_cyclic")) {
            // A sub-mode setting reads as off without a request when its flag is clear. Otherwise
            // its interval or type is read under the fixed work mode already in paramType, such as
            // LOOP_REC-LOOP_TYPE.
            rawValue = this.loopRecording ? null : "off";
            paramType = "LOOP_REC-LOOP_TYPE";
        } else if (settingType.equals("video_iso")) {
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            paramType = "PROTUNE_ISO";
        } else if (settingType.equals("photo_iso")) {
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            paramType = "PROTUNE_ISO";
        } else if (settingType.equals("video_wb")) {
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            paramType = "PROTUNE_WB";
        } else if (settingType.equals("photo_wb")) {
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            paramType = "PROTUNE_WB";
        } else if (settingType.equals("video_ev")) {
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            paramType = "PROTUNE_EXP_EV";
        } else if (settingType.equals("photo_ev")) {
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            paramType = "PROTUNE_EXP_EV";
        } else if (settingType.equals("photo_exp_time")) {
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "LPSE_PHOTO");
            paramType = "PROTUNE_EXP_TIME";
        } else if (settingType.equals("video_spot_metering")) {
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            paramType = "PROTUNE_METRY";
        } else if (settingType.equals("photo_spot_metering")) {
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            paramType = "PROTUNE_METRY";
        } else if (settingType.equals("video_codec")) {
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            paramType = "ENC_PAYLOAD_TYPE";
        } else if (settingType.equals("video_timelapse")) {
            rawValue = this.lapseRecording ? null : "off";
            paramType = "LPSE_REC-LAPSE_INTERVAL";
        } else if (settingType.equals("video_photo")) {
            // video_photo and video_slowmotion are plain on/off switches taken from the flags, so
            // no camera request is made.
            rawValue = this.photoRecording ? "on" : "off";
        } else if (settingType.equals("video_slowmotion")) {
            rawValue = this.slowRecording ? "on" : "off";
        } else if (settingType.equals("photo_timelapse")) {
            rawValue = this.timelapsePhoto ? null : "off";
            paramType = "LPSE_PHOTO-LAPSE_INTERVAL";
        } else if (settingType.equals("photo_scene")) {
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
            paramType = "PHOTO_SCENE";
        } else if (settingType.equals("photo_output_format")) {
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
            paramType = "PHOTO_OUTPUT_FMT";
        } else if (settingType.equals("photo_selftimer")) {
            rawValue = this.selfTimerActive ? null : "off";
            paramType = "DLAY_PHOTO-DELAY_TIME";
        } else if (settingType.equals("photo_burst")) {
            rawValue = this.burstActive ? null : "off";
            paramType = "BURST-BURST_TYPE";
        } else {
            // Any other type is treated as a common parameter and read with getcommparam under its
            // own name.
            response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-type=%s", this.host, "/cgi-bin/hisnet/", "getcommparam", cgiCommand), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    if (cgiTag.tag.equals("value")) {
                        return this.errorResult(0, "type", settingType, "param", cgiTag.value);
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }

        // A setting kept per work mode is read under the current mode when that mode is listed,
        // and under the list's first mode otherwise. For example, video_iso reads
        // NORM_REC-PROTUNE_ISO while the camera is in SING_PHOTO, and LOOP_REC-PROTUNE_ISO while
        // it is in LOOP_REC.
        if (expectValues != null) {
            if (cameraMode == null) {
                // queryParam re-enters this method with getworkmode, which also refreshes the mode
                // flags.
                HashMap<String, Object> currentWorkMode = this.queryParam("getworkmode", timeoutMs);
                if (!currentWorkMode.get("errorCode").equals(0)) {
                    return currentWorkMode;
                }
                cameraMode = currentWorkMode.get("param").toString();
            }
            if (expectValues.contains(cameraMode)) {
                paramType = cameraMode + "-" + paramType;
            } else {
                paramType = expectValues.get(0) + "-" + paramType;
            }
        }
        // The recursive read takes the two-part branch above and returns the raw camera value.
        if (rawValue == null) {
            HashMap<String, Object> currentSetting = this.getSettingInternal(paramType, timeoutMs, cameraMode);
            if (!currentSetting.get("errorCode").equals(0)) {
                return currentSetting;
            }
            rawValue = currentSetting.get("param").toString();
        }
        // Translated with the app type, not the camera name: photo_ev raw "1" becomes "+1.0".
        String settingValue = this.toAppValue(settingType, rawValue);
        if (settingValue != null) {
            // The app-form burst value is cached for the wait that fetchConfig works out.
            if (settingType.equals("photo_burst")) {
                this.burstInterval = settingValue;
            }
            return this.errorResult(0, "type", settingType, "param", settingValue);
        }
        return this.errorResult(-6);
    }

    /**
     * Writes one setting given in app form and returns errorCode 0 with "type", or the first
     * error. The value is first translated by toCameraValue. WORKMODE-PARAM names go to
     * setworkmodeparam, and a few types have their own CGIs. App settings tied to a sub-mode may
     * first switch the work mode by recursing with setworkmode, then set their parameter by
     * recursing with the two-part name. cameraMode, when known, is the camera's current work mode.
     */
    private HashMap<String, Object> setSettingInternal(String settingType, String value, int timeoutMs, String cameraMode) {
        String cgiCommand = this.resolveAlias(settingType);
        if (cgiCommand == null) {
            return this.errorResult(-5);
        }
        // An unknown value passes through toCameraValue unchanged. Null comes back only for a
        // clock string that cannot be parsed, and that gives -5.
        String cameraValue = this.toCameraValue(settingType, value);
        if (cameraValue == null) {
            return this.errorResult(-5);
        }
        String permissionType = this.permissionMap.get(settingType);
        // Checked after translation, so a value that cannot be translated reports -5 even for a
        // readonly type.
        if (permissionType != null && permissionType.equals("readonly")) {
            return this.errorResult(-2);
        }
        String[] typeKeys = cgiCommand.split("-");
        if (typeKeys.length == 2) {
            String workModel = typeKeys[0];
            String typeKey = typeKeys[1];
            // The value is URL-encoded because it may hold spaces or symbols. Success is an
            // FNCgiErrorMsg tag that reads Success.
            CgiResponse response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-workmode=%s&-type=%s&-value=%s", this.host, "/cgi-bin/hisnet/", "setworkmodeparam", workModel, typeKey, HttpRequest.urlEncode(cameraValue)), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag iter : response.parameters) {
                    if (iter.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(iter.value));
                    }
                    if (iter.tag.equals("FNCgiErrorMsg") && iter.value.equals("Success")) {
                        return this.errorResult(0, "type", settingType);
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }

        // The work mode may be switched only while status reads idle, otherwise -30.
        if (settingType.equals("mode") || settingType.equals("setworkmode")) {
            HashMap<String, Object> statusResult = this.getSettingInternal("status", timeoutMs, cameraMode);
            if (!statusResult.get("errorCode").equals(0)) {
                return statusResult;
            }
            if (!statusResult.get("param").equals("idle")) {
                return this.errorResult(-30);
            }
            // The app is told about the coming mode change (event 34) before anything is sent.
            // notifyListener blocks until the app acknowledges or 10 s pass.
            this.notifyListener(34, null);
            // playback needs no camera request and is reported as done at once.
            if (value.equals("playback")) {
                return this.errorResult(0, "type", settingType);
            }
            CgiResponse response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-workmode=%s", this.host, "/cgi-bin/hisnet/", "setworkmode", HttpRequest.urlEncode(cameraValue)), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag iter : response.parameters) {
                    if (iter.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(iter.value));
                    }
                    if (iter.tag.equals("FNCgiErrorMsg") && iter.value.equals("Success")) {
                        // settings whose values depend on the sub mode are sent again to the app
                        ArrayList<String> changedKeyList = new ArrayList<>();
                        // These conditions compare the raw value with work-mode names, so they
                        // match only when the value is already a camera work mode, as in the
                        // internal setworkmode calls. A mode set with video or photo leaves the
                        // list empty. The flags still show the old sub-mode here: LOOP_REC to
                        // NORM_REC lists video_resolution and video_cyclic, while NORM_REC to
                        // LOOP_REC lists only video_resolution.
                        if (value.equals("NORM_REC") && (this.loopRecording || this.lapseRecording || this.photoRecording || this.slowRecording) || value.equals("LOOP_REC") && !this.loopRecording || value.equals("LPSE_REC") && !this.lapseRecording || value.equals("RECSNAP") && !this.photoRecording || value.equals("SLOW_REC") && !this.slowRecording) {
                            changedKeyList.addAll(Collections.singletonList("video_resolution"));
                            if (this.loopRecording) {
                                changedKeyList.add("video_cyclic");
                            } else if (this.lapseRecording) {
                                changedKeyList.add("video_timelapse");
                            } else if (this.photoRecording) {
                                changedKeyList.add("video_photo");
                            } else if (this.slowRecording) {
                                changedKeyList.add("video_slowmotion");
                            }
                        } else if (value.equals("SING_PHOTO") && (this.selfTimerActive || this.burstActive || this.timelapsePhoto) || value.equals("DLAY_PHOTO") && !this.selfTimerActive || value.equals("BURST") && !this.burstActive || value.equals("LPSE_PHOTO") && !this.timelapsePhoto) {
                            changedKeyList.addAll(Arrays.asList("photo_resolution", "photo_iso", "photo_wb", "photo_ev", "photo_exp_time", "photo_spot_metering", "photo_output_format"));
                            if (this.selfTimerActive) {
                                changedKeyList.add("photo_selftimer");
                            } else if (this.burstActive) {
                                changedKeyList.add("photo_burst");
                            } else if (this.timelapsePhoto) {
                                changedKeyList.add("photo_timelapse");
                            }
                        }

                        // The flags move to the new mode before the re-reads, so settings such as
                        // video_cyclic are read under the new mode, and cameraValue is passed as
                        // the known work mode.
                        this.updateModeFlags(cameraValue);
                        ArrayList<HashMap<String, Object>> settingInfos = new ArrayList<>();
                        for (String changedKey : changedKeyList) {
                            HashMap<String, Object> currentSetting = this.getSettingInternal(changedKey, timeoutMs, cameraValue);
                            if (!currentSetting.get("errorCode").equals(0)) {
                                return currentSetting;
                            }
                            HashMap<String, Object> capabilityResult = this.getCapability(changedKey, timeoutMs, cameraValue);
                            if (!capabilityResult.get("errorCode").equals(0)) {
                                return capabilityResult;
                            }
                            HashMap<String, Object> settingInfo = new HashMap<>();
                            settingInfo.put("type", changedKey);
                            settingInfo.put("param", currentSetting.get("param"));
                            settingInfo.put("options", capabilityResult.get("param"));
                            settingInfo.put("permission", capabilityResult.get("permission"));
                            settingInfos.add(settingInfo);
                        }

                        // Event 67 is sent only when something was re-read, and it carries the new
                        // value, options and permission of each affected setting.
                        if (settingInfos.size() > 0) {
                            HashMap<String, Object> event = new HashMap<>();
                            event.put("settinginfos", settingInfos);
                            this.notifyListener(67, event);
                        }
                        return this.errorResult(0, "type", settingType);
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }

        // cameraValue is already in the camera's yyyyMMddHHmmss form, made by toCameraValue from
        // yyyy-MM-dd HH:mm:ss.
        if (settingType.equals("camera_clock")) {
            CgiResponse response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-time=%s", this.host, "/cgi-bin/hisnet/", "setsystime", HttpRequest.urlEncode(cameraValue)), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag iter : response.parameters) {
                    if (iter.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(iter.value));
                    }
                    if (iter.tag.equals("FNCgiErrorMsg") && iter.value.equals("Success")) {
                        return this.errorResult(0, "type", settingType);
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }
        // Reset goes over the raw socket with only a path. On success the session is torn down at
        // once, and the app gets "reset_immediate".
        if (settingType.equals("camera_reset")) {
            CgiResponse response = this.doRequest(String.format(Locale.ENGLISH, "%s%s.cgi", "/cgi-bin/hisnet/", "reset"), true, timeoutMs, false);
            if (response.errorCode == 0) {
                // Clearing serverRunning first makes fetchResult skip unregisterClient, so no
                // further request goes to the camera.
                this.serverRunning = false;
                this.fetchResult(timeoutMs);
                // After 200 ms the listener is detached and paused on a separate thread, which
                // gives this call time to return its result first.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (HisnetCamera.this.listener != null) {
                            FileTransferHandler handler = HisnetCamera.this.listener;
                            HisnetCamera.this.listener = null;
                            handler.pause();
                        }
                    }
                }).start();
                return this.errorResult(0, "type", settingType, "param", "reset_immediate");
            }
            return response.toMap();
        }
        if (settingType.equals("format")) {
            // Formatting counts as done when the reply carries an sdstatus tag.
            CgiResponse response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-format", this.host, "/cgi-bin/hisnet/", "sdcommand"), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag iter : response.parameters) {
                    if (iter.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(iter.value));
                    }
                    if (iter.tag.equals("sdstatus")) {
                        return this.errorResult(0, "type", settingType);
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }
        // The wifi value must be "ssid|password". For example, "Cam|pass1234" becomes
        // &-wifissid=Cam&-wifikey=pass1234 after encoding. "Cam|" splits into a single part
        // because split drops trailing empty strings, so it is rejected with -5.
        if (settingType.equals("wifi") || settingType.equals("wifi_ssid") || settingType.equals("wifi_password")) {
            StringBuilder param = new StringBuilder();
            if (settingType.equals("wifi")) {
                String[] attrStatus = value.split("\\|");
                if (attrStatus.length == 2) {
                    param.append("&-wifissid=").append(HttpRequest.urlEncode(attrStatus[0])).append("&-wifikey=").append(HttpRequest.urlEncode(attrStatus[1]));
                }
            } else if (settingType.equals("wifi_ssid")) {
                param.append("&-wifissid=").append(HttpRequest.urlEncode(value));
            } else if (settingType.equals("wifi_password")) {
                param.append("&-wifikey=").append(HttpRequest.urlEncode(value));
            }
            if (param.length() == 0) {
                return this.errorResult(-5);
            }
            CgiResponse response = this.doRequest(String.format(Locale.ENGLISH, "%s%s.cgi?%s", "/cgi-bin/hisnet/", "setwifi", param.toString()), true, timeoutMs, false);
            if (response.errorCode == 0) {
                // Same teardown as camera_reset, with unregistering skipped.
                this.serverRunning = false;
                this.fetchResult(timeoutMs);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (HisnetCamera.this.listener != null) {
                            FileTransferHandler handler = HisnetCamera.this.listener;
                            HisnetCamera.this.listener = null;
                            handler.pause();
                        }
                    }
                }).start();
                return this.errorResult(0, "type", settingType, "param", "reset_immediate");
            }
            return response.toMap();
        }

        // work mode the camera is in (or is switched to)
        String workModel = null;
        // camera parameter name, null when only the work mode changes
        String tmpCgiTag = null;
        // Work modes under which tmpCgiTag exists. As on the read path, the current mode is used
        // when listed, and the first entry otherwise.
        List<String> expectValues = null;
        // work mode to switch to before the parameter is set
        String newSettings = null;
        // updates the mode flags after success
        Runnable newFlags = null;
        // A sub-mode setting is turned on by switching to its work mode and turned off by
        // switching back to NORM_REC or SING_PHOTO. tmpCgiTag is null for "off", so then only the
        // mode changes.
        if (settingType.equals("poweron_action")) {
            tmpCgiTag = "POWERON_ACTION";
        } else if (settingType.equals("auto_poweroff")) {
            tmpCgiTag = "SYS_DORMANT";
        } else if (settingType.equals("auto_screen_poweroff")) {
            tmpCgiTag = "SCREEN_DORMANT";
        } else if (settingType.equals("video_audio")) {
            tmpCgiTag = "AUDIO";
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
        } else if (settingType.equals("sensor_rotate")) {
            tmpCgiTag = "FLIP";
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
        } else if (settingType.equals("video_dis")) {
            tmpCgiTag = "DIS";
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
        } else if (settingType.equals("video_ldc")) {
            tmpCgiTag = "LDC";
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
        } else if (settingType.equals("video_resolution")) {
            tmpCgiTag = "MEDIAMODE";
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
        } else if (settingType.equals("photo_resolution")) {
            tmpCgiTag = "MEDIAMODE";
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
        } else if (settingType.equals("video_cyclic")) {
            // Trace for video_cyclic "5 min" with loop recording off: newSettings LOOP_REC
            // switches the mode, workModel becomes LOOP_REC, and tmpCgiTag becomes
            // LOOP_REC-LOOP_TYPE. The camera value stored in valueMap under "video_cyclic,5 min"
            // is then sent.
            tmpCgiTag = value.equals("off") ? null : "LOOP_TYPE";
            // workModel is preset only when the sub-mode is already active, so changing the
            // interval while looping writes LOOP_REC-LOOP_TYPE without a mode query.
            workModel = this.loopRecording ? "LOOP_REC" : null;
            expectValues = Collections.singletonList("LOOP_REC");
            // A mode switch is needed only when turning off while active or turning on while
            // inactive. Off while inactive, or a new value while active, keeps the current mode.
            if (this.loopRecording && value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.loopRecording = false;
                        HisnetCamera.this.lapseRecording = false;
                        HisnetCamera.this.photoRecording = false;
                        HisnetCamera.this.slowRecording = false;
                    }
                };
                newSettings = "NORM_REC";
            } else if (!this.loopRecording && !value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.loopRecording = true;
                        HisnetCamera.this.lapseRecording = false;
                        HisnetCamera.this.photoRecording = false;
                        HisnetCamera.this.slowRecording = false;
                    }
                };
                newSettings = "LOOP_REC";
            }
        } else if (settingType.equals("video_iso")) {
            tmpCgiTag = "PROTUNE_ISO";
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
        } else if (settingType.equals("photo_iso")) {
            tmpCgiTag = "PROTUNE_ISO";
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
        } else if (settingType.equals("video_wb")) {
            tmpCgiTag = "PROTUNE_WB";
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
        } else if (settingType.equals("photo_wb")) {
            tmpCgiTag = "PROTUNE_WB";
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
        } else if (settingType.equals("video_ev")) {
            tmpCgiTag = "PROTUNE_EXP_EV";
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
        } else if (settingType.equals("photo_ev")) {
            tmpCgiTag = "PROTUNE_EXP_EV";
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
        } else if (settingType.equals("photo_exp_time")) {
            tmpCgiTag = "PROTUNE_EXP_TIME";
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "LPSE_PHOTO");
        } else if (settingType.equals("video_spot_metering")) {
            tmpCgiTag = "PROTUNE_METRY";
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
        } else if (settingType.equals("photo_spot_metering")) {
            tmpCgiTag = "PROTUNE_METRY";
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
        } else if (settingType.equals("video_codec")) {
            tmpCgiTag = "ENC_PAYLOAD_TYPE";
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
        } else if (settingType.equals("video_timelapse")) {
            tmpCgiTag = value.equals("off") ? null : "LAPSE_INTERVAL";
            workModel = this.lapseRecording ? "LPSE_REC" : null;
            expectValues = Collections.singletonList("LPSE_REC");
            if (this.lapseRecording && value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.loopRecording = false;
                        HisnetCamera.this.lapseRecording = false;
                        HisnetCamera.this.photoRecording = false;
                        HisnetCamera.this.slowRecording = false;
                    }
                };
                newSettings = "NORM_REC";
            } else if (!this.lapseRecording && !value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.loopRecording = false;
                        HisnetCamera.this.lapseRecording = true;
                        HisnetCamera.this.photoRecording = false;
                        HisnetCamera.this.slowRecording = false;
                    }
                };
                newSettings = "LPSE_REC";
            }
        } else if (settingType.equals("video_photo")) {
            // video_photo and video_slowmotion have no parameter, so tmpCgiTag stays null and only
            // the mode switch happens.
            workModel = this.photoRecording ? "RECSNAP" : null;
            expectValues = Collections.singletonList("RECSNAP");
            if (this.photoRecording && value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.loopRecording = false;
                        HisnetCamera.this.lapseRecording = false;
                        HisnetCamera.this.photoRecording = false;
                        HisnetCamera.this.slowRecording = false;
                    }
                };
                newSettings = "NORM_REC";
            } else if (!this.photoRecording && !value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.loopRecording = false;
                        HisnetCamera.this.lapseRecording = false;
                        HisnetCamera.this.photoRecording = true;
                        HisnetCamera.this.slowRecording = false;
                    }
                };
                newSettings = "RECSNAP";
            }
        } else if (settingType.equals("video_slowmotion")) {
            workModel = this.slowRecording ? "SLOW_REC" : null;
            expectValues = Collections.singletonList("SLOW_REC");
            if (this.slowRecording && value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.loopRecording = false;
                        HisnetCamera.this.lapseRecording = false;
                        HisnetCamera.this.photoRecording = false;
                        HisnetCamera.this.slowRecording = false;
                    }
                };
                newSettings = "NORM_REC";
            } else if (!this.slowRecording && !value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.loopRecording = false;
                        HisnetCamera.this.lapseRecording = false;
                        HisnetCamera.this.photoRecording = false;
                        HisnetCamera.this.slowRecording = true;
                    }
                };
                newSettings = "SLOW_REC";
            }
        } else if (settingType.equals("photo_timelapse")) {
            tmpCgiTag = value.equals("off") ? null : "LAPSE_INTERVAL";
            workModel = this.timelapsePhoto ? "LPSE_PHOTO" : null;
            expectValues = Collections.singletonList("LPSE_PHOTO");
            if (this.timelapsePhoto && value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.selfTimerActive = false;
                        HisnetCamera.this.burstActive = false;
                        HisnetCamera.this.timelapsePhoto = false;
                    }
                };
                newSettings = "SING_PHOTO";
            } else if (!this.timelapsePhoto && !value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.selfTimerActive = false;
                        HisnetCamera.this.burstActive = false;
                        HisnetCamera.this.timelapsePhoto = true;
                    }
                };
                newSettings = "LPSE_PHOTO";
            }
        } else if (settingType.equals("photo_scene")) {
            tmpCgiTag = "PHOTO_SCENE";
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
        } else if (settingType.equals("photo_output_format")) {
            tmpCgiTag = "PHOTO_OUTPUT_FMT";
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
        } else if (settingType.equals("photo_selftimer")) {
            tmpCgiTag = value.equals("off") ? null : "DELAY_TIME";
            workModel = this.selfTimerActive ? "DLAY_PHOTO" : null;
            expectValues = Collections.singletonList("DLAY_PHOTO");
            if (this.selfTimerActive && value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.selfTimerActive = false;
                        HisnetCamera.this.burstActive = false;
                        HisnetCamera.this.timelapsePhoto = false;
                    }
                };
                newSettings = "SING_PHOTO";
            } else if (!this.selfTimerActive && !value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.selfTimerActive = true;
                        HisnetCamera.this.burstActive = false;
                        HisnetCamera.this.timelapsePhoto = false;
                    }
                };
                newSettings = "DLAY_PHOTO";
            }
        } else if (settingType.equals("photo_burst")) {
            tmpCgiTag = value.equals("off") ? null : "BURST_TYPE";
            workModel = this.burstActive ? "BURST" : null;
            expectValues = Collections.singletonList("BURST");
            if (this.burstActive && value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.selfTimerActive = false;
                        HisnetCamera.this.burstActive = false;
                        HisnetCamera.this.timelapsePhoto = false;
                    }
                };
                newSettings = "SING_PHOTO";
            } else if (!this.burstActive && !value.equals("off")) {
                newFlags = new Runnable() {
                    @Override
                    public void run() {
                        HisnetCamera.this.selfTimerActive = false;
                        HisnetCamera.this.burstActive = true;
                        HisnetCamera.this.timelapsePhoto = false;
                    }
                };
                newSettings = "BURST";
            }
        } else {
            // Any other type is written with setcommparam under its own name.
            CgiResponse response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-type=%s&-value=%s", this.host, "/cgi-bin/hisnet/", "setcommparam", settingType, HttpRequest.urlEncode(cameraValue)), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag settingTag : response.parameters) {
                    if (settingTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(settingTag.value));
                    }
                    if (settingTag.tag.equals("FNCgiErrorMsg") && settingTag.value.equals("Success")) {
                        return this.errorResult(0, "type", settingType);
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }

        // The recursive setworkmode call checks that the camera is idle, updates the flags and may
        // send event 67, all before the parameter itself is written.
        if (newSettings != null) {
            HashMap<String, Object> waitForState = this.setSettingInternal("setworkmode", newSettings, timeoutMs, workModel);
            if (!waitForState.get("errorCode").equals(0)) {
                return waitForState;
            }
            workModel = newSettings;
        }

        // Nothing is left to write. The flags are set directly, and for photo_burst the cached
        // interval becomes the new value, which here is "off".
        if (tmpCgiTag == null) {
            if (settingType.equals("photo_burst")) {
                this.burstInterval = value;
            }
            if (newFlags != null) {
                newFlags.run();
            }
            return this.errorResult(0, "type", settingType);
        }

        // Same work-mode prefixing as in getSettingInternal. After a switch, workModel already
        // holds the new mode, so no query is needed.
        if (expectValues != null) {
            if (workModel == null) {
                HashMap<String, Object> getModeSuccess = this.queryParam("getworkmode", timeoutMs);
                if (!getModeSuccess.get("errorCode").equals(0)) {
                    return getModeSuccess;
                }
                workModel = getModeSuccess.get("param").toString();
            }
            if (expectValues.contains(workModel)) {
                tmpCgiTag = workModel + "-" + tmpCgiTag;
            } else {
                tmpCgiTag = expectValues.get(0) + "-" + tmpCgiTag;
            }
        }

        // The two-part name takes the setworkmodeparam branch, whose result names the internal
        // type, so "type" is replaced by the app type on success. The flags change only after the
        // camera has accepted the value.
        HashMap<String, Object> setSettingResult = this.setSettingInternal(tmpCgiTag, cameraValue, timeoutMs, workModel);
        if (setSettingResult.get("errorCode").equals(0)) {
            setSettingResult.put("type", settingType);
            if (newFlags != null) {
                newFlags.run();
            }
        }
        return setSettingResult;
    }

    /**
     * Registers the phone's IP with the camera's client CGI, and returns -35 when the phone has no
     * IP. skipConnect lets the reconnect thread in onClosed register without waiting on the
     * connectWaiter that it is itself about to release.
     */
    private HashMap<String, Object> registerClient(boolean skipConnect, int timeoutMs) {
        String address = this.network.getIpAddress();
        if (address == null) {
            return this.errorResult(-35);
        }
        CgiResponse response = this.doRequest(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-operation=register&-ip=%s", this.host, "/cgi-bin/hisnet/", "client", address), false, timeoutMs, skipConnect);
        if (response.errorCode == 0) {
            for (CgiTag iter : response.parameters) {
                if (iter.tag.equals("SvrFuncResult")) {
                    return this.errorResult(this.mapErrorCode(iter.value));
                }
                if (iter.tag.equals("FNCgiErrorMsg") && iter.value.equals("Success")) {
                    return this.errorResult(0);
                }
            }
            return this.errorResult(-6);
        }
        return response.toMap();
    }

    /**
     * Forgets everything learnt from the camera. initSession calls it at the start and fetchResult
     * at the end, so a new connection learns permissions, value mappings and modes again.
     */
    private void resetState() {
        this.aliasMap.clear();
        this.valueMap.clear();
        this.permissionMap.clear();
        this.loopRecording = false;
        this.lapseRecording = false;
        this.photoRecording = false;
        this.slowRecording = false;
        this.selfTimerActive = false;
        this.burstActive = false;
        this.timelapsePhoto = false;
        this.serverRunning = false;
    }

    /**
     * Forwards an event to the listener only while connected, and replaces a null param with an
     * empty map. Events 34 and 59 block the calling thread for up to 10 s on pendingWaiter, which
     * reset(34 or 59) from the app or fetchResult releases. All other events return at once.
     */
    private void notifyListener(int message, HashMap<String, Object> param) {
        if (this.connected) {
            FileTransferHandler handler = this.listener;
            if (handler != null) {
                if (message != 34 && message != 59) {
                    handler.onStatusChanged(message, param == null ? new LinkedHashMap<String, Object>() : param);
                } else {
                    // wait until the app acknowledges the event, see reset()
                    WaitLatch waiter = this.pendingWaiter = new WaitLatch();
                    this.listener.onStatusChanged(message, param == null ? new LinkedHashMap<String, Object>() : param);
                    waiter.awaitTimeout(10000L);
                    // Cleared after the wait, so a late reset finds no latch and does nothing.
                    this.pendingWaiter = null;
                }
            }
        }
    }

    /**
     * Translates an app value into the camera's form. The first parameter carries the setting type
     * and the second the app value, as setSettingInternal passes them, and a null value is treated
     * as an empty string. mode picks the sub-mode from the flags, so video with loopRecording set
     * gives LOOP_REC. camera_clock is reformatted, giving null if parsing fails. Every other value
     * is looked up in valueMap under "type,value" and falls back to itself.
     */
    private String toCameraValue(String value, String settingKey) {
        String return_value = settingKey != null ? settingKey : "";
        if (value.equals("mode")) {
            if (return_value.equals("video")) {
                return_value = this.loopRecording ? "LOOP_REC" : (this.lapseRecording ? "LPSE_REC" : (this.photoRecording ? "RECSNAP" : (this.slowRecording ? "SLOW_REC" : "NORM_REC")));
            } else if (return_value.equals("photo")) {
                return_value = this.selfTimerActive ? "DLAY_PHOTO" : (this.burstActive ? "BURST" : (this.timelapsePhoto ? "LPSE_PHOTO" : "SING_PHOTO"));
            }
            // Values other than video and photo, such as playback or a raw work mode like
            // NORM_REC, pass through unchanged.
            return return_value;
        } else if (value.equals("camera_clock")) {
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(return_value);
                return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            String cameraValue = this.valueMap.get(value + "," + return_value);
            return cameraValue == null ? return_value : cameraValue;
        }
    }

    /**
     * Translates a raw camera value into the app's form for a setting type. Every unmatched case
     * falls to the end, where auto, off, on and normal in any case are lowercased and anything
     * else is returned unchanged. Null comes back only for null input or a clock string that
     * cannot be parsed.
     */
    protected String toAppValue(String settingType, String cameraValue) {
        if (settingType == null || cameraValue == null) {
            return null;
        }
        if (settingType.equals("mode")) {
            if (cameraValue.equals("NORM_REC") || cameraValue.equals("LOOP_REC") || cameraValue.equals("LPSE_REC") || cameraValue.equals("RECSNAP") || cameraValue.equals("SLOW_REC")) {
                return "video";
            }
            if (cameraValue.equals("SING_PHOTO") || cameraValue.equals("DLAY_PHOTO") || cameraValue.equals("BURST") || cameraValue.equals("LPSE_PHOTO")) {
                return "photo";
            }
            if (cameraValue.equals("PLAYBACK")) {
                return "playback";
            }
        } else if (settingType.equals("card_status")) {
            if (cameraValue.equals("0")) {
                return "removed";
            }
            if (cameraValue.equals("1")) {
                return "inserted";
            }
            if (cameraValue.equals("2")) {
                return "not_init";
            }
            if (cameraValue.equals("3")) {
                return "locked";
            }
            if (cameraValue.equals("4")) {
                return "unformatted";
            }
        } else if (settingType.equals("camera_free") || settingType.equals("camera_total")) {
            // the camera reports megabytes
            return String.valueOf(Long.parseLong(cameraValue) * 1024L * 1024L);
        } else if (settingType.equals("camera_clock")) {
            // yyyyMMddHHmmss from the camera becomes yyyy-MM-dd HH:mm:ss. A parse failure gives
            // null, which getSettingInternal turns into -6.
            try {
                Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(cameraValue);
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else if (settingType.equals("poweron_action")) {
            // Power-on actions are matched ignoring case and renamed to the app's setting or mode
            // names, so LOOPREC gives video_cyclic. Any other action falls through to the generic
            // end.
            if (cameraValue.equalsIgnoreCase("idle")) {
                return "idle";
            }
            if (cameraValue.equalsIgnoreCase("normrec")) {
                return "video";
            }
            if (cameraValue.equalsIgnoreCase("looprec")) {
                return "video_cyclic";
            }
            if (cameraValue.equalsIgnoreCase("lpserec")) {
                return "video_timelapse";
            }
            if (cameraValue.equalsIgnoreCase("slowrec")) {
                return "video_slowmotion";
            }
            if (cameraValue.equalsIgnoreCase("recsnap")) {
                return "video_photo";
            }
            if (cameraValue.equalsIgnoreCase("lpsephoto")) {
                return "photo_timelapse";
            }
            if (cameraValue.equalsIgnoreCase("single")) {
                return "photo";
            }
        } else if (settingType.equals("auto_poweroff") || settingType.equals("auto_screen_poweroff") || settingType.equals("video_cyclic") || settingType.equals("photo_exp_time") || settingType.equals("video_timelapse") || settingType.equals("photo_timelapse") || settingType.equals("photo_selftimer")) {
            if (cameraValue.equalsIgnoreCase("auto")) {
                return "auto";
            }
            if (cameraValue.equalsIgnoreCase("off")) {
                return "off";
            }
            if (cameraValue.equalsIgnoreCase("on")) {
                return "on";
            }
            if (cameraValue.endsWith("S")) {
                return cameraValue.replaceAll(" ", "").replaceAll("S", " sec");
            }
            if (cameraValue.endsWith("MIN")) {
                return cameraValue.replaceAll(" ", "").replaceAll("MIN", " min");
            }
            if (cameraValue.endsWith("HOUR")) {
                return cameraValue.replaceAll(" ", "").replaceAll("HOUR", " hour");
            }
        } else if (settingType.equals("video_audio") || settingType.equals("sensor_rotate") || settingType.equals("video_dis") || settingType.equals("video_ldc")) {
            // 0 and 1 become off and on, and other values reach the generic end unchanged.
            if (cameraValue.equals("0")) {
                return "off";
            }
            if (cameraValue.equals("1")) {
                return "on";
            }
        } else if (settingType.equals("video_resolution")) {
            // e.g. "4K30" or "1080P60"
            String[] btnList;
            // The part before the letter must parse as a number and the part after as an integer.
            // So "4K30" gives "4K 30fps", "2.7K30" gives "2.7K 30fps" and "1080P60" gives "1080P
            // 60fps". "4K" splits into one part and falls to the generic end.
            if (cameraValue.contains("K")) {
                try {
                    btnList = cameraValue.split("K");
                    if (btnList.length == 2) {
                        Float.parseFloat(btnList[0]);
                        Integer.parseInt(btnList[1]);
                        return btnList[0].trim() + "K " + btnList[1] + "fps";
                    }
                } catch (NumberFormatException e) {
                    // not a resolution with frame rate
                }
            } else if (cameraValue.contains("P")) {
                try {
                    btnList = cameraValue.split("P");
                    if (btnList.length == 2) {
                        Float.parseFloat(btnList[0]);
                        Integer.parseInt(btnList[1]);
                        return btnList[0].trim() + "P " + btnList[1] + "fps";
                    }
                } catch (NumberFormatException e) {
                    // not a resolution with frame rate
                }
            }
        } else if (settingType.equals("video_ev") || settingType.equals("photo_ev")) {
            // Signed with one decimal: "1" gives "+1.0", "-0.7" gives "-0.7" and "0" gives "0.0".
            // A non-number prints a stack trace and falls to the generic end.
            if (cameraValue.equalsIgnoreCase("auto")) {
                return "auto";
            }
            try {
                float exposure = Float.parseFloat(cameraValue);
                if (exposure > 0.0F) {
                    return String.format(Locale.ENGLISH, "+%.1f", Float.valueOf(exposure));
                }
                return String.format(Locale.ENGLISH, "%.1f", Float.valueOf(exposure));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (settingType.equals("photo_burst") && cameraValue.endsWith("_1")) {
            return cameraValue.replaceAll("_1", "");
        }
        // For example, "AUTO" gives "auto", while "ISO100" is kept as it is.
        if (!cameraValue.equalsIgnoreCase("auto") && !cameraValue.equalsIgnoreCase("off") && !cameraValue.equalsIgnoreCase("on") && !cameraValue.equalsIgnoreCase("normal")) {
            return cameraValue;
        }
        return cameraValue.toLowerCase();
    }

    /**
     * Returns a setting's allowed options as a list in app form, each followed by a semicolon,
     * plus its permission. It also records each option's camera value in valueMap for
     * toCameraValue. WORKMODE-PARAM names ask getworkmodeparamcapability, fixed lists cover mode,
     * status, card and switch settings, and app settings tied to a work mode recurse with the
     * two-part name. matchingTag is the known work mode, or null to query it.
     */
    private HashMap<String, Object> getCapability(String capabilityType, int timeoutMs, String matchingTag) {
        String cgiCommand = this.resolveAlias(capabilityType);
        if (cgiCommand == null) {
            return this.errorResult(-5);
        }
        String[] typeKeys = cgiCommand.split("-");
        if (typeKeys.length == 2) {
            String workMode = typeKeys[0];
            String typeKey = typeKeys[1];
            CgiResponse response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-workmode=%s&-type=%s", this.host, "/cgi-bin/hisnet/", "getworkmodeparamcapability", workMode, typeKey), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    if (cgiTag.tag.equals("capability")) {
                        // Camera lists are comma-separated and only re-punctuated here, so
                        // "5MIN,10MIN" becomes "5MIN;10MIN". The caller does the translation.
                        return this.errorResult(0, "type", capabilityType, "param", cgiTag.value.replaceAll(",", ";"), "permission", "settable");
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }
        if (capabilityType.equals("mode")) {
            // Every work mode is translated and duplicates dropped, so the first camera mode for
            // each app value is kept: video maps to NORM_REC, photo to SING_PHOTO and playback to
            // PLAYBACK, giving "video;photo;playback;".
            String[] completeCapability = {"NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO", "PLAYBACK"};
            HashSet<String> set = new HashSet<>();
            StringBuilder builder = new StringBuilder();
            for (String option : completeCapability) {
                if (option.length() != 0) {
                    String appValue = this.toAppValue(capabilityType, option);
                    if (appValue == null) {
                        return this.errorResult(-6);
                    }
                    if (set.add(appValue)) {
                        this.valueMap.put(capabilityType + "," + appValue, option);
                        builder.append(appValue);
                        builder.append(";");
                    }
                }
            }
            return this.errorResult(0, "type", capabilityType, "param", builder.toString(), "permission", "settable");
        }
        if (capabilityType.equals("status")) {
            return this.errorResult(0, "type", capabilityType, "param", "idle;record;capture;", "permission", "readonly");
        }
        if (capabilityType.equals("card_status")) {
            // Gives "removed;inserted;not_init;locked;unformatted;" and lets a card state be
            // turned back into its digit.
            String[] cardStates = {"0", "1", "2", "3", "4"};
            HashSet<String> set = new HashSet<>();
            StringBuilder builder = new StringBuilder();
            for (String option : cardStates) {
                if (option.length() != 0) {
                    String appValue = this.toAppValue(capabilityType, option);
                    if (appValue == null) {
                        return this.errorResult(-6);
                    }
                    if (set.add(appValue)) {
                        this.valueMap.put(capabilityType + "," + appValue, option);
                        builder.append(appValue);
                        builder.append(";");
                    }
                }
            }
            return this.errorResult(0, "type", capabilityType, "param", builder.toString(), "permission", "readonly");
        }
        // Values without a choice list report an empty option string.
        if (capabilityType.equals("camera_free") || capabilityType.equals("camera_total") || capabilityType.equals("battery_level")) {
            return this.errorResult(0, "type", capabilityType, "param", "", "permission", "readonly");
        }
        if (capabilityType.equals("camera_clock")) {
            return this.errorResult(0, "type", capabilityType, "param", "yyyy-MM-dd HH:mm:ss", "permission", "settable");
        }
        if (capabilityType.equals("camera_reset") || capabilityType.equals("format")) {
            return this.errorResult(0, "type", capabilityType, "param", "", "permission", "setonly");
        }
        if (capabilityType.equals("wifi")) {
            // limit_length and limit_character hold the ssid and password limits separated by "|",
            // in the same order as the wifi value.
            return this.errorResult(0, "type", capabilityType, "param", "ssid|password", "permission", "settable", "limit_length", "1-64|8-32", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if (capabilityType.equals("wifi_ssid")) {
            return this.errorResult(0, "type", capabilityType, "param", "", "permission", "settable", "limit_length", "1-64", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
        }
        if (capabilityType.equals("wifi_password")) {
            return this.errorResult(0, "type", capabilityType, "param", "", "permission", "settable", "limit_length", "8-32", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if (capabilityType.equals("video_audio") || capabilityType.equals("sensor_rotate") || capabilityType.equals("video_dis") || capabilityType.equals("video_ldc")) {
            // Gives "off;on;" and maps off to "0" and on to "1" for writing.
            String[] switchStates = {"0", "1"};
            HashSet<String> set = new HashSet<>();
            StringBuilder builder = new StringBuilder();
            for (String option : switchStates) {
                if (option.length() != 0) {
                    String appValue = this.toAppValue(capabilityType, option);
                    if (appValue == null) {
                        return this.errorResult(-6);
                    }
                    if (set.add(appValue)) {
                        this.valueMap.put(capabilityType + "," + appValue, option);
                        builder.append(appValue);
                        builder.append(";");
                    }
                }
            }
            return this.errorResult(0, "type", capabilityType, "param", builder.toString(), "permission", "settable");
        }

        String settableParam = null;
        ArrayList<String> hashSet;
        // camera parameter whose capability is asked, optionally prefixed with a work mode from expectValues
        String capabilities = null;
        // Work modes under which the parameter exists. Only settings kept per work mode set it.
        List<String> expectValues = null;
        if (capabilityType.equals("poweron_action")) {
            hashSet = new ArrayList<>();
            capabilities = "POWERON_ACTION";
        } else if (capabilityType.equals("auto_poweroff")) {
            hashSet = new ArrayList<>();
            capabilities = "SYS_DORMANT";
        } else if (capabilityType.equals("auto_screen_poweroff")) {
            hashSet = new ArrayList<>();
            capabilities = "SCREEN_DORMANT";
        } else if (capabilityType.equals("video_resolution")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            capabilities = "MEDIAMODE";
        } else if (capabilityType.equals("photo_resolution")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            capabilities = "MEDIAMODE";
        } else if (capabilityType.equals("video_cyclic")) {
            // Sub-mode settings seed their list with "off", ahead of the camera's own options for
            // the sub-mode parameter.
            hashSet = new ArrayList<>(Collections.singletonList("off"));
            capabilities = "LOOP_REC-LOOP_TYPE";
        } else if (capabilityType.equals("video_iso")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            capabilities = "PROTUNE_ISO";
        } else if (capabilityType.equals("photo_iso")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            capabilities = "PROTUNE_ISO";
        } else if (capabilityType.equals("video_wb")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            capabilities = "PROTUNE_WB";
        } else if (capabilityType.equals("photo_wb")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            capabilities = "PROTUNE_WB";
        } else if (capabilityType.equals("video_ev")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            capabilities = "PROTUNE_EXP_EV";
        } else if (capabilityType.equals("photo_ev")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            capabilities = "PROTUNE_EXP_EV";
        } else if (capabilityType.equals("photo_exp_time")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "LPSE_PHOTO");
            capabilities = "PROTUNE_EXP_TIME";
        } else if (capabilityType.equals("video_spot_metering")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            capabilities = "PROTUNE_METRY";
        } else if (capabilityType.equals("photo_spot_metering")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
            capabilities = "PROTUNE_METRY";
        } else if (capabilityType.equals("video_codec")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
            capabilities = "ENC_PAYLOAD_TYPE";
        } else if (capabilityType.equals("video_timelapse")) {
            hashSet = new ArrayList<>(Collections.singletonList("off"));
            capabilities = "LPSE_REC-LAPSE_INTERVAL";
        } else if (capabilityType.equals("video_photo") || capabilityType.equals("video_slowmotion")) {
            // video_photo and video_slowmotion offer a fixed off;on list and need no camera
            // request.
            hashSet = new ArrayList<>(Arrays.asList("off", "on"));
            settableParam = "settable";
        } else if (capabilityType.equals("photo_timelapse")) {
            hashSet = new ArrayList<>(Collections.singletonList("off"));
            capabilities = "LPSE_PHOTO-LAPSE_INTERVAL";
        } else if (capabilityType.equals("photo_scene")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
            capabilities = "PHOTO_SCENE";
        } else if (capabilityType.equals("photo_output_format")) {
            hashSet = new ArrayList<>();
            expectValues = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
            capabilities = "PHOTO_OUTPUT_FMT";
        } else if (capabilityType.equals("photo_selftimer")) {
            hashSet = new ArrayList<>(Collections.singletonList("off"));
            capabilities = "DLAY_PHOTO-DELAY_TIME";
        } else if (capabilityType.equals("photo_burst")) {
            hashSet = new ArrayList<>(Collections.singletonList("off"));
            capabilities = "BURST-BURST_TYPE";
        } else {
            // Any other type asks getcommparamcapability under its own name and returns the camera
            // list unchanged apart from punctuation.
            CgiResponse response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-type=%s", this.host, "/cgi-bin/hisnet/", "getcommparamcapability", cgiCommand), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag cgiTag : response.parameters) {
                    if (cgiTag.tag.equals("SvrFuncResult")) {
                        return this.errorResult(this.mapErrorCode(cgiTag.value));
                    }
                    if (cgiTag.tag.equals("capability")) {
                        return this.errorResult(0, "type", capabilityType, "param", cgiTag.value.replaceAll(",", ";"), "permission", "settable");
                    }
                }
                return this.errorResult(-6);
            }
            return response.toMap();
        }

        String matchedTag;
        // Same work-mode prefixing as in getSettingInternal, so photo_iso while the camera is in
        // LOOP_REC asks SING_PHOTO-PROTUNE_ISO.
        if (expectValues != null) {
            if (matchingTag == null) {
                HashMap<String, Object> listMap = this.queryParam("getworkmode", timeoutMs);
                if (!listMap.get("errorCode").equals(0)) {
                    return listMap;
                }
                matchedTag = listMap.get("param").toString();
            } else {
                matchedTag = matchingTag;
            }
            if (expectValues.contains(matchedTag)) {
                capabilities = matchedTag + "-" + capabilities;
            } else {
                capabilities = expectValues.get(0) + "-" + capabilities;
            }
        } else {
            matchedTag = matchingTag;
        }

        if (capabilities != null) {
            // The recursion takes the two-part branch and returns the camera list with semicolons.
            // Its permission is used unless one was preset.
            HashMap<String, Object> cameraCapability = this.getCapability(capabilities, timeoutMs, matchedTag);
            if (!cameraCapability.get("errorCode").equals(0)) {
                return cameraCapability;
            }
            hashSet.addAll(Arrays.asList(cameraCapability.get("param").toString().split(";")));
            if (settableParam == null) {
                settableParam = cameraCapability.get("permission").toString();
            }
        }

        if (settableParam == null) {
            return this.errorResult(-6);
        }
        HashSet<String> set = new HashSet<>();
        StringBuilder builder = new StringBuilder();
        // Options are translated in order, and the first option giving each app value wins. So a
        // seeded "off" keeps "type,off" mapped to "off" even if the camera also lists OFF. Seeded
        // off plus camera "5MIN;10MIN" gives "off;5 min;10 min;".
        for (String tmpElt : hashSet) {
            if (tmpElt.length() == 0) {
                continue;
            }
            String appValue = this.toAppValue(capabilityType, tmpElt);
            if (appValue == null) {
                return this.errorResult(-6);
            }
            if (set.add(appValue)) {
                this.valueMap.put(capabilityType + "," + appValue, tmpElt);
                builder.append(appValue);
                builder.append(";");
            }
        }
        return this.errorResult(0, "type", capabilityType, "param", builder.toString(), "permission", settableParam);
    }

    /**
     * Reads the remaining time from getworkstate's time tag, and gives "0" when the camera is not
     * running. isRecord true returns the raw time, which the countdown treats as milliseconds;
     * false divides by 1000, so "12500" gives "12". -6 when the camera is running but sends no
     * time tag.
     */
    private HashMap<String, Object> getRemainingTime(boolean isRecord, int timeoutMs) {
        HashMap<String, Object> workStateResult = this.queryParam("getworkstate", timeoutMs);
        if (!workStateResult.get("errorCode").equals(0)) {
            return workStateResult;
        }
        Object rawRunning = workStateResult.get("running");
        if (rawRunning != null && rawRunning.equals("false")) {
            return this.errorResult(0, "param", "0");
        }
        Object rawTime = workStateResult.get("time");
        if (rawTime != null) {
            if (isRecord) {
                return this.errorResult(0, "param", rawTime.toString());
            }
            return this.errorResult(0, "param", String.valueOf(Long.parseLong(rawTime.toString()) / 1000L));
        }
        return this.errorResult(-6);
    }

    /**
     * Starts the thread that accepts the camera's event connections on port 9000. Each connection
     * is read on its own thread until the peer closes it, keeping at most 4096 bytes, and the text
     * goes to handleNotification. When the socket fails or closeServerSocket closes it, the thread
     * waits one second and opens it again, as long as serverThread still refers to this thread.
     */
    private void startServerThread() {
        // receives event notifications pushed by the camera
        (this.serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread self = Thread.currentThread();
                // The outer loop opens the socket again after a failure; the inner loop accepts
                // connections on an open socket.
                while (self == HisnetCamera.this.serverThread) {
                    try {
                        HisnetCamera.this.serverSocket = new ServerSocket(9000);
                        HisnetCamera.this.serverSocket.setReuseAddress(true);
                        // Marked running once listening, including after each reopen that follows
                        // a closeServerSocket from onClosed.
                        HisnetCamera.this.serverRunning = true;
                        while (self == HisnetCamera.this.serverThread) {
                            final Socket client = HisnetCamera.this.serverSocket.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputStream in = client.getInputStream();
                                        byte[] tmp = new byte[4096];
                                        int off = 0;
                                        int read;
                                        // Reads until read returns -1, filling the buffer from off
                                        // onward, so a notification split across packets is
                                        // joined.
                                        while ((read = in.read(tmp, off, tmp.length - off)) >= 0) {
                                            off += read;
                                        }
                                        if (off > 0) {
                                            String json = new String(tmp, 0, off);
                                            HisnetCamera.this.handleNotification(json);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            client.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();
                        }
                    } catch (IOException e) {
                        // the socket was closed or could not be opened; retried below
                    } finally {
                        // Closing in finally also clears serverRunning until the next successful
                        // bind.
                        HisnetCamera.this.closeServerSocket();
                    }
                    try {
                        // A one-second pause before binding again; an interrupt from
                        // stopServerThread only cuts the pause short.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        // stopping is checked by the loop
                    }
                }
            }
        })).start();
    }

    /**
     * Sets the sub-mode flags from a camera work mode. A video mode resets the four video flags
     * and a photo mode the three photo flags, leaving the other group as it was. Unknown modes
     * such as PLAYBACK change nothing, and LOOP_REC sets only loopRecording among the video flags.
     */
    private void updateModeFlags(String mode) {
        if (mode.equals("NORM_REC")) {
            this.loopRecording = false;
            this.lapseRecording = false;
            this.photoRecording = false;
            this.slowRecording = false;
        } else if (mode.equals("LOOP_REC")) {
            this.loopRecording = true;
            this.lapseRecording = false;
            this.photoRecording = false;
            this.slowRecording = false;
        } else if (mode.equals("LPSE_REC")) {
            this.loopRecording = false;
            this.lapseRecording = true;
            this.photoRecording = false;
            this.slowRecording = false;
        } else if (mode.equals("RECSNAP")) {
            this.loopRecording = false;
            this.lapseRecording = false;
            this.photoRecording = true;
            this.slowRecording = false;
        } else if (mode.equals("SLOW_REC")) {
            this.loopRecording = false;
            this.lapseRecording = false;
            this.photoRecording = false;
            this.slowRecording = true;
        } else if (mode.equals("SING_PHOTO")) {
            this.selfTimerActive = false;
            this.burstActive = false;
            this.timelapsePhoto = false;
        } else if (mode.equals("DLAY_PHOTO")) {
            this.selfTimerActive = true;
            this.burstActive = false;
            this.timelapsePhoto = false;
        } else if (mode.equals("BURST")) {
            this.selfTimerActive = false;
            this.burstActive = true;
            this.timelapsePhoto = false;
        } else if (mode.equals("LPSE_PHOTO")) {
            this.selfTimerActive = false;
            this.burstActive = false;
            this.timelapsePhoto = true;
        }
    }

    /**
     * Returns the alias for a type, or else the type itself. Null stays null, which the callers
     * report as -5.
     */
    private String resolveAlias(String commonTag) {
        if (commonTag == null) {
            return null;
        }
        String alias = this.aliasMap.get(commonTag);
        return alias != null ? alias : commonTag;
    }

    /**
     * With fullList, builds the complete settings list for connect. For each known type the
     * capability is read first, recording its permission and value mapping, and then the current
     * value. Types that fail either step are left out and not added to aliasMap. Without fullList,
     * only the types in aliasMap are read again and returned as type-to-value entries; those
     * failing with -1 are skipped, and any other error stops the refresh.
     */
    private HashMap<String, Object> queryAllSettings(boolean fullList, int timeoutMs) {
        if (fullList) {
            String[] typeKeys = new String[]{"mode", "status", "card_status", "camera_free", "camera_total", "camera_clock", "camera_reset", "format", "battery_level", "wifi", "poweron_action", "auto_poweroff", "auto_screen_poweroff", "video_audio", "sensor_rotate", "video_dis", "video_ldc", "video_resolution", "photo_resolution", "video_cyclic", "video_iso", "photo_iso", "video_wb", "photo_wb", "video_ev", "photo_ev", "photo_exp_time", "video_spot_metering", "photo_spot_metering", "video_codec", "video_timelapse", "video_photo", "video_slowmotion", "photo_timelapse", "photo_scene", "photo_output_format", "photo_selftimer", "photo_burst"};
            // getworkstate also updates the mode flags, which sub-mode settings such as
            // video_cyclic read. Its workmode is passed down, so no setting needs its own mode
            // query.
            HashMap<String, Object> modeParam = this.queryParam("getworkstate", timeoutMs);
            if (!modeParam.get("errorCode").equals(0)) {
                return modeParam;
            }
            String workMode = modeParam.get("workmode").toString();
            if (workMode.equals("DLAY_PHOTO") && modeParam.get("running").equals("true")) {
                // a self-timer is already counting down
                this.countdownTask.cancel(true);
                // A new cached thread pool is created for each countdown, so the countdown runs on
                // its own thread and not on AsyncTask's shared serial executor.
                this.countdownTask = new CountdownTask().executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
            }

            ArrayList<HashMap<String, Object>> settingInfos = new ArrayList<>();
            for (String typeKey : typeKeys) {
                // The capability comes before the value because getSettingInternal reads
                // permissionMap: camera_reset and format are setonly and get an empty value
                // without a request.
                HashMap<String, Object> setting = this.getCapability(typeKey, timeoutMs, workMode);
                if (setting.get("errorCode").equals(0)) {
                    String permission = setting.get("permission").toString();
                    this.permissionMap.put(typeKey, permission);
                    HashMap<String, Object> settingResult = this.getSettingInternal(typeKey, timeoutMs, workMode);
                    if (settingResult.get("errorCode").equals(0)) {
                        // Only types that read successfully join aliasMap, which later short
                        // refreshes walk through.
                        this.aliasMap.put(typeKey, typeKey);
                        LinkedHashMap<String, Object> settingInfo = new LinkedHashMap<>();
                        settingInfo.put("type", typeKey);
                        settingInfo.put("param", settingResult.get("param"));
                        settingInfo.put("options", setting.get("param"));
                        settingInfo.put("permission", permission);
                        Object limitLength = setting.get("limit_length");
                        if (limitLength != null) {
                            settingInfo.put("limit_length", limitLength);
                        }
                        Object limitCharacter = setting.get("limit_character");
                        if (limitCharacter != null) {
                            settingInfo.put("limit_character", limitCharacter);
                        }
                        Object allowEmptyPassword = setting.get("allow_empty_password");
                        if (allowEmptyPassword != null) {
                            settingInfo.put("allow_empty_password", allowEmptyPassword);
                        }
                        settingInfos.add(settingInfo);
                    }
                }
            }
            return this.errorResult(0, "param", settingInfos);
        }

        HashMap<String, Object> workModeResult = this.queryParam("getworkmode", timeoutMs);
        if (!workModeResult.get("errorCode").equals(0)) {
            return workModeResult;
        }
        String workMode = workModeResult.get("param").toString();
        HashMap<String, Object> settings = this.errorResult(0);
        // errorCode -1, which every camera-reported failure gets from mapErrorCode, skips a type
        // without ending the refresh.
        for (String settingType : this.aliasMap.keySet()) {
            HashMap<String, Object> settingResult = this.getSettingInternal(settingType, timeoutMs, workMode);
            Object errorCode = settingResult.get("errorCode");
            if (errorCode.equals(0)) {
                settings.put(settingType, settingResult.get("param"));
                continue;
            }
            if (!errorCode.equals(-1)) {
                return settingResult;
            }
        }
        return settings;
    }

    /**
     * Returns -1 for any camera result string, so all camera-reported failures share one code.
     */
    private int mapErrorCode(String rawErrorCode) {
        return -1;
    }

    /**
     * Synchronized so that the listener thread's finally block and onClosed or stopServerThread do
     * not close the same socket together. The socket is taken out of the field before it is
     * closed.
     */
    private synchronized void closeServerSocket() {
        this.serverRunning = false;
        ServerSocket s = this.serverSocket;
        this.serverSocket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nulls serverThread first so the listener loop sees it is no longer current. It then
     * interrupts the thread's sleep and closes the socket to break a blocked accept.
     */
    private void stopServerThread() {
        Thread t = this.serverThread;
        this.serverThread = null;
        if (t != null) {
            t.interrupt();
        }
        this.closeServerSocket();
    }

    /**
     * Parses a pushed JSON notification, reading a missing eventid or arg2 as an empty string.
     * Only STATEMNG_STOP is acted on. It releases a waiting fetchConfig and, for a DLAY_PHOTO or
     * BURST capture, sends event 21 unless fetchState has stopped the capture since the last
     * fetchConfig.
     */
    private void handleNotification(String notification) {
        Logger.verbose(TAG, "notification: " + notification);
        try {
            JSONObject json = new JSONObject(notification);
            String eventId = json.optString("eventid", "");
            String workMode = json.optString("arg2", "");
            if (eventId.equals("STATEMNG_STOP")) {
                WaitLatch waiter = this.activeWaiter;
                if (waiter != null) {
                    // pause marks success for fetchConfig, which checks isPaused after waking.
                    waiter.pause();
                }
                if (!this.captureStarting && (workMode.equals("DLAY_PHOTO") || workMode.equals("BURST"))) {
                    this.notifyListener(21, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Normal request path: a full URL over httpClient that waits out any reconnect.
     */
    private CgiResponse request(String httpPath, int timeoutMs) {
        return this.doRequest(httpPath, false, timeoutMs, false);
    }

    /**
     * Sets up a session once the socket is connected. It clears the cached state, registers this
     * phone as a client, starts the event listener, and merges the device attributes and the full
     * settings list into the device info returned by connect. The first failing step's result is
     * returned as it is.
     */
    private HashMap<String, Object> initSession(int timeoutMs) {
        this.resetState();
        // Default device info entries. platform and sdk_ver always keep these values, and the
        // others may be overwritten by the camera's attributes.
        HashMap<String, Object> deviceInfo = this.errorResult(0);
        deviceInfo.put("platform", "hisilicon");
        deviceInfo.put("chip", "hisilicon");
        deviceInfo.put("api_ver", "1.0.0");
        deviceInfo.put("model", "hisilicon");
        deviceInfo.put("brand", "examplebrand");
        deviceInfo.put("root_path", "/sd/DCIM/100HSCAM/");
        deviceInfo.put("sdk_ver", "v1.14.4.0111111111111");
        deviceInfo.put("fw_ver", "default");
        HashMap<String, Object> registerClientResult = this.registerClient(false, timeoutMs);
        if (!registerClientResult.get("errorCode").equals(0)) {
            return registerClientResult;
        }
        // Set before the listener thread binds, so fetchConfig and fetchResult treat the
        // registration as live at once.
        this.serverRunning = true;
        this.startServerThread();
        HashMap<String, Object> deviceAttributes = this.getDeviceAttributes(timeoutMs);
        if (!deviceAttributes.get("errorCode").equals(0)) {
            return deviceAttributes;
        }
        deviceAttributes.remove("errorCode");
        for (Map.Entry<String, Object> entry : deviceAttributes.entrySet()) {
            String key = entry.getKey();
            // Other camera attributes, including fw_ver renamed from softversion, overwrite or add
            // entries.
            if (!key.equals("platform") && !key.equals("sdk_ver")) {
                deviceInfo.put(key, entry.getValue());
            }
        }
        HashMap<String, Object> allSettings = this.queryAllSettings(true, timeoutMs);
        if (!allSettings.get("errorCode").equals(0)) {
            return allSettings;
        }
        deviceInfo.put("settinginfos", allSettings.get("param"));
        return deviceInfo;
    }

    /**
     * Mirror of registerClient with operation unregister. It goes through request, so it waits out
     * a reconnect like any other call.
     */
    private HashMap<String, Object> unregisterClient(int timeoutMs) {
        String ipAddress = this.network.getIpAddress();
        if (ipAddress == null) {
            return this.errorResult(-35);
        }
        CgiResponse response = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-operation=unregister&-ip=%s", this.host, "/cgi-bin/hisnet/", "client", ipAddress), timeoutMs);
        if (response.errorCode == 0) {
            for (CgiTag iter : response.parameters) {
                if (iter.tag.equals("SvrFuncResult")) {
                    return this.errorResult(this.mapErrorCode(iter.value));
                }
                if (iter.tag.equals("FNCgiErrorMsg") && iter.value.equals("Success")) {
                    return this.errorResult(0);
                }
            }
            return this.errorResult(-6);
        }
        return response.toMap();
    }

    /**
     * Ends the session and returns the result of unregistering, or success when no registration is
     * live. Downloads are cancelled and a running reconnect is abandoned first, which makes the
     * unregister return -3. Unregistering happens while closing is still false, because doRequest
     * answers -26 once it is set. Only then are requests cancelled, the countdown stopped, a
     * waiting capture failed with -26, the listener and socket closed, a pending acknowledgement
     * released and the state cleared.
     */
    @Override
    public HashMap<String, Object> fetchResult(int timeoutMs) {
        this.fileDownloader.cancelTasks(null, null, null, false, true);
        this.thumbnailDownloader.cancelTasks(null, null, null, false, true);
        WaitLatch reconnect = this.connectWaiter;
        if (reconnect != null) {
            reconnect.resume();
        }
        HashMap<String, Object> ret = this.serverRunning ? this.unregisterClient(timeoutMs) : this.errorResult(0);
        this.closing = true;
        this.httpClient.cancelAll();
        this.countdownTask.cancel(true);
        WaitLatch capture = this.activeWaiter;
        if (capture != null) {
            capture.setValue(Integer.valueOf(-26));
            capture.resume();
        }
        this.stopServerThread();
        this.reachability.close();
        WaitLatch pending = this.pendingWaiter;
        if (pending != null) {
            pending.resume();
        }
        this.resetState();
        return ret;
    }

    @Override
    protected HashMap<String, Object> queryValue(String type, int timeoutMs) {
        CgiResponse countResponse = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", this.host, "/cgi-bin/hisnet/", "getfilecount"), timeoutMs);
        if (countResponse.errorCode != 0) {
            return countResponse.toMap();
        }
        int fileCount = -1;
        for (CgiTag cgiTag : countResponse.parameters) {
            if (cgiTag.tag.equals("SvrFuncResult")) {
                // -2222: no card in the camera
                if (cgiTag.value.equals("-2222")) {
                    return this.errorResult(0, "param", new ArrayList<>());
                }
                return this.errorResult(this.mapErrorCode(cgiTag.value));
            }
            if (cgiTag.tag.equals("count")) {
                fileCount = Integer.parseInt(cgiTag.value);
            }
        }
        if (fileCount == 0) {
            return this.errorResult(0, "param", new ArrayList<>());
        }
        if (fileCount == -1) {
            return this.errorResult(-6);
        }
        // A count of 3 asks for -start=0&-end=2.
        CgiResponse listResponse = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-start=%d&-end=%d", this.host, "/cgi-bin/hisnet/", "getfilelist", 0, fileCount - 1), timeoutMs);
        if (listResponse.errorCode != 0) {
            return listResponse.toMap();
        }
        for (CgiTag cgiTag : listResponse.parameters) {
            if (cgiTag.tag.equals("SvrFuncResult")) {
                return this.errorResult(this.mapErrorCode(cgiTag.value));
            }
            if (cgiTag.tag.equals("FNCgiErrorMsg")) {
                ArrayList<HashMap<String, Object>> fileInfoList = new ArrayList<>();
                for (String filePath : cgiTag.value.split(";")) {
                    if (filePath.length() != 0) {
                        HashMap<String, Object> fileInfo = this.getFileInfo(filePath, timeoutMs);
                        if (!fileInfo.get("errorCode").equals(0)) {
                            return fileInfo;
                        }
                        if (!fileInfo.containsKey("date") || !fileInfo.containsKey("size")) {
                            return this.errorResult(-6);
                        }
                        fileInfo.remove("errorCode");
                        fileInfo.put("path", "/" + filePath);
                        // The name is the last part of the path. The search starts at the
                        // second-to-last character, so a trailing slash is kept: "DCIM/A.MP4"
                        // gives "A.MP4" and "DCIM/100/" gives "100/".
                        fileInfo.put("name", filePath.substring(filePath.lastIndexOf("/", filePath.length() - 2) + 1));
                        fileInfoList.add(fileInfo);
                    }
                }
                return this.errorResult(0, "param", fileInfoList);
            }
        }
        return this.errorResult(-6);
    }

    @Override
    protected HashMap<String, Object> queryPair(String type, String param, int timeoutMs) {
        return this.setSettingInternal(type, param, timeoutMs, null);
    }

    /**
     * Opens a session with the camera at host. It goes on only when ChainedConnector.isBusy()
     * reports true, otherwise -7, and a null host gives -2. The reachability socket to port 80 is
     * opened unless its port already reads 80, and then the close listener is attached so a lost
     * connection starts onClosed. On success connected is set and the device info from initSession
     * is returned. Any failure tears down with fetchResult and reports -2.
     */
    @Override
    public HashMap<String, Object> connect(String host, byte[] connectionData, boolean isTransferFile, int timeoutMs) {
        if (!ChainedConnector.isBusy()) {
            return this.errorResult(-7);
        }
        if (host == null) {
            return this.errorResult(-2);
        }
        this.connected = false;
        // closing must be cleared before any request, or doRequest would answer -26 left over from
        // a previous fetchResult.
        this.closing = false;
        if (this.reachability.getPort() != 80 && !this.reachability.connect(host, 80, 1000)) {
            this.fetchResult(timeoutMs);
            return this.errorResult(-2);
        }
        this.reachability.setCloseListener(this);
        // host must be set before initSession, whose URLs and Host headers use it.
        this.host = host;
        HashMap<String, Object> initConnection = this.initSession(timeoutMs);
        if (initConnection.get("errorCode").equals(0)) {
            this.connected = true;
            return initConnection;
        }
        this.fetchResult(timeoutMs);
        return this.errorResult(-2);
    }

    /**
     * Forwards queue callbacks to the listener. File tasks are forwarded on every update,
     * including progress. Thumbnail tasks are forwarded only once they leave DOWNLOADING. The
     * method is called with a null queue for tasks that never started.
     */
    @Override
    public void onTaskFinished(TransferQueue queue, DownloadTask task, long downloaded, long size, TransferStatus status) {
        FileTransferHandler handler = this.listener;
        if (handler != null) {
            DownloadTask.MediaType type = task.mediaType;
            if (type == DownloadTask.MediaType.MEDIA_TYPE_FILE) {
                handler.onFileTransfer(task.userInfo, task.localFile, task.remotePath, downloaded, size, task.extras, status);
            } else if (type == DownloadTask.MediaType.MEDIA_TYPE_THUMB && status != TransferStatus.DOWNLOADING) {
                handler.onThumbTransfer(task.userInfo, task.localFile, task.remotePath, downloaded, size, task.extras, task.done, status);
            }
        }
    }

    @Override
    protected void setListener(FileTransferHandler handler) {
        this.listener = handler;
    }

    /**
     * Queues a download of the file's thumbnail, the .THM file beside it on the camera, into
     * localFile; a timeout of -1 means 10000 ms. A null path or file, or a URL that cannot be
     * built, is reported through runOnMainThread as a finished thumbnail task. The status is
     * DOWNLOAD_FILE_CREATE_FAIL when localFile is null and DOWNLOAD_SOURCE_NOT_FOUND otherwise.
     */
    @Override
    protected void sendFile(final Object tag, final File localFile, final String remotePath, boolean highPriority, int priority, int timeout) {
        URL url;
        if (remotePath != null) {
            // the thumbnail lies next to the file with the extension .THM
            String thumbUrl = String.format(Locale.ENGLISH, "http://%s%s", this.host, HttpRequest.urlEncode(remotePath.substring(0, remotePath.lastIndexOf(".")) + ".THM"));
            try {
                url = new URL(thumbUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                url = null;
            }
        } else {
            url = null;
        }

        if (url != null && localFile != null) {
            // Thumbnails are put on thumbnailDownloader, and files on fileDownloader, so
            // isSupported and setConfig look for thumbnails and setOption looks for files.
            this.thumbnailDownloader.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_THUMB, tag, localFile, remotePath, highPriority, priority, url, 1, false, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
                // Thumbnail downloads refuse a stop request and report DOWNLOAD_CANNOT_STOP.
                @Override
                public void stop(DownloadTask task, TransferResult result) {
                    result.setStatus(TransferStatus.DOWNLOAD_CANNOT_STOP);
                }
            });
        } else {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_THUMB, tag, localFile, remotePath);
                    HisnetCamera.this.onTaskFinished(null, task, 0L, -1L, localFile == null ? TransferStatus.DOWNLOAD_FILE_CREATE_FAIL : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        }
    }

    /**
     * Queues a download of the file itself, passing createNewFile on to the queue unchanged.
     * Failures are reported and the default timeout is applied as in sendFile, but with
     * MEDIA_TYPE_FILE and no stop controller.
     */
    @Override
    protected void sendFileWithFlag(final Object tag, final File localFile, final String remotePath, boolean highPriority, int priority, boolean createNewFile, int timeout) {
        URL url;
        if (remotePath != null) {
            String fileUrl = String.format(Locale.ENGLISH, "http://%s%s", this.host, HttpRequest.urlEncode(remotePath));
            try {
                url = new URL(fileUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                url = null;
            }
        } else {
            url = null;
        }

        if (url != null && localFile != null) {
            this.fileDownloader.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_FILE, tag, localFile, remotePath, highPriority, priority, url, 1, createNewFile, timeout == -1 ? 10000 : timeout, null);
        } else {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, tag, localFile, remotePath);
                    HisnetCamera.this.onTaskFinished(null, task, 0L, -1L, localFile == null ? TransferStatus.DOWNLOAD_FILE_CREATE_FAIL : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        }
    }

    /**
     * Cancels file downloads of remotePath in fileDownloader, passing keepPartial on to
     * cancelTasks.
     */
    @Override
    protected void setOption(String remotePath, boolean keepPartial, int timeout) {
        this.fileDownloader.cancelTasks(null, null, remotePath, keepPartial, true);
    }

    /**
     * True while thumbnailDownloader holds a task for remotePath.
     */
    @Override
    protected boolean isSupported(String remotePath) {
        return this.thumbnailDownloader.hasTask(null, null, remotePath);
    }

    /**
     * Returns the single live stream as an RTSP URL on port 554 of the camera, without making a
     * request.
     */
    @Override
    protected HashMap<String, Object> fetchParams(int time) {
        ArrayList<HashMap<String, Object>> infoList = new ArrayList<>();
        HashMap<String, Object> stream = new HashMap<>();
        stream.put("description", "main");
        stream.put("param", String.format(Locale.ENGLISH, "rtsp://%s:554/livestream/12", this.host));
        infoList.add(stream);
        return this.errorResult(0, "param", infoList);
    }

    /**
     * Reads a setting or a raw query such as getworkstate, asking the camera for the work mode
     * when it is needed.
     */
    @Override
    protected HashMap<String, Object> queryParam(String index, int time) {
        return this.getSettingInternal(index, time, null);
    }

    /**
     * Builds an HTTP URL for previewing a file. .MP4 paths point at the .LRV copy, so
     * "/DCIM/A.MP4" gives the URL of "/DCIM/A.LRV". Other paths are used as given.
     */
    @Override
    protected HashMap<String, Object> queryParamPair(String path, String detail, int time) {
        if (path == null) {
            return this.errorResult(-5);
        }
        // the camera stores a low resolution copy of each video
        String cgiPath = path.endsWith(".MP4") ? path.replaceAll(".MP4", ".LRV") : path;
        return this.errorResult(0, "param", String.format(Locale.ENGLISH, "http://%s%s", this.host, HttpRequest.urlEncode(cgiPath)));
    }

    /**
     * Starts video recording with workmodecmd start. -29 when the camera is not in a video work
     * mode, and a camera that is already running counts as success without a request.
     */
    @Override
    protected HashMap<String, Object> fetchStatus(int time) {
        HashMap<String, Object> workStateSuccess = this.queryParam("getworkstate", time);
        if (!workStateSuccess.get("errorCode").equals(0)) {
            return workStateSuccess;
        }
        if (!this.toAppValue("mode", workStateSuccess.get("workmode").toString()).equals("video")) {
            return this.errorResult(-29);
        }
        if (workStateSuccess.get("running").equals("true")) {
            return this.errorResult(0);
        }
        CgiResponse tmpResponse = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-cmd=start", this.host, "/cgi-bin/hisnet/", "workmodecmd"), time);
        if (tmpResponse.errorCode == 0) {
            for (CgiTag cgiTag : tmpResponse.parameters) {
                if (cgiTag.tag.equals("SvrFuncResult")) {
                    return this.errorResult(this.mapErrorCode(cgiTag.value));
                }
                if (cgiTag.tag.equals("FNCgiErrorMsg") && cgiTag.value.equals("Success")) {
                    return this.errorResult(0);
                }
            }
            return this.errorResult(-6);
        }
        return tmpResponse.toMap();
    }

    /**
     * Returns a setting's options and permission, asking the camera for the current work mode when
     * it is needed.
     */
    @Override
    protected HashMap<String, Object> queryStatus(String mode, int time) {
        return this.getCapability(mode, time, null);
    }

    /**
     * Called when the reachability socket closes. A new connectWaiter is installed at once, so
     * requests from now on wait on it. A thread then makes up to four attempts 500 ms apart, each
     * connecting to port 80 with a 1 s timeout and registering again. Success pauses the waiter so
     * waiting requests go on. Failure resumes it, so they fail with -3, and tears the session
     * down.
     */
    @Override
    public void onClosed() {
        final WaitLatch waiter = this.connectWaiter = new WaitLatch();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // attemptsLeft runs 4, 3, 2, 1. Only the retries sleep and cancel requests still
                // stuck on the lost connection.
                for (int attemptsLeft = 4; attemptsLeft != 0; attemptsLeft--) {
                    boolean firstAttempt = attemptsLeft == 4;
                    if (!firstAttempt) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        HisnetCamera.this.httpClient.cancelAll();
                    }
                    // isDone turns true once fetchResult has resumed the waiter: the session was
                    // ended meanwhile, and the attempt is abandoned.
                    if (waiter.isDone()) {
                        HisnetCamera.this.connectWaiter = null;
                        return;
                    }
                    if (HisnetCamera.this.reachability.connect(HisnetCamera.this.host, 80, 1000)) {
                        // If the session ended while connecting, the new socket is torn down again
                        // through fetchResult.
                        if (waiter.isDone()) {
                            HisnetCamera.this.connectWaiter = null;
                            HisnetCamera.this.fetchResult(10000);
                            return;
                        }
                        // Restarts the event listener: its accept fails, and it binds again after
                        // its one-second pause.
                        HisnetCamera.this.closeServerSocket();
                        // skipConnect avoids waiting on the very latch this thread is about to
                        // release.
                        if (HisnetCamera.this.registerClient(true, 10000).get("errorCode").equals(0)) {
                            HisnetCamera.this.connectWaiter = null;
                            waiter.pause();
                            // listener.cancel is called only for a reconnect that needed more than
                            // one attempt.
                            if (!firstAttempt && HisnetCamera.this.listener != null) {
                                HisnetCamera.this.listener.cancel();
                            }
                            return;
                        }
                    } else if (waiter.isDone()) {
                        HisnetCamera.this.connectWaiter = null;
                        return;
                    }
                }
                // reconnecting failed
                HisnetCamera.this.connectWaiter = null;
                waiter.resume();
                // serverRunning is cleared so that fetchResult does not try to unregister over the
                // dead connection. The listener is detached before pause, so no more events reach
                // it.
                HisnetCamera.this.serverRunning = false;
                HisnetCamera.this.fetchResult(0);
                if (HisnetCamera.this.listener != null) {
                    FileTransferHandler handle = HisnetCamera.this.listener;
                    HisnetCamera.this.listener = null;
                    handle.pause();
                }
            }
        }).start();
    }

    /**
     * Stops video recording with workmodecmd stop. -29 outside video modes, and a camera that is
     * not running counts as success without a request.
     */
    @Override
    protected HashMap<String, Object> fetchInfo(int time) {
        HashMap<String, Object> workStateSuccess = this.queryParam("getworkstate", time);
        if (!workStateSuccess.get("errorCode").equals(0)) {
            return workStateSuccess;
        }
        if (!this.toAppValue("mode", workStateSuccess.get("workmode").toString()).equals("video")) {
            return this.errorResult(-29);
        }
        if (workStateSuccess.get("running").equals("false")) {
            return this.errorResult(0);
        }
        CgiResponse tmpResponse = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-cmd=stop", this.host, "/cgi-bin/hisnet/", "workmodecmd"), time);
        if (tmpResponse.errorCode == 0) {
            for (CgiTag cgiTag : tmpResponse.parameters) {
                if (cgiTag.tag.equals("SvrFuncResult")) {
                    return this.errorResult(this.mapErrorCode(cgiTag.value));
                }
                if (cgiTag.tag.equals("FNCgiErrorMsg") && cgiTag.value.equals("Success")) {
                    return this.errorResult(0);
                }
            }
            return this.errorResult(-6);
        }
        return tmpResponse.toMap();
    }

    /**
     * Deletes a file on the camera with deletefile. A leading slash is dropped, so "/DCIM/A.MP4"
     * is sent as DCIM/A.MP4, URL-encoded.
     */
    @Override
    protected HashMap<String, Object> queryInfo(String path, int time) {
        if (path == null) {
            return this.errorResult(-5);
        }
        String filePath = path.startsWith("/") ? path.substring(1) : path;
        CgiResponse tmpResponse = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-name=%s", this.host, "/cgi-bin/hisnet/", "deletefile", HttpRequest.urlEncode(filePath)), time);
        if (tmpResponse.errorCode == 0) {
            for (CgiTag cgiTag : tmpResponse.parameters) {
                if (cgiTag.tag.equals("SvrFuncResult")) {
                    return this.errorResult(this.mapErrorCode(cgiTag.value));
                }
                if (cgiTag.tag.equals("FNCgiErrorMsg") && cgiTag.value.equals("Success")) {
                    return this.errorResult(0);
                }
            }
            return this.errorResult(-6);
        }
        return tmpResponse.toMap();
    }

    /**
     * Remaining time in whole seconds from getworkstate, or "0" when nothing runs.
     */
    @Override
    protected HashMap<String, Object> fetchData(int time) {
        return this.getRemainingTime(false, time);
    }

    /**
     * Only checks that a path is given; nothing is sent to the camera.
     */
    @Override
    protected HashMap<String, Object> queryData(String path, int time) {
        if (path == null) {
            return this.errorResult(-5);
        }
        return this.errorResult(0);
    }

    /**
     * Takes a photo with workmodecmd start. -29 outside photo modes, and -13 when a capture is
     * already running. For DLAY_PHOTO, a countdown task reports the seconds left. For SING_PHOTO
     * and BURST with the listener up, the call blocks until a STATEMNG_STOP notification. It
     * returns -4 on timeout, or the value fetchResult set (-26) if the session ends.
     */
    @Override
    protected HashMap<String, Object> fetchConfig(int time) {
        HashMap<String, Object> workStateResult = this.queryParam("getworkstate", time);
        if (!workStateResult.get("errorCode").equals(0)) {
            return workStateResult;
        }
        String cameraMode = workStateResult.get("workmode").toString();
        if (!this.toAppValue("mode", cameraMode).equals("photo")) {
            return this.errorResult(-29);
        }
        if (workStateResult.get("running").equals("true")) {
            return this.errorResult(-13);
        }
        // Created before the request, but published in activeWaiter only after the camera has
        // accepted the start.
        WaitLatch waiter = new WaitLatch();
        CgiResponse tmpResponse = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-cmd=start", this.host, "/cgi-bin/hisnet/", "workmodecmd"), time);
        if (tmpResponse.errorCode == 0) {
            for (CgiTag cgiTag : tmpResponse.parameters) {
                if (cgiTag.tag.equals("SvrFuncResult")) {
                    return this.errorResult(this.mapErrorCode(cgiTag.value));
                }
                if (cgiTag.tag.equals("FNCgiErrorMsg") && cgiTag.value.equals("Success")) {
                    // Clearing the flag lets a later STATEMNG_STOP for a self-timer or burst raise
                    // event 21 again.
                    this.captureStarting = false;
                    if (cameraMode.equals("DLAY_PHOTO")) {
                        this.countdownTask.cancel(true);
                        this.countdownTask = new CountdownTask().executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
                    }
                    if (this.serverRunning && (cameraMode.equals("SING_PHOTO") || cameraMode.equals("BURST"))) {
                        // the end of the shot is reported by a STATEMNG_STOP notification
                        this.activeWaiter = waiter;
                        // With time -1, the wait is 10000 ms plus the burst interval in seconds:
                        // burstInterval "3" gives 13000 ms, and a single shot gives 10000 ms. A
                        // given time is used as it is. An interval that is off, missing or not a
                        // number adds nothing.
                        int waitTime;
                        if (cameraMode.equals("BURST")) {
                            String interval = this.burstInterval;
                            if (interval != null && !interval.equals("off") && time == -1) {
                                try {
                                    waitTime = Integer.parseInt(this.burstInterval) * 1000;
                                } catch (NumberFormatException e) {
                                    waitTime = 0;
                                }
                            } else {
                                waitTime = 0;
                            }
                        } else {
                            waitTime = 0;
                        }
                        long timeout;
                        if (time == -1) {
                            waitTime += 10000;
                            timeout = waitTime;
                        } else {
                            timeout = time;
                        }
                        waiter.awaitTimeout(timeout);
                        this.activeWaiter = null;
                        // Timed out means no STATEMNG_STOP arrived. Not paused otherwise means
                        // fetchResult resumed the latch with its error value.
                        if (waiter.isTimedOut()) {
                            return this.errorResult(-4);
                        }
                        if (!waiter.isPaused()) {
                            return this.errorResult(((Integer) waiter.getValue()).intValue());
                        }
                    }
                    return this.errorResult(0);
                }
            }
            return this.errorResult(-6);
        }
        return tmpResponse.toMap();
    }

    /**
     * Cancels the thumbnail download of name in thumbnailDownloader, passing the two flags to
     * cancelTasks as they stand.
     */
    @Override
    protected void setConfig(String name, int time) {
        this.thumbnailDownloader.cancelTasks(null, null, name, true, false);
    }

    /**
     * Stops a running photo capture with workmodecmd stop. -29 outside photo modes, and a camera
     * that is not running counts as success. On success captureStarting is set, so the resulting
     * STATEMNG_STOP raises no event 21, and the countdown is cancelled.
     */
    @Override
    protected HashMap<String, Object> fetchState(int time) {
        HashMap<String, Object> workStateResult = this.queryParam("getworkstate", time);
        if (!workStateResult.get("errorCode").equals(0)) {
            return workStateResult;
        }
        if (!this.toAppValue("mode", workStateResult.get("workmode").toString()).equals("photo")) {
            return this.errorResult(-29);
        }
        if (workStateResult.get("running").equals("false")) {
            return this.errorResult(0);
        }
        CgiResponse tmpResponse = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-cmd=stop", this.host, "/cgi-bin/hisnet/", "workmodecmd"), time);
        if (tmpResponse.errorCode == 0) {
            for (CgiTag cgiTag : tmpResponse.parameters) {
                if (cgiTag.tag.equals("SvrFuncResult")) {
                    return this.errorResult(this.mapErrorCode(cgiTag.value));
                }
                if (cgiTag.tag.equals("FNCgiErrorMsg") && cgiTag.value.equals("Success")) {
                    this.captureStarting = true;
                    this.countdownTask.cancel(true);
                    return this.errorResult(0);
                }
            }
            return this.errorResult(-6);
        }
        return tmpResponse.toMap();
    }

    /**
     * Reads one file's attributes with getfileinfo, after stripping a leading slash from the name.
     * create becomes "date" with its slashes turned into dashes. time becomes "duration" in whole
     * seconds, so "65300" gives "65". Other tags, such as size, keep their names.
     */
    protected HashMap<String, Object> getFileInfo(String filename, int timeoutMs) {
        if (filename == null) {
            return this.errorResult(-5);
        }
        if (filename.startsWith("/")) {
            filename = filename.substring(1);
        }
        CgiResponse tmpResponse = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-name=%s", this.host, "/cgi-bin/hisnet/", "getfileinfo", HttpRequest.urlEncode(filename)), timeoutMs);
        if (tmpResponse.errorCode == 0) {
            HashMap<String, Object> result = this.errorResult(0);
            for (CgiTag cgiTag : tmpResponse.parameters) {
                if (cgiTag.tag.equals("SvrFuncResult")) {
                    return this.errorResult(this.mapErrorCode(cgiTag.value));
                }
                String infoValue;
                String infoKey;
                if (cgiTag.tag.equals("create")) {
                    infoValue = cgiTag.value.replaceAll("/", "-");
                    infoKey = "date";
                } else if (cgiTag.tag.equals("time")) {
                    // pictures have no duration
                    if (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg") || filename.toLowerCase().endsWith(".dng")) {
                        continue;
                    }
                    infoValue = String.valueOf(Long.parseLong(cgiTag.value) / 1000L);
                    infoKey = "duration";
                } else {
                    infoKey = cgiTag.tag;
                    infoValue = cgiTag.value;
                }
                result.put(infoKey, infoValue);
            }
            return result;
        }
        return tmpResponse.toMap();
    }

    /**
     * Returns success without contacting the camera, as do the three methods below.
     */
    @Override
    protected HashMap<String, Object> fetchNetwork(int timeoutMs) {
        return this.errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchDevice(int timeoutMs) {
        return this.errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchChannel(int timeoutMs) {
        return this.errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchMode(int timeoutMs) {
        return this.errorResult(0);
    }

    /**
     * Acknowledges event 34 or 59 from the app by pausing pendingWaiter, which releases the thread
     * blocked in notifyListener. Other actions are ignored.
     */
    @Override
    protected void reset(int action) {
        if (action == 34 || action == 59) {
            WaitLatch waiter = this.pendingWaiter;
            if (waiter != null) {
                waiter.pause();
            }
        }
    }

    /**
     * Reads getdeviceattr and returns every tag as an entry, renaming softversion to fw_ver. -6 if
     * no softversion tag was sent.
     */
    protected HashMap<String, Object> getDeviceAttributes(int timeoutMs) {
        CgiResponse tmpResponse = this.request(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", this.host, "/cgi-bin/hisnet/", "getdeviceattr"), timeoutMs);
        if (tmpResponse.errorCode == 0) {
            HashMap<String, Object> result = this.errorResult(0);
            for (CgiTag cgiTag : tmpResponse.parameters) {
                if (cgiTag.tag.equals("SvrFuncResult")) {
                    return this.errorResult(this.mapErrorCode(cgiTag.value));
                }
                String key = cgiTag.tag;
                if (key.equals("softversion")) {
                    key = "fw_ver";
                }
                result.put(key, cgiTag.value);
            }
            if (result.containsKey("fw_ver")) {
                return result;
            }
            return this.errorResult(-6);
        }
        return tmpResponse.toMap();
    }

    /**
     * Polls the camera during a self-timer and reports the seconds left to the listener as event
     * 56 with a "count" entry. It runs through executeOnExecutor on its own cached thread pool.
     * fetchState, fetchResult and any new countdown cancel it.
     */
    @SuppressLint("StaticFieldLeak")
    private class CountdownTask extends AsyncTask {
        private CountdownTask() {
        }

        /**
         * Counts down locally one second at a time and asks the camera again whenever the count is
         * a multiple of ten. A remaining time of 25000 ms gives 25, then 24 down to 20 without
         * requests, and at 20 the camera is asked again. The loop ends on cancellation, on a count
         * of 0 or below, or on a failed query.
         */
        protected Void runCountdown(Void... voids) {
            int seconds = -1;
            while (!this.isCancelled()) {
                // the camera is asked again every ten seconds
                if (seconds != -1 && seconds % 10 != 0) {
                    // Between camera reads the count only drops by one per one-second sleep.
                    seconds--;
                } else {
                    HashMap<String, Object> remaining = HisnetCamera.this.getRemainingTime(true, 10000);
                    if (!remaining.get("errorCode").equals(0)) {
                        return null;
                    }
                    // Milliseconds are rounded up to whole seconds, so 9500 gives 10. "0" from an
                    // idle camera gives 0 and ends the loop.
                    seconds = (int) Math.ceil(Double.parseDouble(remaining.get("param").toString()) / 1000.0);
                }
                // publishProgress hands the value to onProgressUpdate on the main thread.
                this.publishProgress(new Integer[]{seconds});
                if (seconds <= 0) {
                    break;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // cancellation is checked by the loop
                }
            }
            return null;
        }

        /**
         * Only positive counts are sent, so the final 0 is never reported.
         */
        protected void reportProgress(Integer... seconds) {
            int second_time = seconds[0];
            if (second_time > 0) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("count", String.valueOf(second_time));
                HisnetCamera.this.notifyListener(56, hashMap);
            }
        }

        /**
         * The raw AsyncTask signatures are bridged to the typed methods by casting.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return this.runCountdown((Void[]) objects);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            this.reportProgress((Integer[]) values);
        }
    }

    /**
     * HTTP result with its body parsed into CGI tags. parameters is set only when errorCode is 0,
     * which is why every caller checks errorCode before iterating.
     */
    private class CgiResponse extends HttpResponse2 {
        public ArrayList<CgiTag> parameters;

        /**
         * Error-only response, such as -26 or -3 from doRequest, with no parameters.
         */
        public CgiResponse(int status, Object... errorValue) {
            super(status, errorValue);
        }

        public CgiResponse(HttpResponse2 response) {
            super(response);
            if (response.errorCode == 0) {
                this.parameters = CgiParser.parseVariables(response.toString());
                if (this.parameters == null) {
                    this.setErrorAndParams(-6);
                }
            }
        }
    }
}

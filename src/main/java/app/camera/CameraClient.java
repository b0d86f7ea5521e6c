/*
 * Drives a Wi-Fi camera through its hi3510 CGI interface. Each command is an HTTP request to
 * /cgi-bin/hi3510/ on the connected host; CgiResponse parses the reply into tag/value pairs, and
 * results go back as maps with an errorCode key plus entries such as type and param. getSetting,
 * setSetting and getCapability turn app-level setting names and values into the camera's
 * workmode-prefixed parameter names and raw values, using the cgiNames, valueNames and permissions
 * maps that loadAllSettings fills during connect, and the mode flags that applyWorkMode keeps in
 * step with the camera. connect must succeed before anything else works, and fetchResult tears the
 * session down. When the socket closes, onClosed reconnects in the background while sendRequest
 * holds requests on the connectWaiter latch.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import app.transfer.FileTransferHandler;
import app.transfer.TransferStatus;
import app.wifi.NetworkManager;
import app.wifi.Transport;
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

public class CameraClient extends Transport implements TransferQueue.QueueListener, SocketClient.CloseListener {
    /**
     * Wraps one command reply. When the transport succeeded, the body is parsed into entries, a
     * list of CgiTag tag/value pairs. Callers scan entries for SvrFuncResult (a camera-side
     * failure), FNCgiErrorMsg (the success marker for set commands) or the data tag they need.
     */
    private class CgiResponse extends HttpResponse2 {
        public ArrayList<CgiTag> entries;

        /**
         * Used for locally produced errors such as -26 and -3; entries stays null, so callers read
         * entries only when errorCode is 0.
         */
        public CgiResponse(int code, Object... args) {
            super(code, args);
        }

        public CgiResponse(HttpResponse2 response) {
            super(response);
            // Only a successful reply is parsed. A body that CgiParser cannot parse becomes error
            // -6, so an errorCode of 0 always comes with a non-null entries list.
            if (response.errorCode == 0) {
                entries = CgiParser.parseVariables(response.toString());
                if (entries == null) {
                    setErrorAndParams(-6);
                }
            }
        }
    }

    /**
     * Runs the self-timer countdown on a background thread and reports each remaining second to
     * the listener. loadAllSettings and fetchConfig start it in DLAY_PHOTO; fetchState and
     * fetchResult cancel it.
     */
    @SuppressLint("StaticFieldLeak")
    private class PollTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Asks the camera for the time only on the first pass and whenever the previous count is a
         * multiple of 10; in between it subtracts one per second. Example: a reply of 23400 ms
         * gives ceil(23.4) = 24, then 23, 22, 21 and 20 are counted locally, and at 20 the camera
         * is asked again. A failed query ends the task at once without publishing.
         */
        protected Void runPoll(Void... voids) {
            int prevTime = -1;

            while (!isCancelled()) {
                int curTime;

                if (prevTime == -1 || prevTime % 10 == 0) {
                    HashMap<String, Object> dataResult = CameraClient.this.getRecordingTime(true, 10000);

                    if (!dataResult.get("errorCode").equals(0)) {
                        return null;
                    }

                    // The camera value is in milliseconds and is rounded up, so a remaining 500 ms
                    // still publishes 1 before the loop reaches 0. A camera that is not running
                    // answers "0", which ends the loop on the first pass.
                    curTime = (int) Math.ceil(Double.parseDouble(dataResult.get("param").toString()) / 1000);
                }
                else {
                    curTime = prevTime - 1;
                }

                publishProgress(curTime);
                prevTime = curTime;

                // The zero count is still published, but publishCount forwards only positive
                // counts, so the listener never sees 0.
                if (curTime <= 0) {
                    break;
                } else {
                    // An interrupt from cancel(true) only cuts the sleep short; the isCancelled
                    // check at the top of the loop is what ends it.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }

            return null;
        }

        protected void publishCount(Integer... values) {
            // Notify the listener of the remaining count every second.
            int curTime = values[0];
            // Runs on the main thread through onProgressUpdate. The count is sent as a string
            // under the key count with event 56, and only while it is above zero.
            if (curTime > 0) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("count", String.valueOf(curTime));
                CameraClient.this.sendEvent(56, map);
            }
        }

        /**
         * Both AsyncTask hooks only delegate, so the polling logic lives in runPoll and the
         * reporting in publishCount.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            return runPoll(voids);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            publishCount(values);
        }
    }

    /**
     * Log tag passed to Logger.verbose in handleNotification.
     */
    private static final String TAG = "c";
    private WifiHelper networkInfo;

    /**
     * Holds every setting type that loadAllSettings read successfully, each mapped to itself.
     * resolveCgiName falls back to the type when it is absent, so the keys mainly serve as the
     * list that the non-full loadAllSettings refreshes.
     */
    private HashMap<String, String> cgiNames;
    /**
     * Keyed by "type,appValue" and holding the raw camera value, filled by getCapability while it
     * converts each option. toCameraValue reads it to send the camera its own spelling. Example:
     * the key "video_audio,on" holds "1".
     */
    private HashMap<String, String> valueNames;
    /**
     * Permission per setting type from getCapability: settable, readonly or setonly. getSetting
     * answers setonly types with an empty value without a request, and setSetting rejects readonly
     * types with -2.
     */
    private HashMap<String, String> permissions;
    /**
     * The video submode flags (loop, lapse, recsnap, slow) and the photo submode flags
     * (self-timer, burst, photo lapse) below mirror the camera's workmode. Within each group
     * applyWorkMode, the setSetting updaters and resetState leave at most one flag true. They
     * decide which workmode toCameraValue picks for "video" or "photo", and whether getSetting
     * asks the camera or answers "off".
     */
    private boolean loopRecording;
    private boolean lapseRecording;
    private boolean photoRecording;
    private boolean slowRecording;
    private boolean selfTimerEnabled;
    private boolean burstEnabled;
    private boolean photoLapseEnabled;
    /**
     * Last app value read or written for photo_burst, such as "10". fetchConfig parses it as a
     * photo count to lengthen the wait for a burst capture.
     */
    private String burstSetting;

    /**
     * Keep-alive connection to port 80 on the camera. Its close listener is this object, so losing
     * it starts onClosed.
     */
    private SocketClient connectivity;
    /**
     * Set by fetchState after it stops a shot and cleared by fetchConfig when it starts one. While
     * it is set, handleNotification does not send the end-of-shot event 21.
     */
    private boolean photoStopped;
    /**
     * Set by fetchResult and cleared by connect. While it is set, sendRequest fails every request
     * with -26.
     */
    private boolean stopping = false;
    /**
     * Starts as a PollTask that was never executed, so the cancel calls in fetchState and
     * fetchResult also work before any countdown has run.
     */
    private AsyncTask pollTask = new PollTask();
    private String host;
    private FileTransferHandler listener;
    /**
     * connectWaiter is non-null only while onClosed reconnects: it is paused on success and
     * resumed on failure or by fetchResult. commandWaiter is set only while fetchConfig waits for
     * a capture notification; handleNotification pauses it, and fetchResult resumes it with value
     * -26.
     */
    private WaitLatch connectWaiter, commandWaiter;
    /**
     * Separate queues let full-file and thumbnail downloads be cancelled independently; both
     * report through onTaskFinished.
     */
    private TransferQueue mediaDownloader;
    private TransferQueue thumbDownloader;
    private CommandQueue httpClient;
    /**
     * Set only while sendEvent blocks on event 34 or 59; reset pauses it and fetchResult resumes
     * it, so the blocked thread can go on.
     */
    private WaitLatch pendingWaiter;

    /**
     * True only after connect has finished initialize successfully. sendEvent drops every event
     * while it is false.
     */
    private boolean ready;
    /**
     * Whether the camera has this phone's IP registered for notifications. fetchResult unregisters
     * only when it is true, and fetchConfig waits for a capture notification only when it is true.
     */
    private boolean registered = false;
    private Thread serverThread;
    private ServerSocket serverSocket;

    /**
     * Only builds the collaborators; nothing talks to the camera until connect supplies a host.
     * Both transfer queues call back into this object as their QueueListener.
     */
    protected CameraClient(Context context) {
        networkInfo = WifiHelper.getInstance(context);
        connectivity = new SocketClient();

        httpClient = new CommandQueue();
        mediaDownloader = new TransferQueue(context, this);
        thumbDownloader = new TransferQueue(context, this);

        cgiNames = new HashMap<>();
        valueNames = new HashMap<>();
        permissions = new HashMap<>();
    }

    /**
     * Every CGI call goes through here. While a reconnect is in progress (connectWaiter set), the
     * request first waits for it. The wait counts as successful only when the latch ends paused; a
     * resumed or timed-out latch yields -3. A timeoutMs of -1 means the default 10000 ms timeout.
     */
    private CgiResponse sendRequest(String request, boolean resume, int timeoutMs, boolean silent) {
        // After fetchResult has set stopping, requests fail fast with -26 without touching the
        // network.
        if (stopping) {
            return new CgiResponse(-26);
        }

        if (!silent) {
            WaitLatch waiter = connectWaiter;
            if (waiter != null) {
                waiter.awaitTimeout(timeoutMs == -1 ? 10000 : timeoutMs);
                if (!waiter.isPaused()) {
                    return new CgiResponse(-3);
                }
            }
        }

        HttpResponse2 result;

        // With resume, a raw HTTP/1.1 request with Keep-Alive is written over the persistent
        // connectivity socket, so request must be a path such as /cgi-bin/hi3510/reset.cgi.
        // Otherwise request is a full URL handed to the command queue.
        if (resume) {
            String header = "GET " + request + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: Keep-Alive\r\nUser-Agent: HiCamera\r\n\r\n";
            result = httpClient.submitWithConnection(connectivity, new HttpResponse2(header), timeoutMs == -1 ? 10000 : timeoutMs, null);
        } else {
            result = httpClient.submit(new HttpResponse2(request), timeoutMs == -1 ? 10000 : timeoutMs);
        }

        // A reconnect that began while the request was in flight is waited out again. If that
        // reconnect succeeded but the request had failed, the same request is sent again through a
        // recursive call, which again waits on any later reconnect.
        if (!silent) {
            WaitLatch waiter = connectWaiter;
            if (waiter != null) {
                waiter.awaitTimeout(timeoutMs == -1 ? 10000 : timeoutMs);

                if (!waiter.isPaused()) {
                    return new CgiResponse(-3);
                }

                if (result.errorCode != 0) {
                    return sendRequest(request, resume, timeoutMs, false);
                }
            }
        }

        // Checked a second time because fetchResult may have run while the request was in flight;
        // its reply is then discarded.
        if (stopping) {
            return new CgiResponse(-26);
        }

        return new CgiResponse(result);
    }

    /**
     * Maps every camera SvrFuncResult value to -1 and ignores its content. The partial refresh in
     * loadAllSettings relies on -1 to skip settings the camera rejects.
     */
    private int toErrorCode(String value) {
        return -1;
    }

    /**
     * Reads one setting and returns errorCode and, on success, type and param holding the value in
     * app form. A key with one dash, such as LOOP_REC-LOOP_TYPE, is read as WORKMODE-NAME; a set
     * of types have their own CGI calls; other app types are mapped to a camera name and read
     * through a recursive call. mode is the camera workmode to assume, or null to ask the camera.
     */
    private HashMap<String, Object> getSetting(String type, int timeoutMs, String mode) {
        // resolveCgiName returns the type itself unless it is null, so -5 here means only a null
        // type.
        String camKey = resolveCgiName(type);
        if (camKey == null) {
            return errorResult(-5);
        }

        // Setonly types such as camera_reset and format have nothing to read, so an empty param is
        // returned without a request. This needs permissions, which loadAllSettings fills before
        // it reads each value.
        String perm = permissions.get(type);
        if (perm != null && perm.equals("setonly")) {
            return errorResult(0, "type", type, "param", "");
        }

        // Only keys with exactly one dash split into two parts. App types use underscores, so they
        // fall through to the named branches below.
        String[] components = camKey.split("-");
        if (components.length == 2) {
            String workMode = components[0];
            String name = components[1];

            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-workmode=%s&-type=%s", host, "/cgi-bin/hi3510/", "getworkmodeparam", workMode, name), timeoutMs);
            if (response.errorCode == 0) {
                // The first SvrFuncResult or value entry decides the result. For these two
                // media-mode keys, SvrFuncResult -2222 is answered with a fixed default value
                // instead of an error.
                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        if (type.equals("RECSNAP-MEDIAMODE") && entry.value.equals("-2222")) {
                            return errorResult(0, "type", type, "param", "4K30");
                        } else if (type.equals("LPSE_REC-MEDIAMODE") && entry.value.equals("-2222")) {
                            return errorResult(0, "type", type, "param", "720P60");
                        } else {
                            return errorResult(toErrorCode(entry.value));
                        }
                    } else if (entry.tag.equals("value")) {
                        return errorResult(0, "type", type, "param", entry.value);
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("getworkstate")) {
            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", host, "/cgi-bin/hi3510/", "getworkstate"), timeoutMs);
            if (response.errorCode == 0) {
                HashMap<String, Object> result = errorResult(0);

                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else {
                        result.put(entry.tag, entry.value);
                    }
                }

                Object workMode = result.get("workmode");
                if (workMode == null || !result.containsKey("running")) {
                    return errorResult(-6);
                }
                applyWorkMode(workMode.toString());
                return result;
            } else {
                return response.toMap();
            }
        } else if (type.equals("mode") || type.equals("getworkmode")) {
            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", host, "/cgi-bin/hi3510/", "getworkmode"), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("workmode")) {
                        if (type.equals("mode")) {
                            String value = toAppValue(type, entry.value);
                            if (value != null) {
                                return errorResult(0, "type", type, "param", value);
                            }
                        } else {
                            String value = entry.value;
                            applyWorkMode(value);
                            return errorResult(0, "type", type, "param", value);
                        }
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("status")) {
            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", host, "/cgi-bin/hi3510/", "getworkstate"), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("running")) {
                        if (entry.value.equals("true")) {
                            // Get the mode
                            HashMap<String, Object> workModeResult = getSetting("mode", timeoutMs, mode);

                            if (workModeResult.get("errorCode").equals(0)) {
                                Object workMode = workModeResult.get("param");

                                if (workMode.equals("video")) {
                                    return errorResult(0, "type", type, "param", "record");
                                } else if (workMode.equals("photo")) {
                                    return errorResult(0, "type", type, "param", "capture");
                                }
                            } else {
                                return workModeResult;
                            }
                        } else if (entry.value.equals("false")) {
                            return errorResult(0, "type", type, "param", "idle");
                        }
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("card_status") || type.equals("camera_free") || type.equals("camera_total")) {
            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", host, "/cgi-bin/hi3510/", "getsdstate"), timeoutMs);
            if (response.errorCode == 0) {
                String total = null;
                String used = null;

                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        if (entry.value.equals("-2222")) {
                            if (type.equals("card_status")) {
                                return errorResult(0, "type", type, "param", "removed");
                            } else {
                                return errorResult(0, "type", type, "param", "0");
                            }
                        } else {
                            return errorResult(toErrorCode(entry.value));
                        }
                    } else if (type.equals("card_status") && (entry.tag.equals("sdstatus") || entry.tag.equals("sdstate"))) {
                        String value = toAppValue(type, entry.value);
                        if (value != null) {
                            return errorResult(0, "type", type, "param", value);
                        }
                    } else if (type.equals("camera_free") && entry.tag.equals("sdfreespace")) {
                        String value = toAppValue(type, entry.value);
                        if (value != null) {
                            return errorResult(0, "type", type, "param", value);
                        }
                    } else if (type.equals("camera_total") && (entry.tag.equals("sdtotalspace") || entry.tag.equals("total"))) {
                        String value = toAppValue(type, entry.value);
                        if (value != null) {
                            return errorResult(0, "type", type, "param", value);
                        }
                    } else if (entry.tag.equals("total")) {
                        total = entry.value;
                    } else if (entry.tag.equals("used")) {
                        used = entry.value;
                    }
                }

                // Used only when no sdfreespace tag was seen. Example: total "30000 MB" and used
                // "1000 MB" give "29000 MB", which toAppValue turns into 29000 × 1048576 =
                // 30408704000 bytes.
                if (type.equals("camera_free") && total != null && total.endsWith(" MB") && used != null && used.endsWith(" MB")) {
                    String value = toAppValue(type, (Long.parseLong(total.replaceAll(" MB", "")) - Long.parseLong(used.replaceAll(" MB", ""))) + " MB");
                    if (value != null) {
                        return errorResult(0, "type", type, "param", value);
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("camera_clock")) {
            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", host, "/cgi-bin/hi3510/", "getsystime"), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("time")) {
                        String value = toAppValue(type, entry.value);
                        if (value != null) {
                            return errorResult(0, "type", type, "param", value);
                        }
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("battery_level")) {
            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", host, "/cgi-bin/hi3510/", "getbatterycapacity"), timeoutMs);
            if (response.errorCode == 0) {
                String capacity = null;
                String charge = null;

                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("capacity")) {
                        capacity = entry.value;
                    } else if (entry.tag.equals("charge")) {
                        charge = entry.value;
                    }
                }

                if (capacity != null && charge != null) {
                    String value = toAppValue(type, charge.equals("1") ? "-1" : capacity);
                    if (value != null) {
                        return errorResult(0, "type", type, "param", value);
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("wifi") || type.equals("wifi_ssid") || type.equals("wifi_password")) {
            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", host, "/cgi-bin/hi3510/", "getwifi"), timeoutMs);

            if (response.errorCode == 0) {
                String ssid = null;
                String password = null;
                String secretMode = null;

                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("wifissid")) {
                        ssid = entry.value;
                    } else if (entry.tag.equals("wifikey")) {
                        password = entry.value;
                    } else if (entry.tag.equals("secretmode")) {
                        secretMode = entry.value;
                    }
                }

                if (type.equals("wifi")) {
                    if (ssid != null && password != null && secretMode != null) {
                        return errorResult(0, "type", type, "param", ssid + "|" + (secretMode.equals("0") ? "" : password));
                    }
                } else if (type.equals("wifi_ssid")) {
                    if (ssid != null) {
                        return errorResult(0, "type", type, "param", ssid);
                    }
                } else if (type.equals("wifi_password")) {
                    if (password != null && secretMode != null) {
                        return errorResult(0, "type", type, "param", secretMode.equals("0") ? "" : password);
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else {
            String name = null;
            String value = null;
            List<String> modes = null;

            if (type.equals("poweron_action")) {
                name = "POWERON_ACTION";
            } else if (type.equals("auto_poweroff")) {
                name = "SYS_DORMANT";
            } else if (type.equals("auto_screen_poweroff")) {
                name = "SCREEN_DORMANT";
            } else if (type.equals("video_audio")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "AUDIO";
            } else if (type.equals("sensor_rotate")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "FLIP";
            } else if (type.equals("video_dis")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "DIS";
            } else if (type.equals("video_ldc")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "LDC";
            } else if (type.equals("video_resolution")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "MEDIAMODE";
            } else if (type.equals("photo_resolution")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "MEDIAMODE";
            } else if (type.equals("video_cyclic")) {
                // The loop type is only queried while the loop recording is active
                value = loopRecording ? null : "off";
                name = "LOOP_REC-LOOP_TYPE";
            } else if (type.equals("iso")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_ISO";
            } else if (type.equals("wb")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_WB";
            } else if (type.equals("ev")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_EXP_EV";
            } else if (type.equals("photo_exp_time")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "LPSE_PHOTO");
                name = "PROTUNE_EXP_TIME";
            } else if (type.equals("spot_metering")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_METRY";
            } else if (type.equals("video_codec")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "ENC_PAYLOAD_TYPE";
            } else if (type.equals("video_timelapse")) {
                value = lapseRecording ? null : "off";
                name = "LPSE_REC-LAPSE_INTERVAL";
            } else if (type.equals("video_photo")) {
                value = photoRecording ? "on" : "off";
            } else if (type.equals("video_slowmotion")) {
                value = slowRecording ? "on" : "off";
            } else if (type.equals("photo_timelapse")) {
                value = photoLapseEnabled ? null : "off";
                name = "LPSE_PHOTO-LAPSE_INTERVAL";
            } else if (type.equals("photo_scene")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
                name = "PHOTO_SCENE";
            } else if (type.equals("photo_output_format")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
                name = "PHOTO_OUTPUT_FMT";
            } else if (type.equals("photo_selftimer")) {
                value = selfTimerEnabled ? null : "off";
                name = "DLAY_PHOTO-DELAY_TIME";
            } else if (type.equals("photo_burst")) {
                value = burstEnabled ? null : "off";
                name = "BURST-BURST_TYPE";
            } else {
                CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-type=%s", host, "/cgi-bin/hi3510/", "getcommparam", camKey), timeoutMs);

                if (response.errorCode == 0) {
                    for (CgiTag entry : response.entries) {
                        if (entry.tag.equals("SvrFuncResult")) {
                            return errorResult(toErrorCode(entry.value));
                        } else if (entry.tag.equals("value")) {
                            return errorResult(0, "type", type, "param", entry.value);
                        }
                    }

                    return errorResult(-6);
                } else {
                    return response.toMap();
                }
            }

            // curMode starts as the caller's mode. When it is null and the parameter depends on
            // the workmode, one getworkmode query supplies it, and that query also refreshes the
            // mode flags.
            String curMode = mode;

            if (modes != null) {
                if (mode == null) {
                    HashMap<String, Object> subresult = queryParam("getworkmode", timeoutMs);
                    if (!subresult.get("errorCode").equals(0)) {
                        return subresult;
                    }

                    curMode = subresult.get("param").toString();
                }

                // If the current workmode is not one the parameter exists in, the first listed
                // workmode is used instead. Example: video_resolution while in SING_PHOTO reads
                // NORM_REC-MEDIAMODE.
                name = modes.contains(curMode) ? curMode + "-" + name : modes.get(0) + "-" + name;
            }

            if (value == null) {
                // The prefixed key is handled by the WORKMODE-NAME branch, and bare names by the
                // getcommparam fallback, so this returns the raw camera value.
                HashMap<String, Object> subresult = getSetting(name, timeoutMs, curMode);
                if (!subresult.get("errorCode").equals(0)) {
                    return subresult;
                }

                value = subresult.get("param").toString();
            }

            // The raw value is converted to app form only here. photo_burst also caches it so that
            // fetchConfig can size the burst wait.
            value = toAppValue(type, value);
            if (value != null) {
                if (type.equals("photo_burst")) {
                    burstSetting = value;
                }
                return errorResult(0, "type", type, "param", value);
            } else {
                return errorResult(-6);
            }
        }
    }

    /**
     * Writes one setting and returns errorCode plus type. value arrives in app form and is
     * converted by toCameraValue. mode is the assumed current workmode, or null to ask the camera.
     * Like getSetting, it dispatches on WORKMODE-NAME keys, a set of dedicated types, and app
     * types mapped onto camera names, and it calls itself both for the inner write and for
     * workmode switches.
     */
    private HashMap<String, Object> setSetting(String type, String value, int timeoutMs, String mode) {
        String camKey = resolveCgiName(type);
        if (camKey == null) {
            return errorResult(-5);
        }

        // toCameraValue returns null only for a camera_clock value it cannot parse; a null value
        // has already become "".
        String camValue = toCameraValue(type, value);
        if (camValue == null) {
            return errorResult(-5);
        }

        // The readonly check comes after conversion, so a read-only type with an unparseable clock
        // value still reports -5.
        String perm = permissions.get(type);
        if (perm != null && perm.equals("readonly")) {
            return errorResult(-2);
        }

        String[] components = camKey.split("-");
        if (components.length == 2) {
            String workMode = components[0];
            String name = components[1];

            // The value is URL-encoded into the query. The write counts as done only when
            // FNCgiErrorMsg is Success; a reply with neither marker gives -6.
            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-workmode=%s&-type=%s&-value=%s", host, "/cgi-bin/hi3510/", "setworkmodeparam", workMode, name, HttpRequest.urlEncode(camValue)), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                        return errorResult(0, "type", type);
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("mode") || type.equals("setworkmode")) {
            HashMap<String, Object> subresult = getSetting("status", timeoutMs, mode);
            if (!subresult.get("errorCode").equals(0)) {
                return subresult;
            }

            Object status = subresult.get("param");
            if (!status.equals("idle")) {
                return errorResult(-30);
            }

            sendEvent(34, null);
            if (value.equals("playback")) {
                return errorResult(0, "type", type);
            }

            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-workmode=%s", host, "/cgi-bin/hi3510/", "setworkmode", HttpRequest.urlEncode(camValue)), timeoutMs);

            if (response.errorCode == 0) {
                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                        ArrayList<String> types = new ArrayList<>();

                        // After the switch, the settings whose options depend on the submode are
                        // collected. The flags still hold the old submode here. Example: switching
                        // to LOOP_REC from plain NORM_REC lists only video_resolution, while
                        // switching to NORM_REC from loop recording lists video_resolution and
                        // video_cyclic.
                        if ((value.equals("NORM_REC") && (loopRecording || lapseRecording || photoRecording || slowRecording)) || (value.equals("LOOP_REC") && !loopRecording) || (value.equals("LPSE_REC") && !lapseRecording) || (value.equals("RECSNAP") && !photoRecording) || (value.equals("SLOW_REC") && !slowRecording)) {
                            types.addAll(Collections.singletonList("video_resolution"));

                            if (loopRecording) {
                                types.add("video_cyclic");
                            } else if (lapseRecording) {
                                types.add("video_timelapse");
                            } else if (photoRecording) {
                                types.add("video_photo");
                            } else if (slowRecording) {
                                types.add("video_slowmotion");
                            }
                        } else if ((value.equals("SING_PHOTO") && (selfTimerEnabled || burstEnabled || photoLapseEnabled)) || (value.equals("DLAY_PHOTO") && !selfTimerEnabled) || (value.equals("BURST") && !burstEnabled) || (value.equals("LPSE_PHOTO") && !photoLapseEnabled)) {
                            types.addAll(Arrays.asList("photo_resolution", "photo_exp_time"));

                            if (selfTimerEnabled) {
                                types.add("photo_selftimer");
                            } else if (burstEnabled) {
                                types.add("photo_burst");
                            } else if (photoLapseEnabled) {
                                types.add("photo_timelapse");
                            }
                        }

                        // The flags are updated only after the list is built, because the list
                        // depends on the old submode. The reads below pass camValue so that they
                        // use the new workmode.
                        applyWorkMode(camValue);

                        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                        // Each listed setting is read again with its options and sent as event 67
                        // under settinginfos. A failed read returns that error even though the
                        // camera has already switched workmode.
                        for (String subtype : types) {
                            // Get the parameter
                            HashMap<String, Object> setting = getSetting(subtype, timeoutMs, camValue);
                            if (!setting.get("errorCode").equals(0)) {
                                return setting;
                            }

                            // Get the range
                            HashMap<String, Object> capability = getCapability(subtype, timeoutMs, camValue);
                            if (!capability.get("errorCode").equals(0)) {
                                return capability;
                            }

                            // Dump the result
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("type", subtype);
                            map.put("param", setting.get("param"));
                            map.put("options", capability.get("param"));
                            map.put("permission", capability.get("permission"));
                            list.add(map);
                        }

                        if (list.size() > 0) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("settinginfos", list);
                            sendEvent(67, map);
                        }
                        return errorResult(0, "type", type);
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("camera_clock")) {
            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-time=%s", host, "/cgi-bin/hi3510/", "setsystime", HttpRequest.urlEncode(camValue)), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                        return errorResult(0, "type", type);
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("camera_reset")) {
            CgiResponse response = sendRequest(String.format(Locale.ENGLISH, "%s%s.cgi", "/cgi-bin/hi3510/", "reset"), true, timeoutMs, false);
            if (response.errorCode == 0) {
                registered = false;
                fetchResult(timeoutMs);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            FileTransferHandler tmpListener = listener;
                            listener = null;
                            tmpListener.pause();
                        }
                    }
                }).start();
                return errorResult(0, "type", type, "param", "reset_immediate");
            } else {
                return response.toMap();
            }
        } else if (type.equals("format")) {
            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-format", host, "/cgi-bin/hi3510/", "sdcommand"), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("sdstatus")) {
                        return errorResult(0, "type", type);
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("wifi") || type.equals("wifi_ssid") || type.equals("wifi_password")) {
            StringBuilder builder = new StringBuilder();

            if (type.equals("wifi")) {
                String[] copyright = value.split("\\|");

                if (copyright.length == 2) {
                    builder.append("&-wifissid=");
                    builder.append(HttpRequest.urlEncode(copyright[0]));
                    builder.append("&-wifikey=");
                    builder.append(HttpRequest.urlEncode(copyright[1]));
                }
            } else if (type.equals("wifi_ssid")) {
                builder.append("&-wifissid=");
                builder.append(HttpRequest.urlEncode(value));
            } else if (type.equals("wifi_password")) {
                builder.append("&-wifikey=");
                builder.append(HttpRequest.urlEncode(value));
            }

            if (builder.length() == 0) {
                return errorResult(-5);
            } else {
                CgiResponse response = sendRequest(String.format(Locale.ENGLISH, "%s%s.cgi?%s", "/cgi-bin/hi3510/", "setwifi", builder.toString()), true, timeoutMs, false);
                if (response.errorCode == 0) {
                    registered = false;
                    fetchResult(timeoutMs);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (listener != null) {
                                FileTransferHandler tmpListener = listener;
                                listener = null;
                                tmpListener.pause();
                            }
                        }
                    }).start();
                    return errorResult(0, "type", type, "param", "reset_immediate");
                } else {
                    return response.toMap();
                }
            }
        } else {
            List<String> modes = null;
            Runnable updater = null;
            String name = null;
            String setworkmodeArgument = null;
            String curMode = null;

            if (type.equals("poweron_action")) {
                name = "POWERON_ACTION";
            } else if (type.equals("auto_poweroff")) {
                name = "SYS_DORMANT";
            } else if (type.equals("auto_screen_poweroff")) {
                name = "SCREEN_DORMANT";
            } else if (type.equals("video_audio")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "AUDIO";
            } else if (type.equals("sensor_rotate")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "FLIP";
            } else if (type.equals("video_dis")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "DIS";
            } else if (type.equals("video_ldc")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "LDC";
            } else if (type.equals("video_resolution")) {
                // The time-lapse recording is left out for 720P60
                modes = camValue.equals("720P60") ? Arrays.asList("NORM_REC", "LOOP_REC", "RECSNAP", "SLOW_REC") : Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "MEDIAMODE";
            } else if (type.equals("photo_resolution")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "MEDIAMODE";
            } else if (type.equals("video_cyclic")) {
                // "off" leaves name null, so only the switch happens. Any other value writes
                // LOOP_TYPE under LOOP_REC, after switching there first if needed. curMode is
                // preset only when the camera is already in LOOP_REC; otherwise the switch below
                // supplies it. "off" while not in loop recording does nothing and succeeds.
                name = value.equals("off") ? null : "LOOP_TYPE";
                curMode = loopRecording ? "LOOP_REC" : null;
                modes = Collections.singletonList("LOOP_REC");

                if (loopRecording && value.equals("off")) {
                    // Switching off goes back to the normal recording
                    setworkmodeArgument = "NORM_REC";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            loopRecording = false;
                            lapseRecording = false;
                            photoRecording = false;
                            slowRecording = false;
                        }
                    };
                } else if (!loopRecording && !value.equals("off")) {
                    setworkmodeArgument = "LOOP_REC";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            loopRecording = true;
                            lapseRecording = false;
                            photoRecording = false;
                            slowRecording = false;
                        }
                    };
                }
            } else if (type.equals("iso")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_ISO";
            } else if (type.equals("wb")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_WB";
            } else if (type.equals("ev")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_EXP_EV";
            } else if (type.equals("photo_exp_time")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "LPSE_PHOTO");
                name = "PROTUNE_EXP_TIME";
            } else if (type.equals("spot_metering")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_METRY";
            } else if (type.equals("video_codec")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "ENC_PAYLOAD_TYPE";
            } else if (type.equals("video_timelapse")) {
                // Same pattern as video_cyclic: an interval value enters LPSE_REC if needed and
                // then writes LPSE_REC-LAPSE_INTERVAL.
                name = value.equals("off") ? null : "LAPSE_INTERVAL";
                curMode = lapseRecording ? "LPSE_REC" : null;
                modes = Collections.singletonList("LPSE_REC");

                if (lapseRecording && value.equals("off")) {
                    setworkmodeArgument = "NORM_REC";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            loopRecording = false;
                            lapseRecording = false;
                            photoRecording = false;
                            slowRecording = false;
                        }
                    };
                } else if (!lapseRecording && !value.equals("off")) {
                    setworkmodeArgument = "LPSE_REC";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            loopRecording = false;
                            lapseRecording = true;
                            photoRecording = false;
                            slowRecording = false;
                        }
                    };
                }
            } else if (type.equals("video_photo")) {
                // name stays null in this branch and the next, so these toggles only switch
                // workmode and update the flags.
                curMode = photoRecording ? "RECSNAP" : null;
                modes = Collections.singletonList("RECSNAP");

                if (photoRecording && value.equals("off")) {
                    setworkmodeArgument = "NORM_REC";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            loopRecording = false;
                            lapseRecording = false;
                            photoRecording = false;
                            slowRecording = false;
                        }
                    };
                } else if (!photoRecording && !value.equals("off")) {
                    setworkmodeArgument = "RECSNAP";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            loopRecording = false;
                            lapseRecording = false;
                            photoRecording = true;
                            slowRecording = false;
                        }
                    };
                }
            } else if (type.equals("video_slowmotion")) {
                curMode = slowRecording ? "SLOW_REC" : null;
                modes = Collections.singletonList("SLOW_REC");

                if (slowRecording && value.equals("off")) {
                    setworkmodeArgument = "NORM_REC";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            loopRecording = false;
                            lapseRecording = false;
                            photoRecording = false;
                            slowRecording = false;
                        }
                    };
                } else if (!slowRecording && !value.equals("off")) {
                    setworkmodeArgument = "SLOW_REC";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            loopRecording = false;
                            lapseRecording = false;
                            photoRecording = false;
                            slowRecording = true;
                        }
                    };
                }
            } else if (type.equals("photo_timelapse")) {
                // Photo submodes follow the video pattern, but turning them off goes back to
                // SING_PHOTO and the updaters touch only the photo flags.
                name = value.equals("off") ? null : "LAPSE_INTERVAL";
                curMode = photoLapseEnabled ? "LPSE_PHOTO" : null;
                modes = Collections.singletonList("LPSE_PHOTO");

                if (photoLapseEnabled && value.equals("off")) {
                    // Switching off goes back to the single photo
                    setworkmodeArgument = "SING_PHOTO";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            selfTimerEnabled = false;
                            burstEnabled = false;
                            photoLapseEnabled = false;
                        }
                    };
                } else if (!photoLapseEnabled && !value.equals("off")) {
                    setworkmodeArgument = "LPSE_PHOTO";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            selfTimerEnabled = false;
                            burstEnabled = false;
                            photoLapseEnabled = true;
                        }
                    };
                }
            } else if (type.equals("photo_scene")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
                name = "PHOTO_SCENE";
            } else if (type.equals("photo_output_format")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
                name = "PHOTO_OUTPUT_FMT";
            } else if (type.equals("photo_selftimer")) {
                name = value.equals("off") ? null : "DELAY_TIME";
                curMode = selfTimerEnabled ? "DLAY_PHOTO" : null;
                modes = Collections.singletonList("DLAY_PHOTO");

                if (selfTimerEnabled && value.equals("off")) {
                    setworkmodeArgument = "SING_PHOTO";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            selfTimerEnabled = false;
                            burstEnabled = false;
                            photoLapseEnabled = false;
                        }
                    };
                } else if (!selfTimerEnabled && !value.equals("off")) {
                    setworkmodeArgument = "DLAY_PHOTO";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            selfTimerEnabled = true;
                            burstEnabled = false;
                            photoLapseEnabled = false;
                        }
                    };
                }
            } else if (type.equals("photo_burst")) {
                name = value.equals("off") ? null : "BURST_TYPE";
                curMode = burstEnabled ? "BURST" : null;
                modes = Collections.singletonList("BURST");

                if (burstEnabled && value.equals("off")) {
                    setworkmodeArgument = "SING_PHOTO";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            selfTimerEnabled = false;
                            burstEnabled = false;
                            photoLapseEnabled = false;
                        }
                    };
                } else if (!burstEnabled && !value.equals("off")) {
                    setworkmodeArgument = "BURST";
                    updater = new Runnable() {
                        @Override
                        public void run() {
                            selfTimerEnabled = false;
                            burstEnabled = true;
                            photoLapseEnabled = false;
                        }
                    };
                }
            } else {
                // Any other type is written as a common parameter under its own name, after
                // conversion through valueNames.
                CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-type=%s&-value=%s", host, "/cgi-bin/hi3510/", "setcommparam", type, HttpRequest.urlEncode(camValue)), timeoutMs);
                if (response.errorCode == 0) {
                    for (CgiTag entry : response.entries) {
                        if (entry.tag.equals("SvrFuncResult")) {
                            return errorResult(toErrorCode(entry.value));
                        } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                            return errorResult(0, "type", type);
                        }
                    }

                    return errorResult(-6);
                } else {
                    return response.toMap();
                }
            }

            // The inner setworkmode call is the mode/setworkmode branch above, so it also needs an
            // idle camera, sends event 34 and may send event 67. Its failure aborts the whole
            // change before any value is written.
            if (setworkmodeArgument != null) {
                HashMap<String, Object> subresult = setSetting("setworkmode", setworkmodeArgument, timeoutMs, curMode);
                if (subresult.get("errorCode").equals(0)) {
                    curMode = setworkmodeArgument;
                } else {
                    return subresult;
                }
            }

            // name is null when the change is only a workmode switch, or when nothing needs doing.
            // The updater then brings the flags in line, and it is null in the second case.
            if (name == null) {
                if (updater != null) {
                    updater.run();
                }

                return errorResult(0, "type", type);
            }

            // Same workmode prefixing as in getSetting; after a switch, curMode already holds the
            // new workmode, so no query is needed.
            if (modes != null) {
                if (curMode == null) {
                    HashMap<String, Object> subresult = queryParam("getworkmode", timeoutMs);
                    if (!subresult.get("errorCode").equals(0)) {
                        return subresult;
                    }

                    curMode = subresult.get("param").toString();
                }

                name = modes.contains(curMode) ? curMode + "-" + name : modes.get(0) + "-" + name;
            }

            // Writes the WORKMODE-NAME key through the first branch. valueNames holds no entries
            // for such keys, so the inner conversion leaves camValue as it is. The updater and
            // burstSetting change only once the write has succeeded.
            HashMap<String, Object> subresult = setSetting(name, camValue, timeoutMs, curMode);
            if (subresult.get("errorCode").equals(0)) {
                subresult.put("type", type);
                if (type.equals("photo_burst")) {
                    burstSetting = value;
                }
                if (updater != null) {
                    updater.run();
                }
            }
            return subresult;
        }
    }

    /**
     * Returns a setting's options as a semicolon-separated param plus a permission (settable,
     * readonly or setonly), and for wifi types also length and character limits. While converting
     * each raw option to app form it records the reverse mapping in valueNames, which setSetting
     * later needs to send the camera's own value.
     */
    private HashMap<String, Object> getCapability(String type, int timeoutMs, String mode) {
        String camKey = resolveCgiName(type);
        if (camKey == null) {
            return errorResult(-5);
        }

        String[] components = camKey.split("-");
        if (components.length == 2) {
            String workMode = components[0];
            String name = components[1];

            CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-workmode=%s&-type=%s", host, "/cgi-bin/hi3510/", "getworkmodeparamcapability", workMode, name), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("capability")) {
                        // The camera separates options with commas; they become semicolons, the
                        // separator used in every result here.
                        return errorResult(0, "type", type, "param", entry.value.replaceAll(",", ";"), "permission", "settable");
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else if (type.equals("mode")) {
            // Several workmodes share one category, so after removing duplicates the options are
            // "video;photo;playback;".
            String[] values = {"NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO", "PLAYBACK"};

            // Remove the duplicated values
            HashSet<String> set = new HashSet<>();
            StringBuilder builder = new StringBuilder();
            for (String br : values) {
                if (br.length() != 0) {
                    String valueStr = toAppValue(type, br);
                    if (valueStr == null) {
                        return errorResult(-6);
                    } else if (set.add(valueStr)) {
                        valueNames.put(type + "," + valueStr, br);
                        builder.append(valueStr);
                        builder.append(";");
                    }
                }
            }

            return errorResult(0, "type", type, "param", builder.toString(), "permission", "settable");
        } else if (type.equals("status")) {
            return errorResult(0, "type", type, "param", "idle;record;capture;", "permission", "readonly");
        } else if (type.equals("card_status")) {
            // SDOK and SDFULL both map to inserted, so the options come out as
            // "inserted;removed;unformatted;".
            String[] values = {"SDOK", "SDFULL", "SDNONE", "SDERROR"};

            // Remove the duplicated values
            HashSet<String> set = new HashSet<>();
            StringBuilder builder = new StringBuilder();
            for (String br : values) {
                if (br.length() != 0) {
                    String valueStr = toAppValue(type, br);
                    if (valueStr == null) {
                        return errorResult(-6);
                    } else if (set.add(valueStr)) {
                        valueNames.put(type + "," + valueStr, br);
                        builder.append(valueStr);
                        builder.append(";");
                    }
                }
            }

            return errorResult(0, "type", type, "param", builder.toString(), "permission", "readonly");
        } else if (type.equals("camera_free") || type.equals("camera_total") || type.equals("battery_level")) {
            return errorResult(0, "type", type, "param", "", "permission", "readonly");
        } else if (type.equals("camera_clock")) {
            // For the clock, the option text is the format the app must use when setting it.
            return errorResult(0, "type", type, "param", "yyyy-MM-dd HH:mm:ss", "permission", "settable");
        } else if (type.equals("camera_reset") || type.equals("format")) {
            return errorResult(0, "type", type, "param", "", "permission", "setonly");
        } else if (type.equals("wifi")) {
            // The limits are paired with "ssid|password": the SSID takes 1 to 64 characters from
            // the first set, and the password 8 to 32 characters from the second.
            return errorResult(0, "type", type, "param", "ssid|password", "permission", "settable", "limit_length", "1-64|8-32", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        } else if (type.equals("wifi_ssid")) {
            return errorResult(0, "type", type, "param", "", "permission", "settable", "limit_length", "1-64", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
        } else if (type.equals("wifi_password")) {
            return errorResult(0, "type", type, "param", "", "permission", "settable", "limit_length", "8-32", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        } else if (type.equals("video_audio") || type.equals("sensor_rotate") || type.equals("video_dis") || type.equals("video_ldc")) {
            // Raw "0" and "1" become off and on, so the options are "off;on;" and valueNames
            // records on for 1 and off for 0.
            String[] values = {"0", "1"};

            // Remove the duplicated values
            HashSet<String> set = new HashSet<>();
            StringBuilder builder = new StringBuilder();
            for (String br : values) {
                if (br.length() != 0) {
                    String valueStr = toAppValue(type, br);
                    if (valueStr == null) {
                        return errorResult(-6);
                    } else if (set.add(valueStr)) {
                        valueNames.put(type + "," + valueStr, br);
                        builder.append(valueStr);
                        builder.append(";");
                    }
                }
            }

            return errorResult(0, "type", type, "param", builder.toString(), "permission", "settable");
        } else {
            String name = null;
            String permission = null;
            List<String> modes = null;
            ArrayList<String> values = new ArrayList<>();

            if (type.equals("poweron_action")) {
                name = "POWERON_ACTION";
            } else if (type.equals("auto_poweroff")) {
                name = "SYS_DORMANT";
            } else if (type.equals("auto_screen_poweroff")) {
                name = "SCREEN_DORMANT";
            } else if (type.equals("video_resolution")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "MEDIAMODE";
            } else if (type.equals("photo_resolution")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "MEDIAMODE";
            } else if (type.equals("video_cyclic")) {
                name = "LOOP_REC-LOOP_TYPE";
                values.add("off");
            } else if (type.equals("iso")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_ISO";
            } else if (type.equals("wb")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_WB";
            } else if (type.equals("ev")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_EXP_EV";
            } else if (type.equals("photo_exp_time")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO", "LPSE_PHOTO");
                name = "PROTUNE_EXP_TIME";
            } else if (type.equals("spot_metering")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC", "SING_PHOTO", "DLAY_PHOTO", "BURST", "LPSE_PHOTO");
                name = "PROTUNE_METRY";
            } else if (type.equals("video_codec")) {
                modes = Arrays.asList("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC");
                name = "ENC_PAYLOAD_TYPE";
            } else if (type.equals("video_timelapse")) {
                name = "LPSE_REC-LAPSE_INTERVAL";
                values.add("off");
            } else if (type.equals("video_photo")) {
                // Only switched on or off, no capability is queried
                values.add("off");
                values.add("on");

                permission = "settable";
            } else if (type.equals("video_slowmotion")) {
                values.add("off");
                values.add("on");

                permission = "settable";
            } else if (type.equals("photo_timelapse")) {
                name = "LPSE_PHOTO-LAPSE_INTERVAL";
                values.add("off");
            } else if (type.equals("photo_scene")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
                name = "PHOTO_SCENE";
            } else if (type.equals("photo_output_format")) {
                modes = Arrays.asList("SING_PHOTO", "DLAY_PHOTO");
                name = "PHOTO_OUTPUT_FMT";
            } else if (type.equals("photo_selftimer")) {
                name = "DLAY_PHOTO-DELAY_TIME";
                values.add("off");
            } else if (type.equals("photo_burst")) {
                name = "BURST-BURST_TYPE";
                values.add("off");
            } else {
                CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-type=%s", host, "/cgi-bin/hi3510/", "getcommparamcapability", camKey), timeoutMs);

                if (response.errorCode == 0) {
                    for (CgiTag entry : response.entries) {
                        if (entry.tag.equals("SvrFuncResult")) {
                            return errorResult(toErrorCode(entry.value));
                        } else if (entry.tag.equals("capability")) {
                            return errorResult(0, "type", type, "param", entry.value.replaceAll(",", ";"), "permission", "settable");
                        }
                    }

                    return errorResult(-6);
                } else {
                    return response.toMap();
                }
            }

            // Same workmode prefixing as in getSetting, so options are read for the workmode the
            // setting applies to.
            String curMode = mode;

            if (modes != null) {
                if (curMode == null) {
                    HashMap<String, Object> subresult = queryParam("getworkmode", timeoutMs);

                    if (subresult.get("errorCode").equals(0)) {
                        curMode = subresult.get("param").toString();
                    } else {
                        return subresult;
                    }
                }

                if (modes.contains(curMode)) {
                    name = curMode + "-" + name;
                } else {
                    name = modes.get(0) + "-" + name;
                }
            }

            if (name != null) {
                // The recursive call returns the camera's raw list already separated by
                // semicolons. Its permission is used unless the branch preset one.
                HashMap<String, Object> subresult = getCapability(name, timeoutMs, curMode);
                if (subresult.get("errorCode").equals(0)) {
                    values.addAll(Arrays.asList(subresult.get("param").toString().split(";")));

                    if (permission == null) {
                        permission = subresult.get("permission").toString();
                    }
                } else {
                    return subresult;
                }
            }

            // Without a permission from either source, the options cannot be reported, and the
            // result is -6.
            if (permission == null) {
                return errorResult(-6);
            }

            // Remove the duplicated values
            HashSet<String> set = new HashSet<>();
            StringBuilder builder = new StringBuilder();
            // Each raw option is converted to app form; the first raw value wins when two convert
            // alike, and valueNames records the app to raw mapping. Example: video_cyclic with
            // camera options "3MIN,5MIN" gives "off;3 min;5 min;" and stores "video_cyclic,3 min"
            // as "3MIN".
            for (String br : values) {
                if (br.length() != 0) {
                    String valueStr = toAppValue(type, br);
                    if (valueStr == null) {
                        return errorResult(-6);
                    } else if (set.add(valueStr)) {
                        valueNames.put(type + "," + valueStr, br);
                        builder.append(valueStr);
                        builder.append(";");
                    }
                }
            }

            return errorResult(0, "type", type, "param", builder.toString(), "permission", permission);
        }
    }

    /**
     * Registers this phone's IP so that the camera sends notifications to port 5678. Without a
     * local IP the result is -35. With silent, the reconnect wait in sendRequest is skipped;
     * onClosed relies on this while it holds the latch itself.
     */
    private HashMap<String, Object> registerClient(boolean silent, int timeoutMs) {
        String ipAddr = networkInfo.getIpAddress();
        if (ipAddr == null) {
            return errorResult(-35);
        }

        // Unlike camera_reset, the request is a full URL through the command queue, and it
        // succeeds only when FNCgiErrorMsg is Success.
        CgiResponse response = sendRequest(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-operation=register&-ip=%s", host, "/cgi-bin/hi3510/", "client", ipAddr), false, timeoutMs, silent);
        if (response.errorCode == 0) {
            for (CgiTag entry : response.entries) {
                if (entry.tag.equals("SvrFuncResult")) {
                    return errorResult(toErrorCode(entry.value));
                } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                    return errorResult(0);
                }
            }

            return errorResult(-6);
        } else {
            return response.toMap();
        }
    }

    /**
     * Forwards an event to the listener only after connect has completed. Events 34 and 59 are
     * synchronous: a new pendingWaiter is published before the call so that reset can pause it,
     * and the calling thread then blocks for up to 10 s.
     */
    private void sendEvent(int event, HashMap<String, Object> map) {
        if (ready) {
            FileTransferHandler handler = listener;
            if (handler != null) {
                if (event != 34 && event != 59) {
                    handler.onStatusChanged(event, map == null ? new LinkedHashMap<String, Object>() : map);
                } else {
                    // Wait until the listener has handled the mode change
                    WaitLatch waiter = pendingWaiter = new WaitLatch();
                    listener.onStatusChanged(event, map == null ? new LinkedHashMap<String, Object>() : map);
                    waiter.awaitTimeout(10000L);
                    pendingWaiter = null;
                }
            }
        }
    }

    /**
     * Reads the time from getworkstate. running "false" gives "0". Otherwise time is returned in
     * milliseconds with precision, or in whole seconds by integer division without it; for example
     * 65432 gives "65". A missing time gives -6.
     */
    private HashMap<String, Object> getRecordingTime(boolean precision, int timeoutMs) {
        HashMap<String, Object> result = queryParam("getworkstate", timeoutMs);
        if (!result.get("errorCode").equals(0)) {
            return result;
        }

        Object running = result.get("running");
        if (running != null && running.equals("false")) {
            return errorResult(0, "param", "0");
        }

        Object m = result.get("time");
        if (m != null) {
            return precision ? errorResult(0, "param", m.toString()) : errorResult(0, "param", String.valueOf(Long.parseLong(m.toString()) / 1000));
        } else {
            return errorResult(-6);
        }
    }

    /**
     * Listens on TCP port 5678 for camera notifications. The outer loop reopens the server socket
     * one second after any failure for as long as this thread is still serverThread. stopServer
     * clears serverThread and closes the socket, which makes accept throw and ends both loops.
     * Each accepted connection is read on its own thread.
     */
    private void startServer() {
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread me = Thread.currentThread();
                while (me == serverThread) {
                    try {
                        serverSocket = new ServerSocket(5678);
                        serverSocket.setReuseAddress(true);
                        // registered is set each time the socket opens and cleared by
                        // closeServerSocket, so it follows the listener across the reopen cycle.
                        registered = true;

                        while (me == serverThread) {
                            final Socket clientSocket = serverSocket.accept();

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputStream in = clientSocket.getInputStream();
                                        byte[] bytes = new byte[4096];
                                        int len = 0;

                                        // read returns -1 only when the camera closes its end, so
                                        // a message is handled only once the connection is
                                        // finished, and all of it within the 4096-byte buffer is
                                        // passed on at once.
                                        while (true) {
                                            int len2 = in.read(bytes, len, bytes.length - len);
                                            if (len2 >= 0) {
                                                len += len2;
                                                continue;
                                            }

                                            if (len > 0) {
                                                String entry = new String(bytes, 0, len);
                                                handleNotification(entry);
                                            }

                                            break;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            clientSocket.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).start();
                        }
                    } catch (IOException e) {
                    } finally {
                        closeServerSocket();
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        serverThread.start();
    }

    /**
     * Synchronized and swapping the field to null first, so concurrent callers from the server
     * thread, stopServer and onClosed close the socket only once. registered is cleared because
     * notifications stop arriving.
     */
    private synchronized void closeServerSocket() {
        registered = false;
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing serverThread is what ends the accept loops; closing the socket unblocks accept,
     * because an interrupt alone does not.
     */
    private void stopServer() {
        Thread thread = serverThread;
        serverThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        closeServerSocket();
    }

    /**
     * Notifications are JSON text whose quoted pairs may be separated by semicolons. Only event
     * "11700002" is acted on; any other event and any text that fails to parse is ignored after
     * logging.
     */
    private void handleNotification(String notification) {
        Logger.verbose(TAG, "notification: " + notification);
        try {
            // Rewrites semicolons between quoted items to commas so that JSONObject can parse
            // them. Example: {"event":"1";"mode":"Burst"} becomes {"event":"1","mode":"Burst"}.
            JSONObject json = new JSONObject(notification.replaceAll("\";\"", "\",\""));
            String value1 = json.optString("event", "");
            String value2 = json.optString("mode", "");

            if (value1.equals("11700002")) {
                // Wake up the waiting capture
                WaitLatch waiter = commandWaiter;
                if (waiter != null) {
                    waiter.pause();
                }

                // End timer shooting or continuous shooting
                if (!photoStopped && (value2.equals("TimerPhoto") || value2.equals("Burst"))) {
                    sendEvent(21, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shorthand for full-URL requests through the command queue, with the usual wait on any
     * reconnect.
     */
    private CgiResponse fetchCgi(String path, int timeoutMs) {
        return sendRequest(path, false, timeoutMs, false);
    }

    /**
     * Runs the connect sequence in order: clear cached state, register for notifications, start
     * the notification server, read device attributes, load all settings. Any failing step returns
     * its error, and connect then tears down. Fixed identity fields are set first; attribute
     * values overwrite them, except platform and sdk_ver.
     */
    private HashMap<String, Object> initialize(int timeoutMs) {
        resetState();

        // Prepare the result
        HashMap<String, Object> result = errorResult(0);
        result.put("platform", "hisilicon");
        result.put("chip", "hisilicon");
        result.put("api_ver", "1.0.0");
        result.put("model", "hisilicon");
        result.put("brand", "examplebrand");
        result.put("root_path", "/sd/DCIM/100HSCAM/");
        result.put("sdk_ver", "v1.14.4.0111111111111");
        result.put("fw_ver", "default");

        // Register the client
        HashMap<String, Object> subresult = registerClient(false, timeoutMs);
        if (!subresult.get("errorCode").equals(0)) {
            return subresult;
        }
        registered = true;

        // Listen for the camera notifications
        startServer();

        // Get the version (It may replace the default value)
        subresult = getDeviceAttributes(timeoutMs);
        if (!subresult.get("errorCode").equals(0)) {
            return subresult;
        }
        // errorCode is dropped so that only attribute entries are copied into the result.
        subresult.remove("errorCode");

        for (Map.Entry<String, Object> entry : subresult.entrySet()) {
            String value2 = entry.getKey();
            if (value2.equals("platform") || value2.equals("sdk_ver")) {
                continue;
            }

            result.put(value2, entry.getValue());
        }

        // Get the whole settings
        subresult = loadAllSettings(true, timeoutMs);
        if (!subresult.get("errorCode").equals(0)) {
            return subresult;
        }
        // The list built by loadAllSettings, one map per readable setting with type, param,
        // options and permission.
        result.put("settinginfos", subresult.get("param"));

        return result;
    }

    /**
     * Counterpart of registerClient. It goes through fetchCgi and so fails with -26 once stopping
     * is set, which is why fetchResult calls it before setting stopping.
     */
    private HashMap<String, Object> unregisterClient(int timeoutMs) {
        String ipAddr = networkInfo.getIpAddress();
        if (ipAddr == null) {
            return errorResult(-35);
        }

        CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-operation=unregister&-ip=%s", host, "/cgi-bin/hi3510/", "client", ipAddr), timeoutMs);
        if (response.errorCode == 0) {
            for (CgiTag entry : response.entries) {
                if (entry.tag.equals("SvrFuncResult")) {
                    return errorResult(toErrorCode(entry.value));
                } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                    return errorResult(0);
                }
            }

            return errorResult(-6);
        } else {
            return response.toMap();
        }
    }

    /**
     * With full, the settinginfos list is built for every known type: the capability supplies
     * options and a permission (stored in permissions), getSetting supplies the current value, and
     * types whose capability or value cannot be read are left out. Readable types are recorded in
     * cgiNames. Without full, only the types in cgiNames are read again and returned as type to
     * value entries.
     */
    private HashMap<String, Object> loadAllSettings(boolean full, int timeoutMs) {
        if (full) {
            final String[] commands = {"mode", "status", "card_status", "camera_free", "camera_total", "camera_clock", "camera_reset", "format", "battery_level", "wifi", "poweron_action", "auto_poweroff", "auto_screen_poweroff", "video_audio", "sensor_rotate", "video_dis", "video_ldc", "video_resolution", "photo_resolution", "video_cyclic", "iso", "ev", "photo_exp_time", "spot_metering", "video_codec", "video_timelapse", "video_photo", "video_slowmotion", "photo_timelapse", "photo_scene", "photo_output_format", "photo_selftimer", "photo_burst"};

            // getworkstate also refreshes the mode flags, and its workmode is passed to every call
            // below so that no setting asks for it again. A DLAY_PHOTO shot already running
            // restarts the self-timer countdown.
            HashMap<String, Object> workStateResult = queryParam("getworkstate", timeoutMs);
            if (!workStateResult.get("errorCode").equals(0)) {
                return workStateResult;
            }

            String workMode = workStateResult.get("workmode").toString();
            if (workMode.equals("DLAY_PHOTO") && workStateResult.get("running").equals("true")) {
                pollTask.cancel(true);
                pollTask = new PollTask().executeOnExecutor(Executors.newCachedThreadPool());
            }

            // Get the setting parameters one by one.
            ArrayList<HashMap<String, Object>> list = new ArrayList<>();
            for (String key : commands) {
                HashMap<String, Object> capability = getCapability(key, timeoutMs, workMode);
                if (!capability.get("errorCode").equals(0)) {
                    continue;
                }

                // The permission is stored before the value is read, so that getSetting answers
                // setonly types with an empty value instead of a request.
                String perm = capability.get("permission").toString();
                permissions.put(key, perm);

                HashMap<String, Object> subresult = getSetting(key, timeoutMs, workMode);
                if (!subresult.get("errorCode").equals(0)) {
                    continue;
                }
                cgiNames.put(key, key);

                HashMap<String, Object> map = new LinkedHashMap<>();
                map.put("type", key);
                map.put("param", subresult.get("param"));
                map.put("options", capability.get("param"));
                map.put("permission", perm);

                Object limitLengthObj = capability.get("limit_length");
                if (limitLengthObj != null) {
                    map.put("limit_length", limitLengthObj);
                }

                Object limitCharacterObj = capability.get("limit_character");
                if (limitCharacterObj != null) {
                    map.put("limit_character", limitCharacterObj);
                }

                Object allowEmptyPasswordObj = capability.get("allow_empty_password");
                if (allowEmptyPasswordObj != null) {
                    map.put("allow_empty_password", allowEmptyPasswordObj);
                }

                list.add(map);
            }
            return errorResult(0, "param", list);
        } else {
            // Query the workmode once for all the settings.
            HashMap<String, Object> subresult = queryParam("getworkmode", timeoutMs);
            if (!subresult.get("errorCode").equals(0)) {
                return subresult;
            }

            String workMode = subresult.get("param").toString();
            HashMap<String, Object> map = errorResult(0);
            for (String key : cgiNames.keySet()) {
                subresult = getSetting(key, timeoutMs, workMode);

                // -1 is what toErrorCode gives for any camera-side failure; such settings are
                // skipped, while any other error aborts the refresh.
                Object errorCode = subresult.get("errorCode");
                if (errorCode.equals(0)) {
                    map.put(key, subresult.get("param"));
                } else if (!errorCode.equals(-1)) {
                    return subresult;
                }
            }
            return map;
        }
    }

    /**
     * Converts a raw camera value into app form for the given setting name. Values without a
     * specific rule fall through to the last line, which lower-cases auto, off, on and normal and
     * otherwise returns the value unchanged. Null comes back only for null input or a clock value
     * that cannot be parsed.
     */
    protected String toAppValue(String name, String value) {
        if (name == null || value == null) {
            return null;
        }

        if (name.equals("mode")) {
            if (value.equals("NORM_REC") || value.equals("LOOP_REC") || value.equals("LPSE_REC") || value.equals("RECSNAP") || value.equals("SLOW_REC")) {
                return "video";
            } else if (value.equals("SING_PHOTO") || value.equals("DLAY_PHOTO") || value.equals("BURST") || value.equals("LPSE_PHOTO")) {
                return "photo";
            } else if (value.equals("PLAYBACK")) {
                return "playback";
            }
        } else if (name.equals("card_status")) {
            if (value.equals("0") || value.equalsIgnoreCase("SDNONE")) {
                return "removed";
            } else if (value.equals("1") || value.equalsIgnoreCase("SDOK") || value.equalsIgnoreCase("SDFULL")) {
                return "inserted";
            } else if (value.equals("2")) {
                return "not_init";
            } else if (value.equals("3")) {
                return "locked";
            } else if (value.equals("4") || value.equalsIgnoreCase("SDERROR")) {
                return "unformatted";
            }
        } else if (name.equals("camera_free") || name.equals("camera_total")) {
            // Megabytes become bytes, with or without the " MB" suffix. Example: "30 MB" gives 30
            // × 1024 × 1024 = 31457280.
            return value.endsWith(" MB") ? String.valueOf(Long.parseLong(value.replaceAll(" MB", "")) * 1024 * 1024) : String.valueOf(Long.parseLong(value) * 1024 * 1024);
        } else if (name.equals("camera_clock")) {
            try {
                Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(value);
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else if (name.equals("poweron_action")) {
            if (value.equalsIgnoreCase("idle")) {
                return "idle";
            } else if (value.equalsIgnoreCase("normrec") || value.equalsIgnoreCase("NormalVideo")) {
                return "video";
            } else if (value.equalsIgnoreCase("looprec") || value.equalsIgnoreCase("CarMode")) {
                return "video_cyclic";
            } else if (value.equalsIgnoreCase("lpserec") || value.equalsIgnoreCase("VideoLapse")) {
                return "video_timelapse";
            } else if (value.equalsIgnoreCase("slowrec") || value.equalsIgnoreCase("SlowRec")) {
                return "video_slowmotion";
            } else if (value.equalsIgnoreCase("recsnap")) {
                return "video_photo";
            } else if (value.equalsIgnoreCase("lpsephoto")) {
                return "photo_timelapse";
            } else if (value.equalsIgnoreCase("single") || value.equalsIgnoreCase("NormalPhoto")) {
                return "photo";
            }
        } else if (name.equals("auto_poweroff") || name.equals("auto_screen_poweroff") || name.equals("video_cyclic") || name.equals("photo_exp_time") || name.equals("video_timelapse") || name.equals("photo_timelapse") || name.equals("photo_selftimer")) {
            // Durations lose their spaces and get a readable unit. Examples: "10S" gives "10 sec",
            // "5 MIN" gives "5 min", "1HOUR" gives "1 hour". The "S" test comes first, so a value
            // ending in S takes that branch.
            if (value.equalsIgnoreCase("auto")) {
                return "auto";
            } else if (value.equalsIgnoreCase("off")) {
                return "off";
            } else if (value.equalsIgnoreCase("on")) {
                return "on";
            } else if (value.endsWith("S")) {
                return value.replaceAll(" ", "").replaceAll("S", " sec");
            } else if (value.endsWith("MIN")) {
                return value.replaceAll(" ", "").replaceAll("MIN", " min");
            } else if (value.endsWith("HOUR")) {
                return value.replaceAll(" ", "").replaceAll("HOUR", " hour");
            }
        } else if (name.equals("video_audio") || name.equals("sensor_rotate") || name.equals("video_dis") || name.equals("video_ldc")) {
            if (value.equals("0")) {
                return "off";
            } else if (value.equals("1")) {
                return "on";
            }
        } else if (name.equals("ev")) {
            if (value.equalsIgnoreCase("auto")) {
                return "auto";
            } else {
                try {
                    float ev = Float.parseFloat(value);

                    // Positive values get an explicit plus sign and one decimal. Examples: "0.5"
                    // gives "+0.5", "-1" gives "-1.0", "0" gives "0.0". A value that is not a
                    // number falls through unchanged.
                    if (ev > 0) {
                        return String.format(Locale.ENGLISH, "+%.1f", ev);
                    } else {
                        return String.format(Locale.ENGLISH, "%.1f", ev);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else if (name.equals("video_resolution")) {
            // Splits around K or P and checks both parts are numbers. Examples: "4K30" gives "4K
            // 30fps" and "720P60" gives "720P 60fps". Anything else falls through unchanged.
            if (value.contains("K")) {
                try {
                    String[] dimension = value.split("K");

                    if (dimension.length == 2) {
                        Float.parseFloat(dimension[0]);
                        Integer.parseInt(dimension[1]);
                        return dimension[0].trim() + "K " + dimension[1] + "fps";
                    }
                } catch (NumberFormatException e) {
                }
            } else if (value.contains("P")) {
                try {
                    String[] dimension = value.split("P");

                    if (dimension.length == 2) {
                        Float.parseFloat(dimension[0]);
                        Integer.parseInt(dimension[1]);
                        return dimension[0].trim() + "P " + dimension[1] + "fps";
                    }
                } catch (NumberFormatException e) {
                }
            }
        } else if (name.equals("photo_burst") && value.endsWith(" Photos")) {
            // Example: "10 Photos" gives "10", the form fetchConfig parses for the burst wait.
            return value.replaceAll(" Photos", "");
        }

        return value.equalsIgnoreCase("auto") || value.equalsIgnoreCase("off") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("normal") ? value.toLowerCase() : value;
    }

    /**
     * Reverses toAppValue for writes. mode picks the concrete workmode from the submode flags; for
     * example "video" with lapseRecording set gives LPSE_REC. camera_clock is reformatted.
     * Everything else is looked up in valueNames, which needs a prior getCapability for the type,
     * and otherwise passes through unchanged.
     */
    private String toCameraValue(String type, String value) {
        if (value == null) {
            value = "";
        }

        if (type.equals("mode")) {
            if (value.equals("video")) {
                if (loopRecording) {
                    return "LOOP_REC";
                } else if (lapseRecording) {
                    return "LPSE_REC";
                } else if (photoRecording) {
                    return "RECSNAP";
                } else if (slowRecording) {
                    return "SLOW_REC";
                }
                return "NORM_REC";
            } else if (value.equals("photo")) {
                if (selfTimerEnabled) {
                    return "DLAY_PHOTO";
                } else if (burstEnabled) {
                    return "BURST";
                } else if (photoLapseEnabled) {
                    return "LPSE_PHOTO";
                }
                return "SING_PHOTO";
            }
        } else if (type.equals("camera_clock")) {
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(value);
                return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return null;
        } else {
            String camValue = valueNames.get(type + "," + value);
            if (camValue != null) {
                return camValue;
            }
        }
        return value;
    }

    /**
     * Returns null only for a null type. Because loadAllSettings maps each type to itself, the
     * result always equals the type.
     */
    private String resolveCgiName(String type) {
        if (type == null) {
            return null;
        }

        String value = cgiNames.get(type);
        if (value != null) {
            return value;
        } else {
            return type;
        }
    }

    /**
     * Clears everything learned from the camera so that a new session starts from scratch. It runs
     * at the start of initialize and at the end of fetchResult.
     */
    private void resetState() {
        cgiNames.clear();
        valueNames.clear();
        permissions.clear();

        loopRecording = false;
        lapseRecording = false;
        photoRecording = false;
        slowRecording = false;
        selfTimerEnabled = false;
        burstEnabled = false;
        photoLapseEnabled = false;
        registered = false;
    }

    /**
     * A video workmode resets only the video flags and a photo workmode only the photo flags, so
     * the other group keeps its last state. Unknown values such as PLAYBACK change nothing. The
     * early returns skip the slowRecording reset at the end, which only the four other video modes
     * reach.
     */
    private void applyWorkMode(String mode) {
        if (mode.equals("NORM_REC")) {
            loopRecording = false;
            lapseRecording = false;
            photoRecording = false;
        } else if (mode.equals("LOOP_REC")) {
            loopRecording = true;
            lapseRecording = false;
            photoRecording = false;
        } else if (mode.equals("LPSE_REC")) {
            loopRecording = false;
            lapseRecording = true;
            photoRecording = false;
        } else if (mode.equals("RECSNAP")) {
            loopRecording = false;
            lapseRecording = false;
            photoRecording = true;
        } else if (mode.equals("SLOW_REC")) {
            loopRecording = false;
            lapseRecording = false;
            photoRecording = false;
            slowRecording = true;

            return;
        } else if (mode.equals("SING_PHOTO")) {
            selfTimerEnabled = false;
            burstEnabled = false;
            photoLapseEnabled = false;

            return;
        } else if (mode.equals("DLAY_PHOTO")) {
            selfTimerEnabled = true;
            burstEnabled = false;
            photoLapseEnabled = false;

            return;
        } else if (mode.equals("BURST")) {
            selfTimerEnabled = false;
            burstEnabled = true;
            photoLapseEnabled = false;

            return;
        } else if (mode.equals("LPSE_PHOTO")) {
            selfTimerEnabled = false;
            burstEnabled = false;
            photoLapseEnabled = true;

            return;
        } else {
            return;
        }

        slowRecording = false;
    }

    /**
     * The camera gets the path without its leading slash. create becomes date with slashes turned
     * into dashes; time, in milliseconds, becomes duration in whole seconds except for .jpg, .jpeg
     * and .dng files, so 12500 gives "12". Other tags are copied unchanged.
     */
    protected HashMap<String, Object> getFileInfo(String path, int timeoutMs) {
        if (path == null) {
            return errorResult(-5);
        }

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-name=%s", host, "/cgi-bin/hi3510/", "getfileinfo", HttpRequest.urlEncode(path)), timeoutMs);
        if (response.errorCode == 0) {
            HashMap<String, Object> result = errorResult(0);
            for (CgiTag entry : response.entries) {
                if (entry.tag.equals("SvrFuncResult")) {
                    return errorResult(toErrorCode(entry.value));
                } else if (entry.tag.equals("create")) {
                    result.put("date", entry.value.replaceAll("/", "-"));
                } else if (entry.tag.equals("time")) {
                    if (!(path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".dng"))) {
                        result.put("duration", String.valueOf(Long.parseLong(entry.value) / 1000));
                    }
                } else {
                    result.put(entry.tag, entry.value);
                }
            }
            return result;
        } else {
            return response.toMap();
        }
    }

    /**
     * Called by SocketClient when the keep-alive socket closes. A new connectWaiter is published
     * at once so requests in sendRequest wait. Up to 4 attempts, 500 ms apart, reconnect port 80
     * and register again. Success pauses the latch so waiting requests go on; after the last
     * failed attempt the latch is resumed, waiting requests get -3, and the session ends.
     */
    @Override
    public void onClosed() {
        final WaitLatch waiter = connectWaiter = new WaitLatch();

        new Thread(new Runnable() {
            @Override
            public void run() {
                int tc = 4;

                for (int i = tc; i != 0; i--) {
                    boolean first = i == tc;

                    if (!first) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Re-initialize the http client
                        httpClient.cancelAll();
                    }

                    // If the latch reports isDone between steps, as after fetchResult resumes it,
                    // the thread stops and only clears connectWaiter.
                    if (waiter.isDone()) {
                        connectWaiter = null;
                        return;
                    }

                    if (connectivity.connect(host, 80, 1000)) {
                        if (waiter.isDone()) {
                            connectWaiter = null;
                            // The latch finished while connecting, so the fresh connection is torn
                            // down again with fetchResult.
                            fetchResult(10000);
                            return;
                        }

                        // closeServerSocket clears registered, and the server thread reopens port
                        // 5678 a second later.
                        closeServerSocket();
                        // Register client
                        HashMap<String, Object> result = registerClient(true, 10000);

                        if (result.get("errorCode").equals(0)) {
                            connectWaiter = null;
                            waiter.pause();

                            // The listener is told cancel only when the reconnect needed more than
                            // one attempt.
                            if (!first && listener != null) {
                                listener.cancel();
                            }
                            return;
                        }
                    } else if (waiter.isDone()) {
                        connectWaiter = null;
                        return;
                    }
                }

                // registered is cleared so that fetchResult does not try to unregister over a link
                // that is gone; timeout 0 is passed because of that.
                connectWaiter = null;
                waiter.resume();
                registered = false;
                fetchResult(0);

                if (listener != null) {
                    FileTransferHandler tmpListener = listener;
                    listener = null;
                    tmpListener.pause();
                }
            }
        }).start();
    }

    /**
     * Cancels queued or running thumbnail downloads for remotePath.
     */
    @Override
    protected void setConfig(String remotePath, int timeoutMs) {
        thumbDownloader.cancelTasks(null, null, remotePath, true, false);
    }

    /**
     * Stops an active photo operation. It fails with -29 outside photo workmodes and succeeds
     * without a command when nothing is running; otherwise it sends workmodecmd stop. On success
     * photoStopped suppresses the event 21 that a late notification would cause, and the countdown
     * is cancelled.
     */
    @Override
    protected HashMap<String, Object> fetchState(int timeoutMs) {
        // Check the workmode
        HashMap<String, Object> result = queryParam("getworkstate", timeoutMs);
        if (!result.get("errorCode").equals(0)) {
            return result;
        }

        // toAppValue returns an unknown workmode unchanged, so it is never null here and simply
        // fails the photo check.
        String mode = toAppValue("mode", result.get("workmode").toString());
        if (!mode.equals("photo")) {
            return errorResult(-29);
        }

        // Check whether it is shooting the photo or not
        if (result.get("running").equals("false")) {
            return errorResult(0);
        }

        CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-cmd=stop", host, "/cgi-bin/hi3510/", "workmodecmd"), timeoutMs);
        if (response.errorCode == 0) {
            for (CgiTag entry : response.entries) {
                if (entry.tag.equals("SvrFuncResult")) {
                    return errorResult(toErrorCode(entry.value));
                } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                    photoStopped = true;
                    pollTask.cancel(true);
                    return errorResult(0);
                }
            }

            return errorResult(-6);
        } else {
            return response.toMap();
        }
    }

    /**
     * Tears down the session. It is called on a failed connect, after reset or a Wi-Fi change, and
     * when reconnecting fails. Downloads and any reconnect stop first, and unregistering runs
     * while requests still work. Only then is stopping set, so later requests fail with -26. A
     * waiting capture gets -26, the server, socket and a blocked sendEvent are released, and
     * cached state is cleared. The map returned is the unregister result.
     */
    @Override
    public HashMap<String, Object> fetchResult(int timeoutMs) {
        // Interrupt the media download
        mediaDownloader.cancelTasks(null, null, null, false, true);
        thumbDownloader.cancelTasks(null, null, null, false, true);

        // Stop the connecting task
        WaitLatch waiter = connectWaiter;
        if (waiter != null) {
            waiter.resume();
        }

        HashMap<String, Object> result = registered ? unregisterClient(timeoutMs) : errorResult(0);

        // Interrupt all the operations
        stopping = true;
        httpClient.cancelAll();
        pollTask.cancel(true);

        waiter = commandWaiter;
        if (waiter != null) {
            waiter.setValue(-26);
            waiter.resume();
        }
        stopServer();
        connectivity.close();

        // Release the pending event
        waiter = pendingWaiter;
        if (waiter != null) {
            waiter.resume();
        }
        // Finalize the stopping
        resetState();
        return result;
    }

    /**
     * The fetchDevice, fetchMode, fetchNetwork and fetchChannel methods need no camera work here
     * and succeed without a request.
     */
    @Override
    protected HashMap<String, Object> fetchDevice(int timeoutMs) {
        // This is a dummy operation. Always success.
        return errorResult(0);
    }

    /**
     * Takes a photo. It needs a photo workmode (-29) and an idle camera (-13), then sends
     * workmodecmd start. DLAY_PHOTO starts the countdown task. SING_PHOTO and BURST, when
     * notifications are registered, block until handleNotification pauses commandWaiter; a timeout
     * gives -4, and a resumed latch gives its value, which is -26 from fetchResult. Other cases
     * return 0 right after the start command.
     */
    @Override
    protected HashMap<String, Object> fetchConfig(int timeoutMs) {
        HashMap<String, Object> result = queryParam("getworkstate", timeoutMs);
        if (!result.get("errorCode").equals(0)) {
            return result;
        }

        String workMode = result.get("workmode").toString();
        String mode = toAppValue("mode", workMode);
        if (!mode.equals("photo")) {
            return errorResult(-29);
        }

        // Check whether it is shooting the photo or not
        if (result.get("running").equals("true")) {
            return errorResult(-13);
        }

        WaitLatch waiter = new WaitLatch();

        CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-cmd=start", host, "/cgi-bin/hi3510/", "workmodecmd"), timeoutMs);
        if (response.errorCode == 0) {
            for (CgiTag entry : response.entries) {
                if (entry.tag.equals("SvrFuncResult")) {
                    return errorResult(toErrorCode(entry.value));
                } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                    photoStopped = false;

                    // Start polling the elapsed time for the self-timer
                    if (workMode.equals("DLAY_PHOTO")) {
                        pollTask.cancel(true);
                        pollTask = new PollTask().executeOnExecutor(Executors.newCachedThreadPool());
                    }

                    if (registered && (workMode.equals("SING_PHOTO") || workMode.equals("BURST"))) {
                        // Wait for the capture notification, longer for the burst shooting
                        commandWaiter = waiter;
                        long timeout = 0;

                        if (workMode.equals("BURST")) {
                            String burst = burstSetting;
                            // The burst count adds seconds only when the default timeout is used.
                            // Example: "10" gives 10 × 1000 + 10000 = 20000 ms.
                            if (burst != null && !burst.equals("off") && timeoutMs == -1) {
                                try {
                                    timeout = Integer.parseInt(burstSetting) * 1000;
                                } catch (NumberFormatException e) {
                                }
                            }
                        }

                        // The default wait is 10000 ms and a caller's timeout replaces it, so a
                        // burst with an explicit timeout waits exactly that long.
                        timeout += timeoutMs == -1 ? 10000 : timeoutMs;

                        waiter.awaitTimeout(timeout);
                        commandWaiter = null;

                        if (waiter.isTimedOut()) {
                            return errorResult(-4);
                        } else if (waiter.isPaused()) {
                            return errorResult(0);
                        } else {
                            return errorResult((int) waiter.getValue());
                        }
                    }

                    return errorResult(0);
                }
            }

            return errorResult(-6);
        } else {
            return response.toMap();
        }
    }

    @Override
    protected HashMap<String, Object> fetchData(int timeoutMs) {
        // Get the record time in seconds
        return getRecordingTime(false, timeoutMs);
    }

    @Override
    protected HashMap<String, Object> fetchMode(int timeoutMs) {
        // This is a dummy operation. Always success.
        return errorResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchNetwork(int timeoutMs) {
        // This is a dummy operation. Always success.
        return errorResult(0);
    }

    /**
     * Stops video recording. It fails with -29 outside the video category and succeeds without a
     * command when the camera is not running.
     */
    @Override
    protected HashMap<String, Object> fetchInfo(int timeoutMs) {
        HashMap<String, Object> result = queryParam("getworkstate", timeoutMs);
        if (!result.get("errorCode").equals(0)) {
            return result;
        }

        // Check the current status
        String mode = toAppValue("mode", result.get("workmode").toString());
        if (!mode.equals("video")) {
            return errorResult(-29);
        }

        // Check whether it is recording or not
        if (result.get("running").equals("false")) {
            return errorResult(0);
        }

        // Stop the recording
        CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-cmd=stop", host, "/cgi-bin/hi3510/", "workmodecmd"), timeoutMs);
        if (response.errorCode == 0) {
            for (CgiTag entry : response.entries) {
                if (entry.tag.equals("SvrFuncResult")) {
                    return errorResult(toErrorCode(entry.value));
                } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                    return errorResult(0);
                }
            }

            return errorResult(-6);
        } else {
            return response.toMap();
        }
    }

    @Override
    protected HashMap<String, Object> fetchChannel(int timeoutMs) {
        // This is a dummy operation. Always success.
        return errorResult(0);
    }

    /**
     * Starts video recording. It fails with -29 outside the video category and succeeds without a
     * command when the camera is already running.
     */
    @Override
    protected HashMap<String, Object> fetchStatus(int timeoutMs) {
        // Get the status at first.
        HashMap<String, Object> result = queryParam("getworkstate", timeoutMs);
        if (!result.get("errorCode").equals(0)) {
            return result;
        }

        String mode = toAppValue("mode", result.get("workmode").toString());
        if (!mode.equals("video")) {
            return errorResult(-29);
        }

        // Check whether it is recording or not
        if (result.get("running").equals("true")) {
            return errorResult(0);
        }

        // Start the recording
        CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-cmd=start", host, "/cgi-bin/hi3510/", "workmodecmd"), timeoutMs);
        if (response.errorCode == 0) {
            for (CgiTag entry : response.entries) {
                if (entry.tag.equals("SvrFuncResult")) {
                    return errorResult(toErrorCode(entry.value));
                } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                    return errorResult(0);
                }
            }

            return errorResult(-6);
        } else {
            return response.toMap();
        }
    }

    /**
     * Lists camera files. getfilecount comes first, then getfilelist for indices 0 to count − 1,
     * whose FNCgiErrorMsg value holds semicolon-separated paths. Each path is looked up with
     * getFileInfo, one request per file, and must yield date and size. SvrFuncResult -2222 or a
     * count of 0 gives an empty list, and a missing count gives -6.
     */
    @Override
    protected HashMap<String, Object> queryValue(String type, int timeoutMs) {
        CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", host, "/cgi-bin/hi3510/", "getfilecount"), timeoutMs);
        if (response.errorCode == 0) {
            int count = -1;

            for (CgiTag entry : response.entries) {
                if (entry.tag.equals("SvrFuncResult")) {
                    if (entry.value.equals("-2222")) {
                        return errorResult(0, "param", new ArrayList<HashMap<String, Object>>());
                    }
                    return errorResult(toErrorCode(entry.value));
                } else if (entry.tag.equals("count")) {
                    count = Integer.parseInt(entry.value);
                }
            }

            if (count == 0) {
                return errorResult(0, "param", new ArrayList<HashMap<String, Object>>());
            } else if (count == -1) {
                return errorResult(-6);
            }

            // Get the file list
            response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-start=%d&-end=%d", host, "/cgi-bin/hi3510/", "getfilelist", 0, count - 1), timeoutMs);
            if (response.errorCode == 0) {
                for (CgiTag entry : response.entries) {
                    if (entry.tag.equals("SvrFuncResult")) {
                        return errorResult(toErrorCode(entry.value));
                    } else if (entry.tag.equals("FNCgiErrorMsg")) {
                        ArrayList<HashMap<String, Object>> fileEntries = new ArrayList<>();

                        for (String subentry : entry.value.split(";")) {
                            if (subentry.length() != 0) {
                                HashMap<String, Object> subresult = getFileInfo(subentry, timeoutMs);
                                if (!subresult.get("errorCode").equals(0)) {
                                    return subresult;
                                } else if (!subresult.containsKey("date") || !subresult.containsKey("size")) {
                                    return errorResult(-6);
                                }
                                subresult.remove("errorCode");

                                // The leading slash removed for the camera is put back. The name
                                // search starts before the last character, so a trailing slash
                                // stays: "sd/DCIM/A.MP4" gives "A.MP4", and "sd/DCIM/" gives
                                // "DCIM/".
                                subresult.put("path", "/" + subentry);
                                subresult.put("name", subentry.substring(subentry.lastIndexOf("/", subentry.length() - 2) + 1));
                                fileEntries.add(subresult);
                            }
                        }
                        return errorResult(0, "param", fileEntries);
                    }
                }

                return errorResult(-6);
            } else {
                return response.toMap();
            }
        } else {
            return response.toMap();
        }
    }

    @Override
    protected void setOption(String remotePath, boolean keepPartial, int timeoutMs) {
        // Cancels full-file downloads for remotePath; keepPartial is passed on to the queue.
        mediaDownloader.cancelTasks(null, null, remotePath, keepPartial, true);
    }

    @Override
    protected boolean isSupported(String remotePath) {
        // Reports whether the thumbnail queue holds a task for remotePath.
        return thumbDownloader.hasTask(null, null, remotePath);
    }

    /**
     * Builds an HTTP URL for a file on the camera's web server, swapping .MP4 for the .LRV file.
     * replaceAll reads ".MP4" as a regular expression, so its dot matches any character. Example:
     * /sd/A.MP4 gives the URL for /sd/A.LRV.
     */
    @Override
    protected HashMap<String, Object> queryParamPair(String filter, String type, int timeoutMs) {
        if (filter == null) {
            return errorResult(-5);
        }

        if (filter.endsWith(".MP4")) {
            filter = filter.replaceAll(".MP4", ".LRV");
        }

        return errorResult(0, "param", String.format(Locale.ENGLISH, "http://%s%s", host, HttpRequest.urlEncode(filter)));
    }

    @Override
    protected HashMap<String, Object> queryPair(String filter, String type, int timeoutMs) {
        // filter is passed as the setting type and type as its value, with the workmode looked up
        // from the camera.
        return setSetting(filter, type, timeoutMs, null);
    }

    @Override
    protected HashMap<String, Object> fetchParams(int timeoutMs) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();

        HashMap<String, Object> map = new HashMap<>();
        map.put("description", "main");
        // Fixed RTSP address on port 554 of the connected host, offered as the only stream.
        map.put("param", String.format(Locale.ENGLISH, "rtsp://%s:554/livestream/12", host));
        list.add(map);

        return errorResult(0, "param", list);
    }

    @Override
    protected HashMap<String, Object> queryParam(String type, int timeoutMs) {
        // queryParam and queryStatus pass a null mode, so workmode-dependent settings ask the
        // camera for the current workmode.
        return getSetting(type, timeoutMs, null);
    }

    @Override
    protected HashMap<String, Object> queryStatus(String type, int timeoutMs) {
        return getCapability(type, timeoutMs, null);
    }

    /**
     * Deletes a file on the camera through deletefile, with the leading slash removed as in
     * getFileInfo.
     */
    @Override
    protected HashMap<String, Object> queryInfo(String url, int timeoutMs) {
        if (url == null) {
            return errorResult(-5);
        }

        if (url.startsWith("/")) {
            url = url.substring(1);
        }

        CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi?&-name=%s", host, "/cgi-bin/hi3510/", "deletefile", HttpRequest.urlEncode(url)), timeoutMs);
        if (response.errorCode == 0) {
            for (CgiTag entry : response.entries) {
                if (entry.tag.equals("SvrFuncResult")) {
                    return errorResult(toErrorCode(entry.value));
                } else if (entry.tag.equals("FNCgiErrorMsg") && entry.value.equals("Success")) {
                    return errorResult(0);
                }
            }

            return errorResult(-6);
        } else {
            return response.toMap();
        }
    }

    @Override
    protected HashMap<String, Object> queryData(String type, int timeoutMs) {
        // Makes no request: it only rejects a null type with -5.
        if (type == null) {
            return errorResult(-5);
        } else {
            return errorResult(0);
        }
    }

    @Override
    protected void sendFileWithFlag(Object tag, final File file, String url, boolean highPriority, int priority, boolean createNewFile, int timeout) {
        URL webUrl = null;

        if (url != null) {
            String filename = String.format(Locale.ENGLISH, "http://%s%s", host, HttpRequest.urlEncode(url));

            try {
                webUrl = new URL(filename);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        if (webUrl != null && file != null) {
            mediaDownloader.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_FILE, tag, file, url, highPriority, priority, webUrl, 1, createNewFile, timeout == -1 ? 10000 : timeout, null);
        } else {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, tag, file, url);
                    onTaskFinished(null, task, 0, -1, file == null ? TransferStatus.DOWNLOAD_FILE_CREATE_FAIL : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        }
    }

    @Override
    protected void sendFile(Object tag, final File file, String url, boolean highPriority, int priority, int timeout) {
        URL webUrl = null;

        if (url != null) {
            // Replace the extension with the thumbnail one.
            String filename = String.format(Locale.ENGLISH, "http://%s%s", host, HttpRequest.urlEncode(url.substring(0, url.lastIndexOf(".")) + ".THM"));
            try {
                webUrl = new URL(filename);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        if (webUrl != null && file != null) {
            // Thumbnail tasks cannot be stopped: the controller answers a stop request with
            // DOWNLOAD_CANNOT_STOP.
            thumbDownloader.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_THUMB, tag, file, url, highPriority, priority, webUrl, 1, false, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
                @Override
                public void stop(DownloadTask dowloadTask, TransferResult result) {
                    result.setStatus(TransferStatus.DOWNLOAD_CANNOT_STOP);
                }
            });
        } else {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_THUMB, tag, file, url);
                    onTaskFinished(null, task, 0, -1, file == null ? TransferStatus.DOWNLOAD_FILE_CREATE_FAIL : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        }
    }

    @Override
    protected void setListener(FileTransferHandler handler) {
        // The listener gets every event, file and thumbnail callback; camera_reset, wifi changes
        // and failed reconnects clear it again.
        this.listener = handler;
    }

    /**
     * Routes queue completions to the listener: every file status, progress included, but
     * thumbnail updates only when the status is not DOWNLOADING.
     */
    @Override
    public void onTaskFinished(TransferQueue queue, DownloadTask task, long downloaded, long size, TransferStatus status) {
        FileTransferHandler handler = listener;
        if (handler != null) {
            if (task.mediaType == DownloadTask.MediaType.MEDIA_TYPE_FILE) {
                handler.onFileTransfer(task.userInfo, task.localFile, task.remotePath, downloaded, size, task.extras, status);
            } else if (task.mediaType == DownloadTask.MediaType.MEDIA_TYPE_THUMB && status != TransferStatus.DOWNLOADING) {
                handler.onThumbTransfer(task.userInfo, task.localFile, task.remotePath, downloaded, size, task.extras, task.done, status);
            }
        }
    }

    /**
     * Opens the session. ChainedConnector.isBusy() must report true (else -7) and host must be
     * non-null (else -2). ready stays false during initialize, so no events reach the listener
     * yet, and stopping is cleared so that requests work again after an earlier fetchResult. Any
     * failure tears down through fetchResult and returns -2, discarding the specific error.
     */
    @Override
    public HashMap<String, Object> connect(String host, byte[] password, boolean create, int timeout) {
        if (!ChainedConnector.isBusy()) {
            return errorResult(-7);
        }

        if (host == null) {
            return errorResult(-2);
        }

        ready = false;
        stopping = false;

        // Connect to port 80 unless already connected there.
        if (connectivity.getPort() == 80 || connectivity.connect(host, 80, 1000)) {
            connectivity.setCloseListener(this);
            this.host = host;
            HashMap<String, Object> result = initialize(timeout);

            if (result.get("errorCode").equals(0)) {
                ready = true;
                return result;
            }
        }

        fetchResult(timeout);
        return errorResult(-2);
    }

    @Override
    protected void reset(int operation) {
        // Acknowledgement of events 34 and 59 from the listener; pausing pendingWaiter lets the
        // thread blocked in sendEvent go on.
        if (operation == 34 || operation == 59) {
            WaitLatch waiter = pendingWaiter;
            if (waiter != null) {
                waiter.pause();
            }
        }
    }

    // Query the camera firmware version
    protected HashMap<String, Object> getDeviceAttributes(int timeoutMs) {
        // softversion becomes fw_ver and must be present, else -6; every other tag is copied as it
        // is and may overwrite the defaults in initialize.
        CgiResponse response = fetchCgi(String.format(Locale.ENGLISH, "http://%s%s%s.cgi", host, "/cgi-bin/hi3510/", "getdeviceattr"), timeoutMs);
        if (response.errorCode == 0) {
            HashMap<String, Object> result = errorResult(0);
            for (CgiTag entry : response.entries) {
                if (entry.tag.equals("SvrFuncResult")) {
                    return errorResult(toErrorCode(entry.value));
                } else if (entry.tag.equals("softversion")) {
                    result.put("fw_ver", entry.value);
                } else {
                    result.put(entry.tag, entry.value);
                }
            }

            if (!result.containsKey("fw_ver")) {
                return errorResult(-6);
            }

            return result;
        } else {
            return response.toMap();
        }
    }
}

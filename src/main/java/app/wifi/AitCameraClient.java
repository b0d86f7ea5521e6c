/*
 * Drives a Wi-Fi camera through HTTP requests to its Config.cgi endpoint, plus a UDP listener for
 * the camera's pushed notifications. connect runs buildCameraInfo, which reads every camera
 * property twice: once raw to register settings, then translated into app names and values.
 * queryParam and applySetting then use the shared maps (cameraKeys, valueMappings, optionsMap,
 * permissionMap) to convert between app settings and camera properties. The UDP thread feeds
 * dispatchNotification, which tracks UI mode, recording and mute, and raises listener events. Two
 * TransferQueues handle file and thumbnail downloads, and fetchResult stops all of this and clears
 * the state.
 */
package app.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import androidx.core.content.PermissionChecker;

import app.device.net.CgiParser;
import app.device.net.CgiTag;
import app.device.net.HttpRequest;
import app.device.net.Logger;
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

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AitCameraClient extends Transport implements TransferQueue.QueueListener {
    /**
     * Static, so all instances share it, and its identity is the listener's stop signal: the
     * receive loops run only while this field still points at the running thread. Setting it to
     * null or starting a new listener ends the old one.
     */
    private static Thread notifyThread;
    /**
     * Static lock, acquired at most once by the listener thread when multicast is allowed. It is
     * released only when that thread exits with notifyThread already null.
     */
    private static WifiManager.MulticastLock multicastLock;
    private String cameraHost;
    private FileTransferHandler listener;
    /**
     * True only when the CHANGE_WIFI_MULTICAST_STATE check returned 0 (PERMISSION_GRANTED).
     * Without it the listener never takes a multicast lock.
     */
    private boolean multicastAllowed;
    /**
     * Set only when the camera reports Camera.Preview.RTSP.channel. fetchParams uses it ahead of
     * liveStreamType.
     */
    private String rtspUrl;
    private boolean stopped = false;
    /**
     * Parsed from Camera.Preview.RTSP.av when no RTSP channel is reported. In fetchParams, 1 to 4
     * select an RTSP path and anything else falls back to the MJPEG HTTP stream.
     */
    private int liveStreamType = 0;
    /**
     * Set once Camera.Menu.Playback is seen during registration. It makes queryParam("mode") ask
     * that property first, before the UIMode property.
     */
    private boolean playbackEnabled = false;
    /**
     * Taken from Camera.Menu.UIMode.Notify equal to "1". When true, applySetting("mode") waits for
     * a UIMODE notification or a polling match before returning.
     */
    private boolean uiModeNotifyEnabled = false;
    /**
     * App-form record state, "record" or "idle", cached from queries and parses. It stays null
     * until first read, and dispatchNotification only reports recording changes once it is known.
     */
    private String recordStatus = null;
    /**
     * App-form audio state, "on" or "off", cached the same way. Mute notifications are turned into
     * events only relative to this value.
     */
    private String videoAudioState = null;
    /**
     * Set when Camera.Menu.SD1 is reported. The format command then targets SD1 instead of SD0.
     */
    private boolean hasSdCard1 = false;
    /**
     * Set when Camera.Menu.SoundIndicator is reported. It switches translateSettingValue's
     * video_audio handling from the inverted mute flag to a plain on/off value.
     */
    private boolean soundIndicator = false;
    /**
     * The three firmware flags come from the prefix of Camera.Menu.FWversion. They select default
     * options, the root folder list, extra settings queries and unsupported features.
     */
    private boolean isFwVersion119 = false;
    private boolean isFwVersion12 = false;
    private boolean isFwGx1 = false;
    /**
     * While true, resolveCameraKey sends LCDPower as LCDPowerSave in set requests. applySetting
     * clears it after one -5 failure so the retry uses the plain name, and only resetState turns
     * it back on.
     */
    private boolean autoPoweroffRetry = true;
    /**
     * One of "video", "photo", "playback" or null when unknown. Written by notifications, mode
     * queries, updateModeInfo and applySetting, and read to decide which mode commands to send.
     */
    private String currentUiMode = null;
    /**
     * True only after connect finishes buildCameraInfo successfully. dispatchNotification forwards
     * nothing to the listener while it is false.
     */
    private boolean connected = false;
    /**
     * Every CGI request goes through executeRequest into this queue. fetchResult calls cancelAll
     * on it to abort pending requests.
     */
    private CommandQueue cgiClient = new CommandQueue();
    /**
     * Two queues, one for full files (streamDownloader) and one for thumbnails (thumbDownloader).
     * Both report to onTaskFinished, which tells them apart by the task's media type.
     */
    private TransferQueue streamDownloader;
    private TransferQueue thumbDownloader;
    private WifiManager wifiManager;
    /**
     * Latch that applySetting publishes while a mode switch waits. dispatchNotification resumes it
     * when a UIMODE notification names the expected mode, or pauses it with -29 when another mode
     * is named.
     */
    private WaitLatch pendingModeWait;
    /**
     * Latch a caller blocks on while the listener handles event 34 or 59. reset resumes it and
     * fetchResult pauses it, so the wait can end before its 10 s limit.
     */
    private WaitLatch activeModeWait;
    /**
     * Identity of the current heartbeat thread. A heartbeat loop ends as soon as this field no
     * longer points at its own thread.
     */
    private Thread heartbeatThread;
    /**
     * Held in a field so closeNotifySocket can close the socket from another thread, which ends
     * the listener's blocking receive.
     */
    private DatagramSocket notifySocket;
    /**
     * Last datagram text received. An identical repeat right after it is dropped without dispatch.
     */
    private String lastNotification;
    /**
     * App setting name to camera property name. Pseudo settings (format, file_protect,
     * card_status) map to "", and parseResponseItems keeps only names found here.
     */
    private HashMap<String, String> cameraKeys = new HashMap<>();
    /**
     * Key is "type,appValue" and the value is the camera form sent in set requests. For example,
     * "wb,fluorescent(white)" maps to "Fluorescent1".
     */
    private HashMap<String, String> valueMappings = new HashMap<>();
    /**
     * Setting name to its options, each followed by ";" (for example "50Hz;60Hz;"). A date pattern
     * is stored for camera_clock and "ssid|password" for wifi.
     */
    private HashMap<String, String> optionsMap = new HashMap<>();
    /**
     * Holds "settable", "setonly" or "readonly". applySetting refuses readonly settings, and
     * queryParam answers setonly ones with "" without contacting the camera.
     */
    private HashMap<String, String> permissionMap = new HashMap<>();
    /**
     * Length ranges such as "8-32", and allowed characters. For wifi both are split per part with
     * "|", matching the "ssid|password" value format.
     */
    private HashMap<String, String> limitLengthMap = new HashMap<>();
    private HashMap<String, String> limitCharacterMap = new HashMap<>();
    /**
     * Mode name to whether the camera lists it as switchable. The keys alone make up the "mode"
     * options, and a mode set to false is only recorded locally by applySetting.
     */
    private HashMap<String, Boolean> uiModeSupport = new HashMap<>();

    /**
     * Parses the response body into CgiTag items, but only when the HTTP exchange itself
     * succeeded. Callers can therefore read responseItems whenever errorCode is 0, while
     * error-built instances leave it null.
     */
    private class CgiResponse extends HttpResponse2 {
        public ArrayList<CgiTag> responseItems;

        public CgiResponse(int code, Object... args) {
            super(code, args);
        }

        public CgiResponse(HttpResponse2 normalResp) {
            super(normalResp);
            if (normalResp.errorCode == 0) {
                responseItems = CgiParser.parseResponse(normalResp.toString());
                // A body that the parser rejects (null) turns the response into error -6, so
                // callers never loop over a null list after a 0 check.
                if (responseItems == null) {
                    super.setErrorAndParams(-6, new Object[0]);
                }
            }
        }
    }

    protected AitCameraClient(Context context, CancelFlag cancelFlag) {
        super();
        // Both queues report back to this instance through onTaskFinished.
        this.streamDownloader = new TransferQueue(context, this);
        this.thumbDownloader = new TransferQueue(context, this);
        this.wifiManager = WifiHelper.getInstance(context).getWifiManager();
        // The multicast permission is checked once, here. A later grant is not seen until a new
        // instance is created.
        int permissionResult = PermissionChecker.checkSelfPermission(context, "android.permission.CHANGE_WIFI_MULTICAST_STATE");
        this.multicastAllowed = permissionResult == 0;
    }

    // forDisplay true gives the value in the camera's form, false the value reported to the app
    private String translateSettingValue(String type, String value, boolean forDisplay) {
        // Accepts either a numeric menu index or the camera's own text, so the same call serves
        // the ".List" entries and the fixed index tables. For example, wb "3" or "fluorescent1"
        // gives "Fluorescent1" for display and "fluorescent(white)" for the app. Any value not
        // matched is returned unchanged.
        if (type.equals("wb")) {
            if (value.equals("0") || value.equalsIgnoreCase("auto")) {
                return forDisplay ? "Auto" : "auto";
            }
            if (value.equals("1") || value.equalsIgnoreCase("daylight")) {
                return forDisplay ? "Daylight" : "daylight";
            }
            if (value.equals("2") || value.equalsIgnoreCase("cloudy")) {
                return forDisplay ? "Cloudy" : "cloudy";
            }
            if (value.equals("3") || value.equalsIgnoreCase("fluorescent1")) {
                return forDisplay ? "Fluorescent1" : "fluorescent(white)";
            }
            if (value.equals("4") || value.equalsIgnoreCase("fluorescent2")) {
                return forDisplay ? "Fluorescent2" : "fluorescent(natural)";
            }
            if (value.equals("5") || value.equalsIgnoreCase("fluorescent3")) {
                return forDisplay ? "Fluorescent3" : "fluorescent(daylight)";
            }
            // "6" or "incandescent" ends the wb table. Any other value, such as "7", passes
            // through untouched.
            return (value.equals("6") || value.equalsIgnoreCase("incandescent")) ? forDisplay ? "Incandescent" : "incandescent" : value;
        }
        if (type.equals("ev")) {
            // evn300 and evp300 can only be matched by text, since the numeric indexes 0 to 12
            // start at evn200.
            if (value.equalsIgnoreCase("evn300")) {
                return forDisplay ? "EVN300" : "-3.0";
            }
            if (value.equals("0") || value.equalsIgnoreCase("evn200")) {
                return forDisplay ? "EVN200" : "-2.0";
            }
            if (value.equals("1") || value.equalsIgnoreCase("evn167")) {
                return forDisplay ? "EVN167" : "-1.67";
            }
            if (value.equals("2") || value.equalsIgnoreCase("evn133")) {
                return forDisplay ? "EVN133" : "-1.33";
            }
            if (value.equals("3") || value.equalsIgnoreCase("evn100")) {
                return forDisplay ? "EVN100" : "-1.0";
            }
            if (value.equals("4") || value.equalsIgnoreCase("evn067")) {
                return forDisplay ? "EVN067" : "-0.67";
            }
            if (value.equals("5") || value.equalsIgnoreCase("evn033")) {
                return forDisplay ? "EVN033" : "-0.33";
            }
            if (value.equals("6") || value.equalsIgnoreCase("ev0")) {
                return forDisplay ? "EV0" : "0.0";
            }
            if (value.equals("7") || value.equalsIgnoreCase("evp033")) {
                return forDisplay ? "EVP033" : "+0.33";
            }
            if (value.equals("8") || value.equalsIgnoreCase("evp067")) {
                return forDisplay ? "EVP067" : "+0.67";
            }
            if (value.equals("9") || value.equalsIgnoreCase("evp100")) {
                return forDisplay ? "EVP100" : "+1.0";
            }
            if (value.equals("10") || value.equalsIgnoreCase("evp133")) {
                return forDisplay ? "EVP133" : "+1.33";
            }
            if (value.equals("11") || value.equalsIgnoreCase("evp167")) {
                return forDisplay ? "EVP167" : "+1.67";
            }
            if (value.equals("12") || value.equalsIgnoreCase("evp200")) {
                return forDisplay ? "EVP200" : "+2.0";
            }
            return value.equalsIgnoreCase("evp300") ? forDisplay ? "EVP300" : "+3.0" : value;
        }
        // light_frequency has a single form, so forDisplay is ignored. "0" and "50hz" both give
        // "50Hz".
        if (type.equals("light_frequency")) {
            if (value.equals("0") || value.equalsIgnoreCase("50hz")) {
                return "50Hz";
            }
            return (value.equals("1") || value.equalsIgnoreCase("60hz")) ? "60Hz" : value;
        }
        if (type.equals("photo_resolution")) {
            // The app form adds pixel dimensions. For example, "2" or "8MP" gives "3264x2448 8M",
            // and "7" or "VGA" gives "640x480 VGA".
            if (value.equals("0") || value.equalsIgnoreCase("14M") || value.equalsIgnoreCase("14MP")) {
                return forDisplay ? "14MP" : "4254x3264 14M";
            }
            if (value.equals("1") || value.equalsIgnoreCase("12M") || value.equalsIgnoreCase("12MP")) {
                return forDisplay ? "12MP" : "4032x3024 12M";
            }
            if (value.equals("2") || value.equalsIgnoreCase("8M") || value.equalsIgnoreCase("8MP")) {
                return forDisplay ? "8MP" : "3264x2448 8M";
            }
            if (value.equals("3") || value.equalsIgnoreCase("5M") || value.equalsIgnoreCase("5MP")) {
                return forDisplay ? "5MP" : "2592x1944 5M";
            }
            if (value.equals("4") || value.equalsIgnoreCase("3M") || value.equalsIgnoreCase("3MP")) {
                return forDisplay ? "3MP" : "2048x1536 3M";
            }
            if (value.equals("5") || value.equalsIgnoreCase("2M") || value.equalsIgnoreCase("2MP")) {
                return forDisplay ? "2MP" : "1920x1080 2M";
            }
            if (value.equals("6") || value.equalsIgnoreCase("1.2M") || value.equalsIgnoreCase("1.2MP")) {
                return forDisplay ? "1.2MP" : "1280x960 1.2M";
            }
            if (value.equals("7") || value.equalsIgnoreCase("VGA")) {
                return forDisplay ? "VGA" : "640x480 VGA";
            }
            return value;
        }
        if (type.equals("video_motion_det")) {
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                return forDisplay ? "Off" : "off";
            }
            if (value.equals("1") || value.equalsIgnoreCase("low")) {
                return forDisplay ? "Low" : "low";
            }
            if (value.equals("2") || value.equalsIgnoreCase("middle")) {
                // "middle" from the camera becomes "medium" for the app. The reverse lookup goes
                // through valueMappings, not through this method.
                return forDisplay ? "Middle" : "medium";
            }
            return (value.equals("3") || value.equalsIgnoreCase("high")) ? forDisplay ? "High" : "high" : value;
        }
        if (type.equals("video_resolution")) {
            if (value.equals("0") || value.equalsIgnoreCase("1080P30")) {
                return forDisplay ? "1080P30" : "1920x1080 30P";
            }
            if (value.equals("1") || value.equalsIgnoreCase("720P30")) {
                return forDisplay ? "720P30" : "1280x720 30P";
            }
            if (value.equals("2") || value.equalsIgnoreCase("720P60")) {
                return forDisplay ? "720P60" : "1280x720 60P";
            }
            if (value.equals("3") || value.equalsIgnoreCase("VGA")) {
                return forDisplay ? "VGA" : "640x480 30P";
            }
            // "1296P30" has no numeric index and is only matched by text. The 1.19 default option
            // table relies on this.
            return value.equalsIgnoreCase("1296P30") ? forDisplay ? "1296P30" : "2304x1296 30P" : value;
        }
        if (type.equals("video_audio")) {
            if (!this.soundIndicator) {
                // the camera reports the mute flag, so its value is the inverse of the audio state
                if (value.equals("0") || value.equalsIgnoreCase("on")) {
                    return forDisplay ? "ON" : "off";
                }
                return (value.equals("1") || value.equalsIgnoreCase("off")) ? forDisplay ? "OFF" : "on" : value;
            }
            // With a sound indicator the value is a plain on/off switch. "0", "of" and "off" all
            // count as off, and "1" or "on" count as on.
            if (!value.equals("0") && !value.equalsIgnoreCase("of") && !value.equalsIgnoreCase("off")) {
                return (value.equals("1") || value.equalsIgnoreCase("on")) ? forDisplay ? "ON" : "on" : value;
            }
            return forDisplay ? "OFF" : "off";
        }
        if (type.equals("status")) {
            // The status values "idle" and "record" are the exact strings that
            // dispatchNotification, fetchStatus and fetchInfo compare against.
            return (value.equals("0") || value.equalsIgnoreCase("standby")) ? "idle" : (value.equals("1") || value.equalsIgnoreCase("recording")) ? "record" : value;
        }
        if (type.equals("pip_style")) {
            // Index "0" or "front" gives "front" for display and "1T1F" for the app. Index "1" or
            // "rear" gives "rear" and "2T2F".
            return (value.equals("0") || value.equalsIgnoreCase("front")) ? forDisplay ? "front" : "1T1F" : (value.equals("1") || value.equalsIgnoreCase("rear")) ? forDisplay ? "rear" : "2T2F" : value;
        }
        if (type.equals("parking_monitor") || type.equals("night_mode")) {
            // For these two settings index "0" means on and "1" means off, the reverse of most
            // other tables here.
            if (!value.equals("0") && !value.equalsIgnoreCase("on")) {
                return (value.equals("1") || value.equalsIgnoreCase("off")) ? forDisplay ? "OFF" : "off" : value;
            }
            return forDisplay ? "ON" : "on";
        }
        if (type.equals("video_cyclic")) {
            // Indexes 1 to 3 map to fixed lengths. Text with "min" or "sec" is normalized for the
            // app: "2MIN" becomes "2min" after lowercasing and removing spaces, then "2 min". The
            // display form keeps the camera text.
            if (!value.equals("0") && !value.equalsIgnoreCase("OFF")) {
                if (value.equals("1")) {
                    return forDisplay ? "2MIN" : "2 min";
                }
                if (value.equals("2")) {
                    return forDisplay ? "3MIN" : "3 min";
                }
                if (value.equals("3")) {
                    return forDisplay ? "5MIN" : "5 min";
                }
                if (value.toLowerCase().contains("min")) {
                    // Example: "1 MIN" becomes "1 min", then "1min", then "1 min". Any spacing in
                    // the input ends up as exactly one space before the unit.
                    return forDisplay ? value : value.toLowerCase().replace(" ", "").replace("min", " min");
                }
                if (value.toLowerCase().contains("sec")) {
                    return forDisplay ? value : value.toLowerCase().replace(" ", "").replace("sec", " sec");
                }
                return value;
            }
            return forDisplay ? "OFF" : "off";
        }
        if (type.equals("auto_screen_poweroff")) {
            // Same scheme as video_cyclic, with indexes 1 to 4 mapping to 15 sec, 3, 5 and 10 min.
            if (!value.equals("0") && !value.equalsIgnoreCase("OFF")) {
                if (value.equals("1")) {
                    return forDisplay ? "15SEC" : "15 sec";
                }
                if (value.equals("2")) {
                    return forDisplay ? "3MIN" : "3 min";
                }
                if (value.equals("3")) {
                    return forDisplay ? "5MIN" : "5 min";
                }
                if (value.equals("4")) {
                    return forDisplay ? "10MIN" : "10 min";
                }
                if (value.toLowerCase().contains("min")) {
                    return forDisplay ? value : value.toLowerCase().replace(" ", "").replace("min", " min");
                }
                if (value.toLowerCase().contains("sec")) {
                    return forDisplay ? value : value.toLowerCase().replace(" ", "").replace("sec", " sec");
                }
                return value;
            }
            return forDisplay ? "OFF" : "off";
        }
        if (type.equals("sensor_rotate")) {
            if (value.equals("0") || value.equalsIgnoreCase("normal")) {
                // Normal maps to "off" and Upsidedown to "on", so the app sees rotation as a
                // switch.
                return forDisplay ? "Normal" : "off";
            }
            return (value.equals("1") || value.equalsIgnoreCase("upsidedown")) ? forDisplay ? "Upsidedown" : "on" : value;
        }
        if (type.equals("parking_timelapse")) {
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                return forDisplay ? "OFF" : "off";
            }
            if (value.equals("1")) {
                return forDisplay ? "1FPS" : "1 fps";
            }
            if (value.equals("2")) {
                return forDisplay ? "4FPS" : "4 fps";
            }
            // Only fps-suffixed text is normalized: "4FPS" becomes "4fps", then "4 fps". Other
            // unknown text passes through.
            if (!value.toLowerCase().endsWith("fps")) {
                return value;
            }
            return forDisplay ? value : value.toLowerCase().replace(" ", "").replace("fps", " fps");
        }
        if (type.equals("timelapse_duration")) {
            if (value.equals("0") || value.equalsIgnoreCase("2hours")) {
                return forDisplay ? "2Hours" : "2 hour";
            }
            if (value.equals("1")) {
                return forDisplay ? "8Hours" : "8 hour";
            }
            if (value.equals("2")) {
                return forDisplay ? "12Hours" : "12 hour";
            }
            if (value.equals("3")) {
                return forDisplay ? "24Hours" : "24 hour";
            }
            // Only text ending in "hours" is normalized, and the unit becomes singular: "8Hours"
            // becomes "8hours", then "8 hour".
            if (!value.toLowerCase().endsWith("hours")) {
                return value;
            }
            return forDisplay ? value : value.toLowerCase().replace(" ", "").replace("hours", " hour");
        }
        if (type.equals("sensor_sensitivity") || type.equals("volume")) {
            // Here index 1 is high and 3 is low, and "middle" becomes "medium" for the app.
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                return forDisplay ? "OFF" : "off";
            }
            if (value.equals("1") || value.equalsIgnoreCase("high")) {
                return forDisplay ? "HIGH" : "high";
            }
            if (value.equals("2") || value.equalsIgnoreCase("middle")) {
                return forDisplay ? "MIDDLE" : "medium";
            }
            return (value.equals("3") || value.equalsIgnoreCase("low")) ? forDisplay ? "LOW" : "low" : value;
        }
        // Any type without a table, such as raw property names, is returned unchanged. language is
        // the last table.
        if (!type.equals("language")) {
            return value;
        }
        if (value.equals("0") || value.equalsIgnoreCase("eng")) {
            return forDisplay ? "Eng" : "EN";
        }
        if (value.equals("1") || value.equalsIgnoreCase("sch")) {
            return forDisplay ? "Sch" : "SC";
        }
        if (value.equals("2") || value.equalsIgnoreCase("malay")) {
            return forDisplay ? "Malay" : "MS";
        }
        return (value.equals("3") || value.equalsIgnoreCase("thai")) ? forDisplay ? "Thai" : "TH" : value;
    }

    /**
     * Unregistered names are returned unchanged, so queryParam can pass raw properties like
     * Camera.Menu.UIMode straight through. With overrideKey (set requests), some properties take
     * the spelling the set command uses. For example, video_resolution reads as
     * Camera.Menu.VideoRes but is set as Camera.Menu.Videores.
     */
    private String resolveCameraKey(String key, boolean overrideKey) {
        String actual = this.cameraKeys.get(key);
        if (actual == null) {
            return key;
        }
        return overrideKey ? actual.equals("Camera.Menu.VideoRes") ? "Camera.Menu.Videores" : actual.equals("Camera.Menu.ImageRes") ? "Camera.Menu.Imageres" : (this.autoPoweroffRetry && actual.equals("Camera.Menu.LCDPower")) ? "Camera.Menu.LCDPowerSave" : actual : actual;
    }

    /**
     * Starts from a success map and stops with the camera's error on the first non-zero
     * FNCgiErrorCode. It returns -2 if no FNCgiErrorCode tag was seen at all. Other tags are kept
     * only if they start with one of the filters, and the first matching filter decides.
     */
    private HashMap<String, Object> parseResponseItems(ArrayList<CgiTag> items, boolean isDeviceInfo, boolean preserveAll, String... filters) {
        HashMap<String, Object> resolvedResult = errorResult(0, new Object[0]);
        boolean success = false;
        for (CgiTag item : items) {
            if (item.tag.equals("FNCgiErrorCode")) {
                int error = toErrorCode(item.value);
                if (error != 0) {
                    return errorResult(error, new Object[0]);
                }
                success = true;
            } else {
                String tag = item.tag;
                String val = item.value;
                for (String filter : filters) {
                    if (tag.startsWith(filter)) {
                        if (isDeviceInfo) {
                            // In the device-info pass empty values are dropped unless preserveAll
                            // is set. That flag has no effect in the settings pass.
                            if (!preserveAll && val.equals("")) {
                                break;
                            }
                        } else {
                            // In the settings pass the tag becomes its app name, and only names
                            // registered during the device-info pass survive. So the second pass
                            // returns exactly the registered settings that the camera reports.
                            tag = toSettingName(tag);
                            if (!this.cameraKeys.containsKey(tag)) {
                                break;
                            }
                            val = toCameraValue(tag, val);
                            // Both cached states are refreshed as a side effect of every settings
                            // parse, which keeps later notification comparisons current.
                            if (tag.equals("status")) {
                                this.recordStatus = val;
                            } else if (tag.equals("video_audio")) {
                                this.videoAudioState = val;
                            }
                        }
                        // A tag repeated in one response overwrites the earlier value.
                        resolvedResult.put(tag, val);
                        break;
                    }
                }
            }
        }
        if (!success) {
            return errorResult(-2, new Object[0]);
        }
        return resolvedResult;
    }

    /**
     * Issues up to six GET requests in a fixed order: DeviceInfo (device-info pass only),
     * Camera.Preview, Camera.Menu, TimeSettings, FactoryReset and Net. A transport error on any
     * request aborts with that error. A parse error aborts only for Preview, Menu and Net, while
     * DeviceInfo, TimeSettings and FactoryReset parse errors are skipped.
     */
    private HashMap<String, Object> fetchAllSettings(boolean isDeviceInfo, int timeout) {
        HashMap<String, Object> result = errorResult(0, new Object[0]);
        if (isDeviceInfo) {
            CgiResponse response = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "get", "Vendor.DeviceInfo.*"), timeout);
            if (response.errorCode != 0) {
                return response.toMap();
            }
            // Device info is kept with raw tag names. Its parse failure is ignored, unlike the
            // Preview result below.
            HashMap<String, Object> nextResult = parseResponseItems(response.responseItems, true, false, "Vendor.DeviceInfo.");
            if (nextResult.get("errorCode").equals(0)) {
                result.putAll(nextResult);
            }
        }
        CgiResponse previewResponse = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "get", "Camera.Preview.*"), timeout);
        if (previewResponse.errorCode != 0) {
            return previewResponse.toMap();
        }
        // Only these Preview subkeys are kept: the MJPEG status values, the RTSP stream type and
        // channel, and the camera-id used as pip_style.
        HashMap<String, Object> previewSettings = parseResponseItems(previewResponse.responseItems, isDeviceInfo, false, "Camera.Preview.MJPEG.status.", "Camera.Preview.RTSP.av", "Camera.Preview.RTSP.channel", "Camera.Preview.Source.1.Camid");
        if (!previewSettings.get("errorCode").equals(0)) {
            return previewSettings;
        }
        result.putAll(previewSettings);
        CgiResponse menuResponse = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "get", "Camera.Menu.*"), timeout);
        if (menuResponse.errorCode != 0) {
            return menuResponse.toMap();
        }
        HashMap<String, Object> menuSettings = parseResponseItems(menuResponse.responseItems, isDeviceInfo, false, "Camera.Menu.");
        if (!menuSettings.get("errorCode").equals(0)) {
            return menuSettings;
        }
        result.putAll(menuSettings);
        CgiResponse timeResponse = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "get", "TimeSettings"), timeout);
        if (timeResponse.errorCode != 0) {
            return timeResponse.toMap();
        }
        // preserveAll keeps TimeSettings and FactoryReset in the device-info pass even when their
        // value is empty. That lets buildCameraInfo register camera_clock and camera_reset.
        HashMap<String, Object> timeSettings = parseResponseItems(timeResponse.responseItems, isDeviceInfo, true, "TimeSettings");
        if (timeSettings.get("errorCode").equals(0)) {
            result.putAll(timeSettings);
        }
        CgiResponse resetResponse = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "get", "FactoryReset"), timeout);
        if (resetResponse.errorCode != 0) {
            return resetResponse.toMap();
        }
        HashMap<String, Object> resetSettings = parseResponseItems(resetResponse.responseItems, isDeviceInfo, true, "FactoryReset");
        if (resetSettings.get("errorCode").equals(0)) {
            result.putAll(resetSettings);
        }
        CgiResponse netResponse = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "get", "Net.*"), timeout);
        if (netResponse.errorCode != 0) {
            return netResponse.toMap();
        }
        HashMap<String, Object> netSettings = parseResponseItems(netResponse.responseItems, isDeviceInfo, false, "Net.WIFI_AP.SSID", "Net.WIFI_AP.CryptoKey", "Net.Dev.1.Type");
        if (!netSettings.get("errorCode").equals(0)) {
            return netSettings;
        }
        result.putAll(netSettings);
        // Raw names are used in the device-info pass and app names in the settings pass. Both
        // values together give, for example, "wifi" = "cam|12345678". In the device-info pass this
        // key registers the composite wifi setting.
        Object wifiSsid = result.get(!isDeviceInfo ? "wifi_ssid" : "Net.WIFI_AP.SSID");
        Object wifiPassword = result.get(isDeviceInfo ? "Net.WIFI_AP.CryptoKey" : "wifi_password");
        if (wifiSsid != null && wifiPassword != null) {
            result.put("wifi", wifiSsid + "|" + wifiPassword);
        }
        // Whenever Net.Dev.1.Type is reported, an empty wifi_reconnect entry is added.
        // buildCameraInfo turns it into a set-only setting.
        if (result.containsKey("Net.Dev.1.Type")) {
            result.put("wifi_reconnect", "");
        }
        // Settings pass only. Empty placeholders make the pseudo settings appear in the settings
        // list, and firmware-specific settings that the bulk reads may omit are fetched one at a
        // time.
        if (!isDeviceInfo) {
            if (!result.containsKey("format")) {
                result.put("format", "");
            }
            if (this.isFwGx1 && !result.containsKey("file_protect")) {
                result.put("file_protect", "");
            }
            if (this.isFwGx1 && !result.containsKey("card_status")) {
                // card_status goes through the LockSta request in queryParam, which returns
                // "inserted" or "full". A failed query just leaves it out.
                HashMap<String, Object> extraResult = queryParam("card_status", timeout);
                if (extraResult.get("errorCode").equals(0)) {
                    result.put("card_status", extraResult.get("param"));
                }
            }
            if ((this.isFwVersion119 || this.isFwVersion12) && !result.containsKey("sensor_rotate")) {
                HashMap<String, Object> extraResult = queryParam("sensor_rotate", timeout);
                if (extraResult.get("errorCode").equals(0)) {
                    result.put("sensor_rotate", extraResult.get("param"));
                }
            }
            if ((this.isFwVersion12 || this.isFwGx1) && !result.containsKey("pip_style")) {
                HashMap<String, Object> extraResult = queryParam("pip_style", timeout);
                if (extraResult.get("errorCode").equals(0)) {
                    result.put("pip_style", extraResult.get("param"));
                }
            }
            // Adds "mode" from the Playback and UIMode values gathered above. These raw names
            // survive the parse because toSettingName leaves them unchanged.
            updateModeInfo(result, timeout);
        }
        return result;
    }

    /**
     * The direct path (isRecursive true) forwards an event only while connected with a listener.
     * The notification path (event 0 from the UDP listener) reads UIMODE, RECORDING and MUTE
     * markers, updates cached state and raises derived events through direct calls. The raw event
     * 0 is forwarded only when nothing was derived.
     */
    private void dispatchNotification(int event, String message, boolean isRecursive) {
        HashMap<String, Object> params = new HashMap<>();
        if (message != null) {
            params.put("param", message);
        }
        WaitLatch waiter;
        if (isRecursive) {
            if (!this.connected || this.listener == null) {
                return;
            }
            if (event != 34 && event != 59) {
                this.listener.onStatusChanged(event, params);
                return;
            }
            waiter = new WaitLatch();
        } else {
            boolean modeChanged = false;
            WaitLatch pending = this.pendingModeWait;
            // A pending mode switch takes the UIMODE marker first. For example, with the pending
            // value "CAMERA", "UIMODE=CAMERA" resumes the waiting applySetting, while
            // "UIMODE=VIDEO" pauses it with -29.
            if (this.uiModeNotifyEnabled && pending != null && message != null && message.toUpperCase().contains("UIMODE=")) {
                if (message.toUpperCase().contains("UIMODE=" + pending.getValue())) {
                    pending.resume();
                } else {
                    pending.setValue(-29);
                    pending.pause();
                }
                modeChanged = true;
            }
            boolean notified = false;
            if (message != null) {
                String upperMsg = message.toUpperCase();
                // Mode changes are reported only when the current mode is known, differs from the
                // new one, and no pending switch took this message. Video and photo stop the
                // heartbeat, while playback starts one with a 10000 ms request timeout. Events 46,
                // 45 and 47 follow.
                if (!modeChanged && this.currentUiMode != null && !this.currentUiMode.equals("video") && upperMsg.contains("UIMODE=VIDEO")) {
                    stopHeartbeat();
                    this.currentUiMode = "video";
                    dispatchNotification(46, message, true);
                    notified = true;
                } else if (!modeChanged && this.currentUiMode != null && !this.currentUiMode.equals("photo") && upperMsg.contains("UIMODE=CAMERA")) {
                    stopHeartbeat();
                    this.currentUiMode = "photo";
                    dispatchNotification(45, message, true);
                    notified = true;
                } else if (!modeChanged && this.currentUiMode != null && !this.currentUiMode.equals("playback") && upperMsg.contains("UIMODE=PLAYBACK")) {
                    startHeartbeat(false, 10000);
                    this.currentUiMode = "playback";
                    dispatchNotification(47, message, true);
                    notified = true;
                }
                // Recording changes need a known cached state. "record" plus RECORDING=NO raises
                // 20, "idle" plus RECORDING=YES raises 19, and a null state ignores both markers.
                if (this.recordStatus != null && this.recordStatus.equals("record") && upperMsg.contains("RECORDING=NO")) {
                    this.recordStatus = "idle";
                    dispatchNotification(20, message, true);
                    notified = true;
                } else if (this.recordStatus != null && this.recordStatus.equals("idle") && upperMsg.contains("RECORDING=YES")) {
                    this.recordStatus = "record";
                    dispatchNotification(19, message, true);
                    notified = true;
                }
                // MUTE=NO means audio on and raises 38, MUTE=YES means audio off and raises 39,
                // each only when it differs from the cached value.
                if (this.videoAudioState != null && this.videoAudioState.equals("off") && upperMsg.contains("MUTE=NO")) {
                    this.videoAudioState = "on";
                    dispatchNotification(38, message, true);
                    notified = true;
                } else if (this.videoAudioState != null && this.videoAudioState.equals("on") && upperMsg.contains("MUTE=YES")) {
                    this.videoAudioState = "off";
                    dispatchNotification(39, message, true);
                    notified = true;
                }
            }
            if (notified || !this.connected || this.listener == null) {
                return;
            }
            if (event != 34 && event != 59) {
                this.listener.onStatusChanged(event, params);
                return;
            }
            waiter = new WaitLatch();
        }
        // Events 34 and 59 block the caller until reset resumes the latch, fetchResult pauses it,
        // or 10000 ms pass. The latch is published in activeModeWait only for that time.
        this.activeModeWait = waiter;
        this.listener.onStatusChanged(event, params);
        waiter.awaitTimeout(10000L);
        this.activeModeWait = null;
    }

    /**
     * Runs only when some mode is flagged as supported, or on 1.2 firmware. The mode is chosen in
     * this order: Playback "running", then UIMode playback, camera (as photo) or video, then the
     * cached mode. A still unknown mode defaults to video. The result is written into info and
     * currentUiMode.
     */
    private void updateModeInfo(HashMap<String, Object> info, int timeout) {
        boolean hasValidMode = false;
        Iterator<Boolean> it = this.uiModeSupport.values().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            if (it.next().booleanValue()) {
                hasValidMode = true;
                break;
            }
        }
        if (hasValidMode || this.isFwVersion12) {
            Object uiMode = info.get("Camera.Menu.Playback");
            if (uiMode != null && uiMode.toString().equalsIgnoreCase("running")) {
                this.currentUiMode = "playback";
                info.put("mode", "playback");
            } else {
                Object uiMode2 = info.get("Camera.Menu.UIMode");
                if (uiMode2 != null && uiMode2.toString().equalsIgnoreCase("playback")) {
                    this.currentUiMode = "playback";
                    info.put("mode", "playback");
                } else {
                    Object uiMode3 = info.get("Camera.Menu.UIMode");
                    if (uiMode3 != null && uiMode3.toString().equalsIgnoreCase("camera")) {
                        this.currentUiMode = "photo";
                        info.put("mode", "photo");
                    } else {
                        Object uiMode4 = info.get("Camera.Menu.UIMode");
                        if (uiMode4 != null && uiMode4.toString().equalsIgnoreCase("video")) {
                            this.currentUiMode = "video";
                            info.put("mode", "video");
                        } else if (this.currentUiMode == null) {
                            this.currentUiMode = "video";
                            info.put("mode", "video");
                        } else {
                            info.put("mode", this.currentUiMode);
                        }
                    }
                }
            }
            String modeOptions = "";
            // Options come from uiModeSupport keys in HashMap order, including modes flagged
            // false. For example, three keys give "video;photo;playback;" in an unspecified order.
            for (String m : this.uiModeSupport.keySet()) {
                modeOptions = modeOptions + m + ";";
            }
            this.optionsMap.put("mode", modeOptions);
            this.permissionMap.put("mode", "settable");
        }
    }

    private String findMappedValue(String type, String value) {
        // Looks up "type,value". For example, "wb","daylight" gives "Daylight", and an unmapped
        // value is sent as given.
        String realValue = this.valueMappings.get(type + "," + value);
        return realValue != null ? realValue : value;
    }

    /**
     * Clears everything learned from a camera so a new connect starts fresh. It runs at the start
     * of buildCameraInfo and in fetchResult.
     */
    private void resetState() {
        this.cameraKeys.clear();
        this.valueMappings.clear();
        this.optionsMap.clear();
        this.permissionMap.clear();
        this.limitLengthMap.clear();
        this.limitCharacterMap.clear();
        this.uiModeSupport.clear();
        this.rtspUrl = null;
        this.liveStreamType = 0;
        this.currentUiMode = null;
        this.recordStatus = null;
        this.videoAudioState = null;
        this.hasSdCard1 = false;
        this.soundIndicator = false;
        this.isFwVersion119 = false;
        this.isFwVersion12 = false;
        this.isFwGx1 = false;
        this.autoPoweroffRetry = true;
    }

    /**
     * Each call starts a new thread and replaces the field, so any older thread exits at its next
     * wake-up. After an optional immediate heartbeat, the thread wakes every 15 s to check the
     * mode. In video or photo it records the mode and ends, otherwise it sends another heartbeat.
     * A failed mode query also ends it.
     */
    private synchronized void startHeartbeat(final boolean triggerImmediate, final int timeout) {
        this.heartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (triggerImmediate) {
                    String url = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", AitCameraClient.this.cameraHost, "set", "Playback", "heartbeat");
                    AitCameraClient.this.executeRequest(url, timeout);
                }
                while (true) {
                    try {
                        Thread.sleep(15000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Exits if the session stopped, stopHeartbeat cleared the field, or a newer
                    // heartbeat thread took over.
                    if (AitCameraClient.this.stopped || AitCameraClient.this.heartbeatThread == null || !AitCameraClient.this.heartbeatThread.equals(Thread.currentThread())) {
                        return;
                    }
                    // queryParam("mode") may itself update currentUiMode and stop the heartbeat.
                    // The checks below then end this thread.
                    HashMap<String, Object> queryResult = AitCameraClient.this.queryParam("mode", timeout);
                    if (!queryResult.get("errorCode").equals(0)) {
                        return;
                    }
                    Object mode = queryResult.get("param");
                    if (mode.equals("video")) {
                        AitCameraClient.this.currentUiMode = "video";
                        return;
                    }
                    if (mode.equals("photo")) {
                        AitCameraClient.this.currentUiMode = "photo";
                        return;
                    }
                    String url = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", AitCameraClient.this.cameraHost, "set", "Playback", "heartbeat");
                    AitCameraClient.this.executeRequest(url, timeout);
                }
            }
        });
        this.heartbeatThread.start();
    }

    /**
     * Turns the camera's numeric code into this class's error values: null gives -6, text that is
     * not a number gives -1, and unlisted codes give -1. Code 709 depends on the setting:
     * pip_style gives -2, and format or any other type gives -30. For example, ("pip_style",
     * "709") gives -2.
     */
    private int mapErrorCode(String type, String code) {
        if (code == null) {
            return -6;
        }
        try {
            int mapped = Integer.parseInt(code);
            switch (mapped) {
                case 0:
                    return 0;
                case 701:
                case 703:
                    return -5;
                case 709:
                    return (type == null || !type.equals("format")) ? (type == null || !type.equals("pip_style")) ? -30 : -2 : -30;
                case 719:
                    return -9;
                case 722:
                    return -30;
                case 723:
                    return -10;
                default:
                    return -1;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private String getListPath(String path) {
        // Inserts ".List" before the last segment: "Camera.Menu.AWB" becomes
        // "Camera.Menu.List.AWB". A name with no dot, or with its only dot at index 0, is returned
        // unchanged.
        int index = path.lastIndexOf(".");
        return index > 0 ? path.substring(0, index) + ".List" + path.substring(index) : path;
    }

    private int toErrorCode(String errorCode) {
        // No setting type is passed, so code 709 always maps to -30 here.
        return mapErrorCode(null, errorCode);
    }

    private synchronized void stopHeartbeat() {
        // Only clears the field. The running heartbeat thread notices on its next 15 s wake-up and
        // exits without sending.
        this.heartbeatThread = null;
    }

    /**
     * The outer loop binds UDP port 49142, with broadcast enabled, and rebinds after any I/O
     * error, pausing 1 s between tries. The inner loop receives datagrams of up to 4096 bytes and
     * dispatches each new message as event 0. Both loops stop once notifyThread no longer points
     * at this thread.
     */
    private void startNotificationListener() {
        this.lastNotification = null;
        notifyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (AitCameraClient.this.multicastAllowed && AitCameraClient.multicastLock == null) {
                    WifiManager.MulticastLock lock = AitCameraClient.this.wifiManager.createMulticastLock(AitCameraClient.class.getName());
                    AitCameraClient.multicastLock = lock;
                    lock.acquire();
                }
                while (AitCameraClient.notifyThread != null && AitCameraClient.notifyThread.equals(Thread.currentThread())) {
                    try {
                        DatagramSocket ds = new DatagramSocket(49142);
                        AitCameraClient.this.notifySocket = ds;
                        ds.setBroadcast(true);
                        byte[] data = new byte[4096];
                        DatagramPacket packet = new DatagramPacket(data, data.length);
                        while (AitCameraClient.notifyThread != null && AitCameraClient.notifyThread.equals(Thread.currentThread())) {
                            // receive shrinks the packet length to the last datagram's size, so it
                            // is reset before each call. Otherwise a long message after a short
                            // one would be cut off.
                            packet.setLength(data.length);
                            ds.receive(packet);
                            // Decoded with the platform default charset.
                            String msg = new String(packet.getData(), packet.getOffset(), packet.getLength());
                            // Only an exact repeat of the immediately previous message is dropped.
                            // The same text after a different message is dispatched again.
                            if (AitCameraClient.this.lastNotification != null && AitCameraClient.this.lastNotification.equals(msg)) {
                                continue;
                            }
                            Logger.verbose("FNAitControl", "notification: " + msg);
                            AitCameraClient.this.lastNotification = msg;
                            AitCameraClient.this.dispatchNotification(0, msg, false);
                        }
                    } catch (IOException e) {
                        if (e instanceof BindException) {
                            e.printStackTrace();
                        }
                    } finally {
                        // Runs on every exit from the inner loop, so the port is free before the
                        // next bind attempt.
                        AitCameraClient.this.closeNotifySocket();
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                }
                // The lock is released only on a real stop (field null). A thread replaced by a
                // newer listener leaves the shared lock held for it.
                if (AitCameraClient.notifyThread == null && AitCameraClient.multicastLock != null) {
                    WifiManager.MulticastLock lock = AitCameraClient.multicastLock;
                    AitCameraClient.multicastLock = null;
                    lock.release();
                }
            }
        });
        notifyThread.start();
    }

    /**
     * Synchronized and swap-then-close, so the listener thread and stopNotificationListener never
     * close the same socket twice.
     */
    private synchronized void closeNotifySocket() {
        DatagramSocket ds = this.notifySocket;
        this.notifySocket = null;
        if (ds != null) {
            ds.close();
        }
    }

    private CgiResponse executeRequest(String url, int timeout) {
        // Once the session is stopped, no request is sent and -26 is returned. A timeout of -1
        // means 10000 ms.
        if (this.stopped) {
            return new CgiResponse(-26, new Object[0]);
        }
        HttpResponse2 resp = this.cgiClient.submit(new HttpResponse2(url), timeout == -1 ? 10000 : timeout);
        // Checked again after the reply, so a request that finishes after fetchResult still
        // reports -26 rather than a stale result.
        return this.stopped ? new CgiResponse(-26, new Object[0]) : new CgiResponse(resp);
    }

    private void stopNotificationListener() {
        // The field is cleared before interrupting, so the loop condition fails. Closing the
        // socket then ends the blocking receive, which an interrupt alone does not.
        Thread t = notifyThread;
        notifyThread = null;
        if (t != null) {
            t.interrupt();
        }
        closeNotifySocket();
    }

    /**
     * Clears old state, fills fixed descriptor fields, and runs the device-info pass to learn
     * which properties exist. It then starts the listener, reads firmware flags, registers every
     * setting with its options, and runs the settings pass for current values. Any failed pass
     * returns that error map instead of the descriptor.
     */
    private HashMap<String, Object> buildCameraInfo(int timeout) {
        resetState();
        HashMap<String, Object> gResult = errorResult(0, new Object[0]);
        gResult.put("platform", "ait");
        gResult.put("chip", "AIT");
        gResult.put("api_ver", "1.0.0");
        gResult.put("model", "AIT");
        gResult.put("brand", "AIT");
        gResult.put("root_path", "/DCIM/");
        gResult.put("sdk_ver", "v1.14.4.0111111111111");
        HashMap<String, Object> devInfo = fetchAllSettings(true, timeout);
        if (!devInfo.get("errorCode").equals(0)) {
            return devInfo;
        }
        devInfo.remove("errorCode");
        // The record time is read by fetchData, so it is removed here to keep it out of the
        // registered settings.
        devInfo.remove("Camera.Preview.MJPEG.status.recordtime");
        // The listener starts only after device info succeeds. If a later step fails, connect
        // calls fetchResult, which stops it.
        startNotificationListener();
        Object fwVersion = devInfo.get("Camera.Menu.FWversion");
        if (fwVersion != null) {
            // Checked by prefix. For example, "Ver1.19..." sets only isFwVersion119, and
            // "GX1_PX_V..." sets isFwGx1. Because these flags are read below, they must be set
            // before any setting is registered.
            this.isFwVersion119 = fwVersion.toString().startsWith("Ver1.19");
            this.isFwVersion12 = fwVersion.toString().startsWith("Ver1.2");
            this.isFwGx1 = fwVersion.toString().startsWith("GX1_V") || fwVersion.toString().startsWith("GX1_PX_V");
            gResult.put("fw_ver", fwVersion);
            devInfo.remove("Camera.Menu.FWversion");
        }
        // On these firmwares the root is "/", and queryValue("/") returns a fixed folder list.
        if (this.isFwVersion119 || this.isFwVersion12 || this.isFwGx1) {
            gResult.put("root_path", "/");
        }
        Object sn = devInfo.get("Camera.Menu.IsStreaming");
        // Only a value with exactly one underscore counts as a serial number. It is then removed
        // so it is not registered as a setting.
        if (sn != null && sn.toString().split("_").length == 2) {
            gResult.put("sn", "BLMD2EB" + sn);
            devInfo.remove("Camera.Menu.IsStreaming");
        }
        Object rtspChannel = devInfo.get("Camera.Preview.RTSP.channel");
        if (rtspChannel != null) {
            this.rtspUrl = "rtsp://" + this.cameraHost + "/liveRTSP/" + rtspChannel.toString();
        } else {
            Object streamType = devInfo.get("Camera.Preview.RTSP.av");
            if (streamType != null) {
                // Integer.parseInt throws NumberFormatException if the camera sends a non-numeric
                // stream type.
                this.liveStreamType = Integer.parseInt(streamType.toString());
            }
        }
        this.hasSdCard1 = devInfo.get("Camera.Menu.SD1") != null;
        this.soundIndicator = devInfo.get("Camera.Menu.SoundIndicator") != null;
        // Both the mute status and SoundIndicator map to video_audio. Dropping mute keeps
        // cameraKeys pointing at SoundIndicator, the property whose values translateSettingValue
        // reads as plain on/off in this case.
        if (this.soundIndicator) {
            devInfo.remove("Camera.Preview.MJPEG.status.mute");
        }
        // format is always a set-only pseudo setting with an empty camera key. applySetting builds
        // its own SD0 or SD1 command.
        this.cameraKeys.put("format", "");
        this.optionsMap.put("format", "");
        this.permissionMap.put("format", "setonly");
        if (this.isFwGx1) {
            this.cameraKeys.put("file_protect", "");
            this.optionsMap.put("file_protect", "");
            this.permissionMap.put("file_protect", "setonly");
            this.cameraKeys.put("card_status", "");
            this.optionsMap.put("card_status", "inserted;full;");
            this.permissionMap.put("card_status", "readonly");
        }
        // Registered ahead of the loop, because the loop skips UpsideDown on these firmwares. Its
        // options are "off;on;", mapped back to "Normal" and "Upsidedown".
        if (this.isFwVersion119 || this.isFwVersion12) {
            this.cameraKeys.put("sensor_rotate", "Camera.Menu.UpsideDown");
            String optionsMapping = "";
            for (int i = 0; i <= 1; i++) {
                String deviceOption = translateSettingValue("sensor_rotate", String.valueOf(i), true);
                String appOption = translateSettingValue("sensor_rotate", String.valueOf(i), false);
                this.valueMappings.put("sensor_rotate," + appOption, deviceOption);
                optionsMapping = optionsMapping + appOption + ";";
            }
            this.optionsMap.put("sensor_rotate", optionsMapping);
            this.permissionMap.put("sensor_rotate", "settable");
        }
        // Registered the same way, with options "1T1F;2T2F;" mapped back to "front" and "rear" for
        // the setcamid request.
        if (this.isFwVersion12 || this.isFwGx1) {
            this.cameraKeys.put("pip_style", "Camera.Preview.Source.1.Camid");
            String optionsMapping = "";
            for (int i = 0; i <= 1; i++) {
                String deviceOption = translateSettingValue("pip_style", String.valueOf(i), true);
                String appOption = translateSettingValue("pip_style", String.valueOf(i), false);
                this.valueMappings.put("pip_style," + appOption, deviceOption);
                optionsMapping = optionsMapping + appOption + ";";
            }
            this.optionsMap.put("pip_style", optionsMapping);
            this.permissionMap.put("pip_style", "settable");
        }
        // Runs in HashMap order over every raw property from the device-info pass. Each one
        // becomes a setting named by toSettingName.
        for (Map.Entry<String, Object> entry : devInfo.entrySet()) {
            String cameraKey = entry.getKey();
            String cameraValue = entry.getValue().toString();
            String type = toSettingName(cameraKey);
            // some firmware versions get these settings from fixed tables instead of the camera's menu
            if (((!this.isFwVersion12 && !this.isFwGx1) || (!type.equals("wb") && !type.equals("ev") && !type.equals("light_frequency") && !type.equals("photo_resolution") && !type.equals("video_motion_det") && !type.equals("video_resolution") && !type.equals("pip_style") && !type.equals("parking_monitor") && !type.equals("auto_screen_poweroff") && !type.equals("sensor_rotate")))
                    && (!this.isFwVersion119 || (!type.equals("wb") && !type.equals("ev") && !type.equals("light_frequency") && !type.equals("photo_resolution") && !type.equals("video_motion_det") && !type.equals("pip_style") && !type.equals("parking_monitor") && !type.equals("auto_screen_poweroff") && !type.equals("sensor_rotate")))) {
                // Options come from the ".List" sibling when the camera sends one, otherwise from
                // a fixed index table. For example, Camera.Menu.List.AWB = "Auto,Daylight," gives
                // "auto;daylight;" and the mappings wb,auto to Auto and wb,daylight to Daylight.
                this.cameraKeys.put(type, cameraKey);
                String optionsMapping = "";
                if (type.equals("wb")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        // split(",") drops trailing empty parts, and the check below also skips
                        // empty parts in the middle such as "a,,b".
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        // Without a list, wb offers indexes 0 to 6: auto, daylight, cloudy, three
                        // fluorescent kinds and incandescent.
                        for (int i = 0; i <= 6; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("ev")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        // Indexes 0 to 12 cover -2.0 to +2.0. The ±3.0 steps appear only if the
                        // camera lists them by name.
                        for (int i = 0; i <= 12; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("light_frequency")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 1; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("photo_resolution")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 7; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("video_motion_det")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 3; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("video_resolution")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        // On 1.19 the defaults are "1080P30" and "1296P30" by name. Others use
                        // indexes 0 to 3, where "3" gives "640x480 30P".
                        for (String option : this.isFwVersion119 ? new String[]{"1080P30", "1296P30"} : new String[]{"0", "1", "2", "3"}) {
                            String deviceOption = translateSettingValue(type, option, true);
                            String appOption = translateSettingValue(type, option, false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("video_audio")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 1; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("status")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 1; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                    // status is readonly, and continue skips the settable permission below.
                    // applySetting therefore rejects it with -2.
                    this.permissionMap.put(type, "readonly");
                    continue;
                } else if (type.equals("wifi_ssid")) {
                    // SSID: 1 to 32 characters from the listed set, which includes space,
                    // underscore, hyphen and colon.
                    this.optionsMap.put(type, "");
                    this.permissionMap.put(type, "settable");
                    this.limitLengthMap.put(type, "1-32");
                    this.limitCharacterMap.put(type, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
                    continue;
                } else if (type.equals("wifi_password")) {
                    this.optionsMap.put(type, "");
                    this.permissionMap.put(type, "settable");
                    this.limitLengthMap.put(type, "8-32");
                    this.limitCharacterMap.put(type, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                    continue;
                } else if (type.equals("wifi")) {
                    // The composite wifi setting joins the ssid and password rules with "|", in
                    // the same order as its value.
                    this.optionsMap.put(type, "ssid|password");
                    this.permissionMap.put(type, "settable");
                    this.limitLengthMap.put(type, "1-32|8-32");
                    this.limitCharacterMap.put(type, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                    continue;
                } else if (type.equals("wifi_reconnect")) {
                    this.optionsMap.put(type, "");
                    this.permissionMap.put(type, "setonly");
                    continue;
                } else if (cameraKey.startsWith("Vendor.DeviceInfo.")) {
                    String key = cameraKey.replace("Vendor.DeviceInfo.", "");
                    if (!key.equals("platform") && !key.equals("sdk_ver")) {
                        gResult.put(key, cameraValue);
                    }
                    continue;
                } else if (type.equals("pip_style")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 1; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("parking_monitor")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 1; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("video_cyclic")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        String[] defaultOptions;
                        // Default clip lengths depend on firmware. On GX1, for example,
                        // "2MIN,3MIN,5MIN" gives "2 min;3 min;5 min;", and other firmware uses
                        // indexes 0 to 3, where "0" means off.
                        if (this.isFwVersion119 || this.isFwVersion12) {
                            defaultOptions = new String[]{"1MIN", "2MIN", "3MIN", "5MIN"};
                        } else if (this.isFwGx1) {
                            defaultOptions = new String[]{"2MIN", "3MIN", "5MIN"};
                        } else {
                            defaultOptions = new String[]{"0", "1", "2", "3"};
                        }
                        for (String option : defaultOptions) {
                            String deviceOption = translateSettingValue(type, option, true);
                            String appOption = translateSettingValue(type, option, false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("auto_screen_poweroff")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 4; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("sensor_rotate")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 1; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("camera_clock")) {
                    // This date pattern is the format applySetting parses for camera_clock.
                    this.optionsMap.put(type, "yyyy-MM-dd HH:mm:ss");
                    this.permissionMap.put(type, "setonly");
                    continue;
                } else if (type.equals("camera_reset")) {
                    this.optionsMap.put(type, "");
                    this.permissionMap.put(type, "setonly");
                    continue;
                } else if (type.equals("night_mode")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 1; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("parking_timelapse")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 2; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("timelapse_duration")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 3; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("sensor_sensitivity")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 3; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("language")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 3; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else if (type.equals("volume")) {
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    } else {
                        for (int i = 0; i <= 3; i++) {
                            String deviceOption = translateSettingValue(type, String.valueOf(i), true);
                            String appOption = translateSettingValue(type, String.valueOf(i), false);
                            this.valueMappings.put(type + "," + appOption, deviceOption);
                            optionsMapping = optionsMapping + appOption + ";";
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                } else {
                    // Any other property, raw names included, gets options from its list if one
                    // exists but no permission. The three mode-related properties also feed
                    // uiModeSupport, playbackEnabled and uiModeNotifyEnabled.
                    if (cameraKey.equals("Camera.Menu.UIMode")) {
                        Object modeList = devInfo.get(getListPath(cameraKey));
                        if (modeList != null) {
                            // The listed modes "video" and "camera" become supported "video" and
                            // "photo". Other entries are ignored.
                            for (String mode : modeList.toString().split(",")) {
                                if (mode.equalsIgnoreCase("video")) {
                                    this.uiModeSupport.put("video", true);
                                } else if (mode.equalsIgnoreCase("camera")) {
                                    this.uiModeSupport.put("photo", true);
                                }
                            }
                        } else {
                            // With no list, the modes are only recorded as present but
                            // unsupported. On 1.2 firmware photo is left out.
                            this.uiModeSupport.put("video", false);
                            if (!this.isFwVersion12) {
                                this.uiModeSupport.put("photo", false);
                            }
                        }
                        // Playback defaults to supported except on 1.19 and 1.2.
                        // Camera.Menu.Playback, if met earlier in the loop, has already set it to
                        // true and is not overridden.
                        if (!this.uiModeSupport.containsKey("playback")) {
                            this.uiModeSupport.put("playback", !this.isFwVersion119 && !this.isFwVersion12);
                        }
                    } else if (cameraKey.equals("Camera.Menu.Playback")) {
                        this.playbackEnabled = true;
                        this.uiModeSupport.put("playback", true);
                    } else if (cameraKey.equals("Camera.Menu.UIMode.Notify")) {
                        this.uiModeNotifyEnabled = cameraValue.equals("1");
                    }
                    Object optionList = devInfo.get(getListPath(cameraKey));
                    if (optionList != null) {
                        for (String option : optionList.toString().split(",")) {
                            if (!option.equals("")) {
                                String deviceOption = translateSettingValue(type, option, true);
                                String appOption = translateSettingValue(type, option, false);
                                this.valueMappings.put(type + "," + appOption, deviceOption);
                                optionsMapping = optionsMapping + appOption + ";";
                            }
                        }
                    }
                    this.optionsMap.put(type, optionsMapping);
                    continue;
                }
                // Reached only by the option-list branches, which fall through instead of calling
                // continue.
                this.permissionMap.put(type, "settable");
            }
        }
        // The settings pass now filters and translates by the keys registered above, giving
        // current values under app names.
        HashMap<String, Object> settingsResult = fetchAllSettings(false, timeout);
        if (!settingsResult.get("errorCode").equals(0)) {
            return settingsResult;
        }
        settingsResult.remove("errorCode");
        ArrayList<HashMap<String, Object>> settingInfos = new ArrayList<>();
        // One entry per returned setting. The options value is null for any setting that
        // registered none, and the permission and limits are added only when present.
        for (String settingType : settingsResult.keySet()) {
            HashMap<String, Object> settingInfo = new HashMap<>();
            settingInfo.put("type", settingType);
            settingInfo.put("param", settingsResult.get(settingType));
            settingInfo.put("options", this.optionsMap.get(settingType));
            String permission = this.permissionMap.get(settingType);
            if (permission != null) {
                settingInfo.put("permission", permission);
            }
            String limitLength = this.limitLengthMap.get(settingType);
            if (limitLength != null) {
                settingInfo.put("limit_length", limitLength);
            }
            String limitCharacter = this.limitCharacterMap.get(settingType);
            if (limitCharacter != null) {
                settingInfo.put("limit_character", limitCharacter);
            }
            settingInfos.add(settingInfo);
        }
        gResult.put("settinginfos", settingInfos);
        Object mode = settingsResult.get("mode");
        // If the camera is already in playback, a heartbeat starts right away, sending its first
        // request immediately.
        if (mode != null && mode.equals("playback")) {
            startHeartbeat(true, timeout);
        }
        return gResult;
    }

    protected String toCameraValue(String type, String value) {
        // App-facing form used by both parse paths. It is protected so subclasses can change value
        // translation.
        return translateSettingValue(type, value, false);
    }

    @Override
    public HashMap<String, Object> fetchResult(int timeout) {
        // Tears the session down: download tasks in both queues are cancelled, executeRequest
        // starts returning -26, and queued CGI requests are aborted. The listener is then stopped,
        // a caller blocked in dispatchNotification is released, and all learned state is cleared.
        // The heartbeat thread exits on its next wake-up because stopped is true.
        this.streamDownloader.cancelTasks(null, null, null, false, true);
        this.thumbDownloader.cancelTasks(null, null, null, false, true);
        this.stopped = true;
        this.cgiClient.cancelAll();
        stopNotificationListener();
        WaitLatch waiter = this.activeModeWait;
        if (waiter != null) {
            waiter.pause();
        }
        resetState();
        return errorResult(0, new Object[0]);
    }

    @Override
    protected HashMap<String, Object> queryValue(String type, int timeout) {
        // Lists files. On newer firmware "/" returns fixed folders with a placeholder date and
        // size 0. A "method|path" argument lists that folder through the CGI. Any other path is
        // listed rear first, then front, through recursive calls.
        if (type == null) {
            return errorResult(-5, new Object[0]);
        }
        if ((this.isFwVersion119 || this.isFwVersion12 || this.isFwGx1) && type.equals("/")) {
            ArrayList<HashMap<String, Object>> result = new ArrayList<>();
            HashMap<String, Object> dcim = new HashMap<>();
            dcim.put("name", "DCIM/");
            dcim.put("path", "/DCIM/");
            dcim.put("date", "2018-01-01 00:00:00");
            dcim.put("size", "0");
            result.add(dcim);
            HashMap<String, Object> lock = new HashMap<>();
            lock.put("name", "Lock/");
            lock.put("path", "/Lock/");
            lock.put("date", "2018-01-01 00:00:00");
            lock.put("size", "0");
            result.add(lock);
            HashMap<String, Object> photo = new HashMap<>();
            photo.put("name", "Photo/");
            photo.put("path", "/Photo/");
            photo.put("date", "2018-01-01 00:00:00");
            photo.put("size", "0");
            result.add(photo);
            if (this.isFwVersion119 || this.isFwVersion12) {
                HashMap<String, Object> backup = new HashMap<>();
                backup.put("name", "Backup/");
                backup.put("path", "/Backup/");
                backup.put("date", "2018-01-01 00:00:00");
                backup.put("size", "0");
                result.add(backup);
            }
            return errorResult(0, "param", result);
        }
        ArrayList<HashMap<String, Object>> fileList = new ArrayList<>();
        if (type.contains("|") && type.split("\\|").length == 2) {
            String[] fields = type.split("\\|");
            String method = fields[0];
            String path = fields[1];
            // Leading and trailing slashes are removed. For example, "dir|/DCIM/" requests
            // property "DCIM".
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            ArrayList<String> existPathList = new ArrayList<>();
            int from = 0;
            int count = 16;
            // Pages hold 16 entries. count tracks entries closed in a page, so paging continues
            // only while a page closed exactly 16 entries.
            while (count == 16) {
                String url = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&format=%s&count=%d&from=%d", this.cameraHost, method, HttpRequest.urlEncode(path), "all", 16, Integer.valueOf(from));
                CgiResponse resp = executeRequest(url, timeout);
                if (resp.errorCode != 0) {
                    return resp.toMap();
                }
                String pathGot = null;
                String nameGot = null;
                String formatGot = null;
                String sizeGot = null;
                String attrGot = null;
                String durationGot = null;
                String resolutionGot = null;
                String framerateGot = null;
                count = 0;
                for (CgiTag item : resp.responseItems) {
                    String lowerCase = item.tag.toLowerCase();
                    if (item.tag.equals("FNCgiErrorCode")) {
                        int error = toErrorCode(item.value);
                        if (error != 0) {
                            return errorResult(error, new Object[0]);
                        }
                    } else if (lowerCase.endsWith(".file.name")) {
                        pathGot = item.value;
                        String[] pathGotSplits = pathGot.split("/");
                        nameGot = pathGotSplits[pathGotSplits.length - 1];
                    } else if (lowerCase.endsWith(".file.format")) {
                        formatGot = item.value;
                        // Resolution, frame rate and duration come from attributes of the format
                        // tag, and each may be absent.
                        resolutionGot = item.attrs.get("size");
                        framerateGot = item.attrs.get("fps");
                        durationGot = item.attrs.get("time");
                    } else if (lowerCase.endsWith(".file.size")) {
                        sizeGot = item.value;
                    } else if (lowerCase.endsWith(".file.attr")) {
                        attrGot = item.value;
                    } else if (lowerCase.endsWith(".file.time")) {
                        String dateGot = item.value;
                        // The time tag closes an entry. A path already listed is skipped without
                        // counting, so a page of repeats ends paging. An entry with missing fields
                        // is dropped but still counted.
                        if (pathGot == null || !existPathList.contains(pathGot)) {
                            if (!(pathGot == null || nameGot == null || formatGot == null || sizeGot == null || attrGot == null)) {
                                existPathList.add(pathGot);
                                HashMap<String, Object> resultItem = new HashMap<>();
                                resultItem.put("name", nameGot);
                                resultItem.put("path", pathGot);
                                resultItem.put("date", dateGot);
                                resultItem.put("size", sizeGot);
                                // Only attribute "R" marks a file read-only. Other attributes add
                                // no permission.
                                if (attrGot.equals("R")) {
                                    resultItem.put("permission", "readonly");
                                }
                                if (resolutionGot != null) {
                                    resultItem.put("resolution", resolutionGot);
                                }
                                if (framerateGot != null) {
                                    resultItem.put("framerate", framerateGot);
                                }
                                if (durationGot != null) {
                                    // Duration is cut to whole seconds: "12.7" gives "12".
                                    resultItem.put("duration", String.valueOf((int) Float.parseFloat(durationGot)));
                                }
                                fileList.add(resultItem);
                            }
                            count++;
                            pathGot = null;
                            nameGot = null;
                            formatGot = null;
                            sizeGot = null;
                            attrGot = null;
                            durationGot = null;
                            resolutionGot = null;
                            framerateGot = null;
                        }
                    }
                }
                // further pages are requested with -1 as the start index
                from = -1;
            }
        } else {
            // Rear files come first in the result. An error in either listing returns that error
            // and discards the other.
            HashMap<String, Object> rearResult = queryValue("reardir|" + type, timeout);
            if (!rearResult.get("errorCode").equals(0)) {
                return rearResult;
            }
            fileList.addAll((ArrayList) rearResult.get("param"));
            HashMap<String, Object> frontResult = queryValue("dir|" + type, timeout);
            if (!frontResult.get("errorCode").equals(0)) {
                return frontResult;
            }
            fileList.addAll((ArrayList) frontResult.get("param"));
        }
        return errorResult(0, "param", fileList);
    }

    @Override
    protected HashMap<String, Object> queryPair(String type, String value, int timeout) {
        // Same as applySetting. The auto_screen_poweroff retry and the second step of leaving
        // playback re-enter through here.
        return applySetting(type, value, true, timeout);
    }

    /**
     * Builds one CGI set request for the type, optionally waits for a mode switch, sends the
     * request and maps the camera's error code. It then runs type-specific follow-ups. Readonly
     * settings are refused with -2 before any request is sent.
     */
    protected HashMap<String, Object> applySetting(String type, String value, boolean hints, final int timeout) {
        String cgiSetCommand;
        if (type == null) {
            return errorResult(-5, new Object[0]);
        }
        String permission = this.permissionMap.get(type);
        if (permission != null && permission.equals("readonly")) {
            return errorResult(-2, new Object[0]);
        }
        if (type.equals("camera_clock")) {
            if (value == null) {
                return errorResult(-5, new Object[0]);
            }
            try {
                // The app format "yyyy-MM-dd HH:mm:ss" is rewritten with "$" between fields, as
                // the TimeSettings request expects. Unparseable text gives -5.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(value);
                cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.cameraHost, "set", "TimeSettings", new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss", Locale.ENGLISH).format(date));
            } catch (ParseException e) {
                e.printStackTrace();
                return errorResult(-5, new Object[0]);
            }
        } else if (type.equals("wifi")) {
            if (value == null) {
                return errorResult(-5, new Object[0]);
            }
            // The value must be "ssid|password" with exactly two parts. Because split drops
            // trailing empties, "ssid|" counts as one part and gives -5.
            String[] fields = value.split("\\|");
            if (fields.length != 2) {
                return errorResult(-5, new Object[0]);
            }
            cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s&property=%s&value=%s", this.cameraHost, "set", "Net.WIFI_AP.SSID", HttpRequest.urlEncode(fields[0]), "Net.WIFI_AP.CryptoKey", HttpRequest.urlEncode(fields[1]));
        } else if (type.equals("wifi_reconnect")) {
            // Two property/value pairs in one request: the device type set to AP, then a network
            // reset.
            cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s&property=%s&value=%s", this.cameraHost, "set", "Net.Dev.1.Type", "AP", "Net", "reset");
        } else if (type.equals("format")) {
            cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.cameraHost, "set", this.hasSdCard1 ? "SD1" : "SD0", "format");
        } else if (type.equals("camera_reset")) {
            cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.cameraHost, "set", "FactoryReset", "Camera");
        } else if (type.equals("mode")) {
            if (value == null || !this.uiModeSupport.containsKey(value)) {
                return errorResult(-5, new Object[0]);
            } else if (value.equals("playback") || ((this.currentUiMode != null && !this.currentUiMode.equals("playback")) || !this.uiModeSupport.get("playback").booleanValue())) {
                // A target mode not flagged as supported is only recorded locally and reported as
                // success, with no request sent.
                if ((!value.equals("video") || !this.uiModeSupport.get("video").booleanValue()) && ((!value.equals("photo") || !this.uiModeSupport.get("photo").booleanValue()) && (!value.equals("playback") || !this.uiModeSupport.get("playback").booleanValue()))) {
                    this.currentUiMode = value;
                    return errorResult(0, "type", type);
                }
                // Leaving video (or an unknown mode) for photo or playback is refused with -30
                // while the camera reports recording.
                if (!value.equals("video") && (this.currentUiMode == null || this.currentUiMode.equals("video"))) {
                    HashMap<String, Object> statusResult = queryParam("status", timeout);
                    if (!statusResult.get("errorCode").equals(0)) {
                        return statusResult;
                    }
                    if (statusResult.get("param").equals("record")) {
                        return errorResult(-30, new Object[0]);
                    }
                }
                // Event 59 blocks until reset(59) or 10 s, so the listener can act before the
                // camera switches. A 500 ms pause follows.
                if (this.currentUiMode == null || !this.currentUiMode.equals(value)) {
                    dispatchNotification(59, null, true);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
                if (value.equals("playback")) {
                    cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=set&property=%s&value=%s", this.cameraHost, "Playback", "enter");
                } else {
                    cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=set&property=%s&value=%s", this.cameraHost, "UIMode", value.equals("video") ? "VIDEO" : "CAMERA");
                }
            } else {
                cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=set&property=%s&value=%s", this.cameraHost, "Playback", "exit");
            }
        } else if (type.equals("file_protect")) {
            // An empty value or "on" locks now. Any other value must contain "." and is sent as
            // the name to lock, otherwise -5.
            if (value == null || (!value.equals("") && !value.equals("on"))) {
                if (value == null || !value.contains(".")) {
                    return errorResult(-5, new Object[0]);
                }
                cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "lock", value);
            } else {
                cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "lock", "now");
            }
        } else if (value == null) {
            return errorResult(-5, new Object[0]);
        } else {
            // These two settings also raise blocking event 59 first while connected, followed by a
            // 300 ms pause.
            if (this.connected && (type.equals("pip_style") || type.equals("sensor_rotate"))) {
                dispatchNotification(59, null, true);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
            }
            String resolvedType = resolveCameraKey(type, true);
            String mappedValue = findMappedValue(type, value);
            String[] typeSplits = resolvedType.split("\\.");
            // Menu properties are set by their last segment. For example, wb "daylight" resolves
            // to Camera.Menu.AWB and gives property "AWB" with value "Daylight".
            String propertyName = typeSplits.length > 0 ? typeSplits[typeSplits.length - 1] : resolvedType;
            if (type.equals("pip_style")) {
                cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.cameraHost, "setcamid", "Camera.Preview.Source.1.Camid", HttpRequest.urlEncode(mappedValue));
            } else if (resolvedType.startsWith("Camera.Preview.MJPEG.status.")) {
                HashMap<String, Object> currentResult = queryParam(type, timeout);
                if (!currentResult.get("errorCode").equals(0)) {
                    return currentResult;
                }
                if (currentResult.get("param").toString().equalsIgnoreCase(value)) {
                    return errorResult(0, "type", type);
                }
                cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.cameraHost, "set", "Video", propertyName);
            } else if (resolvedType.startsWith("Camera.Menu.")) {
                cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.cameraHost, "set", propertyName, HttpRequest.urlEncode(mappedValue));
            } else {
                // Properties outside Camera.Menu, such as the Net keys, are sent by their full
                // name.
                cgiSetCommand = String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.cameraHost, "set", resolvedType, HttpRequest.urlEncode(mappedValue));
            }
        }
        String currentUiModeBeforeSet = this.currentUiMode;
        final WaitLatch latch;
        // A latch is used only when the camera sends mode notifications and the target differs
        // from the current mode. It is published before the request, so a notification arriving
        // during the request can already settle it.
        if (this.uiModeNotifyEnabled && type.equals("mode") && (this.currentUiMode == null || !this.currentUiMode.equals(value))) {
            latch = new WaitLatch();
            // switching to photo from playback passes through video mode first
            latch.setValue(value.equals("photo") ? (this.currentUiMode != null && !this.currentUiMode.equals("playback")) ? "CAMERA" : "VIDEO" : value.toUpperCase());
            this.pendingModeWait = latch;
        } else {
            latch = null;
        }
        CgiResponse resp = executeRequest(cgiSetCommand, timeout);
        if (latch != null) {
            // After 2 s this thread polls the mode every 1 s until the latch is done. A query
            // error pauses the latch with that code, and a match resumes it. The expected "CAMERA"
            // is compared as "photo".
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    while (!latch.isDone()) {
                        HashMap<String, Object> modeResult = AitCameraClient.this.queryParam("mode", timeout);
                        if (!modeResult.get("errorCode").equals(0)) {
                            latch.setValue(modeResult.get("errorCode"));
                            latch.pause();
                            return;
                        }
                        Object uiModeValue = modeResult.get("param");
                        String desiredMode = latch.getValue().equals("CAMERA") ? "photo" : latch.getValue().toString().toLowerCase();
                        if (uiModeValue.equals(desiredMode)) {
                            latch.resume();
                            return;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }).start();
            // A timeout gives -4. A paused latch gives its stored code: -29 from a mismatched
            // notification, or a polling error.
            latch.awaitTimeout(timeout == -1 ? 10000L : timeout);
            this.pendingModeWait = null;
            if (latch.isTimedOut()) {
                return errorResult(-4, new Object[0]);
            }
            if (latch.isPaused()) {
                return errorResult(((Integer) latch.getValue()).intValue(), new Object[0]);
            }
        }
        // The transport result is checked only after the mode wait, so a failed request still
        // waits for the latch first.
        if (resp.errorCode != 0) {
            return resp.toMap();
        }
        String errCode = null;
        // Only the first FNCgiErrorCode counts. If none is present errCode stays null, which maps
        // to -6.
        Iterator<CgiTag> it = resp.responseItems.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            CgiTag item = it.next();
            if (item.tag.equals("FNCgiErrorCode")) {
                errCode = item.value;
                break;
            }
        }
        int error = mapErrorCode(type, errCode);
        if (error != 0) {
            // One retry only: the first attempt sends LCDPowerSave, and a -5 clears the flag, so
            // queryPair then sends LCDPower. The flag stays off until resetState.
            if (error != -5 || !type.equals("auto_screen_poweroff") || !this.autoPoweroffRetry) {
                return errorResult(error, new Object[0]);
            }
            // retry once with the alternative LCD power property name
            this.autoPoweroffRetry = false;
            return queryPair(type, value, timeout);
        } else if (type.equals("wifi") || type.equals("wifi_ssid") || type.equals("wifi_password") || type.equals("wifi_station") || type.equals("wifi_station_ssid") || type.equals("wifi_station_password") || type.equals("wifi_mode")) {
            // Network settings succeed with a marker telling the caller the change applies after
            // the camera's Wi-Fi restarts.
            return errorResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
        } else {
            if (type.equals("wifi_reconnect")) {
                // The session is torn down at once. The listener is detached and cancelled on
                // another thread after 200 ms, so this result is returned first.
                fetchResult(timeout);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (AitCameraClient.this.listener != null) {
                            FileTransferHandler runListener = AitCameraClient.this.listener;
                            AitCameraClient.this.listener = null;
                            runListener.cancel();
                        }
                    }
                }).start();
                return errorResult(0, "type", type, "param", "reset_immediate");
            } else if (type.equals("camera_reset")) {
                return errorResult(0, "type", type, "param", "complete");
            } else {
                if (type.equals("mode")) {
                    if (value.equals("playback")) {
                        startHeartbeat(false, timeout);
                    } else {
                        stopHeartbeat();
                        // Leaving playback (or an unknown mode) sent only Playback=exit. Setting
                        // the mode to video and calling again sends the UIMode request from the
                        // non-playback path.
                        if (currentUiModeBeforeSet == null || currentUiModeBeforeSet.equals("playback")) {
                            this.currentUiMode = "video";
                            return queryPair(type, value, timeout);
                        }
                    }
                    this.currentUiMode = value;
                }
                return errorResult(0, "type", type);
            }
        }
    }

    @Override
    public HashMap<String, Object> connect(String host, byte[] networkPassphrase, boolean create, int timeout) {
        // Refused with -7 unless RequestHandler.isBusy() is true, and a null host gives -2.
        if (!RequestHandler.isBusy()) {
            return errorResult(-7, new Object[0]);
        }
        if (host == null) {
            return errorResult(-2, new Object[0]);
        }
        this.connected = false;
        this.stopped = false;
        this.cameraHost = host;
        HashMap<String, Object> result = buildCameraInfo(timeout);
        if (result.get("errorCode").equals(0)) {
            this.connected = true;
            return result;
        }
        // Any failure in buildCameraInfo tears down what was started and reports -2, whatever the
        // underlying code was.
        fetchResult(timeout);
        return errorResult(-2, new Object[0]);
    }

    @Override
    public void onTaskFinished(TransferQueue queue, DownloadTask task, long bytesTransferred, long totalBytes, TransferStatus status) {
        FileTransferHandler handler = this.listener;
        if (handler != null) {
            // File tasks report every status. Thumbnail tasks are reported only when they are not
            // in the DOWNLOADING status.
            if (task.mediaType == DownloadTask.MediaType.MEDIA_TYPE_FILE) {
                handler.onFileTransfer(task.userInfo, task.localFile, task.remotePath, bytesTransferred, totalBytes, task.extras, status);
            } else if (task.mediaType == DownloadTask.MediaType.MEDIA_TYPE_THUMB && status != TransferStatus.DOWNLOADING) {
                handler.onThumbTransfer(task.userInfo, task.localFile, task.remotePath, bytesTransferred, totalBytes, task.extras, task.done, status);
            }
        }
    }

    @Override
    protected void setListener(FileTransferHandler listener) {
        this.listener = listener;
    }

    @Override
    protected void sendFile(final Object owner, final File file, final String path, boolean highPriority, int priority, int timeout) {
        // On 1.19 and 1.2 firmware thumbnails are refused on the main thread with
        // DOWNLOAD_NOT_SUPPORT, and nothing is queued.
        if (this.isFwVersion119 || this.isFwVersion12) {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AitCameraClient.this.onTaskFinished(null, new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_THUMB, owner, file, path), 0L, -1L, TransferStatus.DOWNLOAD_NOT_SUPPORT);
                }
            });
            return;
        }
        URL url = null;
        if (path != null) {
            // "/SD/" segments are dropped before encoding. For example, "/SD/DCIM/a.jpg" is
            // requested as /thumb/DCIM/a.jpg.
            String remoteUrl = String.format(Locale.ENGLISH, "http://%s/thumb%s", this.cameraHost, HttpRequest.urlEncode(path.replaceAll("/SD/", "/")));
            try {
                url = new URL(remoteUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // A null file reports DOWNLOAD_FILE_CREATE_FAIL. Otherwise a null path or malformed URL
        // reports DOWNLOAD_SOURCE_NOT_FOUND.
        if (url == null || file == null) {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AitCameraClient.this.onTaskFinished(null, new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_THUMB, owner, file, path), 0L, -1L, file == null ? TransferStatus.DOWNLOAD_FILE_CREATE_FAIL : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        } else {
            this.thumbDownloader.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_THUMB, owner, file, path, highPriority, priority, url, 1, false, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
                @Override
                public void stop(DownloadTask task, TransferResult tr) {
                    // Running thumbnail downloads cannot be stopped individually. A stop request
                    // only marks the result DOWNLOAD_CANNOT_STOP.
                    tr.setStatus(TransferStatus.DOWNLOAD_CANNOT_STOP);
                }
            });
        }
    }

    @Override
    protected void sendFileWithFlag(final Object owner, final File file, final String path, boolean highPriority, int priority, boolean createNewFile, int timeout) {
        // Downloads the full file from the camera's web root at the given path, with the same
        // failure reporting as thumbnails and a default timeout of 10000 ms.
        URL url = null;
        if (path != null) {
            String remoteUrl = String.format(Locale.ENGLISH, "http://%s%s", this.cameraHost, HttpRequest.urlEncode(path));
            try {
                url = new URL(remoteUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        if (url == null || file == null) {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AitCameraClient.this.onTaskFinished(null, new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, owner, file, path), 0L, -1L, file == null ? TransferStatus.DOWNLOAD_FILE_CREATE_FAIL : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        } else {
            this.streamDownloader.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_FILE, owner, file, path, highPriority, priority, url, 1, createNewFile, timeout == -1 ? 10000 : timeout, null);
        }
    }

    @Override
    protected void setOption(String path, boolean keepPartial, int timeout) {
        // Cancels HTTP downloads for this path in the file queue. keepPartial is passed through
        // unchanged.
        this.streamDownloader.cancelTasks(TransferTask.TaskType.HTTP_DOWNLOAD, null, path, keepPartial, true);
    }

    @Override
    protected boolean isSupported(String path) {
        // True while the thumbnail queue holds a task for this path.
        return this.thumbDownloader.hasTask(null, null, path);
    }

    protected String toSettingName(String type) {
        // Camera property name to app setting name. Two pairs of properties share a name
        // (video_audio, parking_monitor). Unlisted names, such as Camera.Menu.UIMode, come back
        // unchanged and stay settings under their raw name.
        if (type.equals("Camera.Menu.AWB")) {
            return "wb";
        }
        if (type.equals("Camera.Menu.EV")) {
            return "ev";
        }
        if (type.equals("Camera.Menu.Flicker")) {
            return "light_frequency";
        }
        if (type.equals("Camera.Menu.ImageRes")) {
            return "photo_resolution";
        }
        if (type.equals("Camera.Menu.MTD")) {
            return "video_motion_det";
        }
        if (type.equals("Camera.Menu.UpsideDown")) {
            return "sensor_rotate";
        }
        if (type.equals("Camera.Menu.VideoRes")) {
            return "video_resolution";
        }
        if (type.equals("Camera.Preview.MJPEG.status.mute") || type.equals("Camera.Menu.SoundIndicator")) {
            return "video_audio";
        }
        if (type.equals("Camera.Preview.MJPEG.status.record")) {
            return "status";
        }
        if (type.equals("Net.WIFI_AP.CryptoKey")) {
            return "wifi_password";
        }
        if (type.equals("Net.WIFI_AP.SSID")) {
            return "wifi_ssid";
        }
        if (type.equals("Camera.Preview.Source.1.Camid")) {
            return "pip_style";
        }
        if (type.equals("Camera.Menu.PMP") || type.equals("Camera.Menu.ParkingMonitor")) {
            return "parking_monitor";
        }
        if (type.equals("Camera.Menu.VideoClipTime")) {
            return "video_cyclic";
        }
        if (type.equals("Camera.Menu.LCDPower")) {
            return "auto_screen_poweroff";
        }
        if (type.equals("TimeSettings")) {
            return "camera_clock";
        }
        if (type.equals("FactoryReset")) {
            return "camera_reset";
        }
        if (type.equals("Camera.Menu.NightMode")) {
            return "night_mode";
        }
        if (type.equals("Camera.Menu.VideoTimeLapse")) {
            return "parking_timelapse";
        }
        if (type.equals("Camera.Menu.TimelapseRecTime")) {
            return "timelapse_duration";
        }
        if (type.equals("Camera.Menu.G_Sensor")) {
            return "sensor_sensitivity";
        }
        if (type.equals("Camera.Menu.Language")) {
            return "language";
        }
        if (type.equals("Camera.Menu.Volume")) {
            return "volume";
        }
        return type;
    }

    @Override
    protected HashMap<String, Object> fetchParams(int timeout) {
        String liveUrl;
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        HashMap<String, Object> main = new HashMap<>();
        main.put("description", "main");
        // A reported RTSP channel wins. Otherwise stream types 1 to 4 pick an RTSP path, and any
        // other value, including the default 0, uses the MJPEG HTTP stream.
        if (this.rtspUrl != null) {
            liveUrl = HttpRequest.urlEncode(this.rtspUrl);
        } else {
            switch (this.liveStreamType) {
                case 1:
                    liveUrl = "rtsp://" + this.cameraHost + "/liveRTSP/av1";
                    break;
                case 2:
                    liveUrl = "rtsp://" + this.cameraHost + "/liveRTSP/v1";
                    break;
                case 3:
                    liveUrl = "rtsp://" + this.cameraHost + "/liveRTSP/av2";
                    break;
                case 4:
                    liveUrl = "rtsp://" + this.cameraHost + "/liveRTSP/av4";
                    break;
                default:
                    liveUrl = "http://" + this.cameraHost + "/cgi-bin/liveMJPEG";
                    break;
            }
        }
        main.put("param", liveUrl);
        result.add(main);
        return errorResult(0, "param", result);
    }

    @Override
    protected HashMap<String, Object> queryParam(String type, int timeout) {
        // Set-only settings answer "" without contacting the camera. wifi, mode and card_status
        // have their own paths, and everything else is a single GET translated to the app form.
        if (type == null) {
            return errorResult(-5, new Object[0]);
        }
        String permission = this.permissionMap.get(type);
        if (permission != null && permission.equals("setonly")) {
            return errorResult(0, "type", type, "param", "");
        }
        if (type.equals("wifi")) {
            // Reads SSID and password separately and joins them as "ssid|password". The first
            // failure is returned as is.
            HashMap<String, Object> ssidResult = queryParam("wifi_ssid", timeout);
            if (!ssidResult.get("errorCode").equals(0)) {
                return ssidResult;
            }
            Object ssid = ssidResult.get("param");
            HashMap<String, Object> passwordResult = queryParam("wifi_password", timeout);
            if (!passwordResult.get("errorCode").equals(0)) {
                return passwordResult;
            }
            return errorResult(0, "type", type, "param", ssid + "|" + passwordResult.get("param"));
        }
        if (type.equals("mode")) {
            boolean anyUIMode;
            // When the camera has a Playback property, "running" there means playback, whatever
            // UIMode says.
            if (this.playbackEnabled) {
                HashMap<String, Object> playbackResult = queryParam("Camera.Menu.Playback", timeout);
                if (!playbackResult.get("errorCode").equals(0)) {
                    return playbackResult;
                }
                if (playbackResult.get("param").toString().equalsIgnoreCase("running")) {
                    this.currentUiMode = "playback";
                    return errorResult(0, "type", type, "param", "playback");
                }
                anyUIMode = true;
            } else {
                anyUIMode = false;
            }
            // UIMode is read only when some mode is flagged as supported. Video and camera also
            // stop the heartbeat.
            if ((this.uiModeSupport.containsKey("video") && this.uiModeSupport.get("video").booleanValue())
                    || (this.uiModeSupport.containsKey("photo") && this.uiModeSupport.get("photo").booleanValue())
                    || (this.uiModeSupport.containsKey("playback") && this.uiModeSupport.get("playback").booleanValue())) {
                HashMap<String, Object> uiModeResult = queryParam("Camera.Menu.UIMode", timeout);
                if (!uiModeResult.get("errorCode").equals(0)) {
                    return uiModeResult;
                }
                if (uiModeResult.get("param").toString().equalsIgnoreCase("video")) {
                    stopHeartbeat();
                    this.currentUiMode = "video";
                    return errorResult(0, "type", type, "param", "video");
                }
                if (uiModeResult.get("param").toString().equalsIgnoreCase("camera")) {
                    stopHeartbeat();
                    this.currentUiMode = "photo";
                    return errorResult(0, "type", type, "param", "photo");
                }
                if (uiModeResult.get("param").toString().equalsIgnoreCase("playback")) {
                    this.currentUiMode = "playback";
                    return errorResult(0, "type", type, "param", "playback");
                }
                anyUIMode = true;
            }
            // With no conclusive answer, the cached mode is reported. A cached playback is
            // reported as video and the cache is reset to video. If nothing is known, -2 is
            // returned.
            if (this.currentUiMode == null && anyUIMode) {
                this.currentUiMode = "video";
            }
            if (this.currentUiMode != null) {
                String reportedMode = "video";
                if (this.currentUiMode.equals("playback")) {
                    this.currentUiMode = "video";
                } else {
                    reportedMode = this.currentUiMode;
                }
                return errorResult(0, "type", type, "param", reportedMode);
            }
            return errorResult(-2, new Object[0]);
        }
        if (type.equals("card_status")) {
            // The LockSta request's error code carries the card state: 0 gives "inserted", camera
            // code 719 (-9) gives "full", and anything else gives -6.
            CgiResponse cardResp = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "GetSta", "LockSta"), timeout);
            if (cardResp.errorCode == 0) {
                for (CgiTag item : cardResp.responseItems) {
                    if (item.tag.equals("FNCgiErrorCode")) {
                        int error = toErrorCode(item.value);
                        if (error == 0) {
                            return errorResult(0, "type", type, "param", "inserted");
                        }
                        if (error == -9) {
                            return errorResult(0, "type", type, "param", "full");
                        }
                    }
                }
                return errorResult(-6, new Object[0]);
            }
            return cardResp.toMap();
        }
        // Reads with the get-form key. The first non-error tag's value is translated and returned,
        // and a reply with no value gives -6.
        CgiResponse resp = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "get", resolveCameraKey(type, false)), timeout);
        if (resp.errorCode != 0) {
            return resp.toMap();
        }
        for (CgiTag item : resp.responseItems) {
            if (item.tag.equals("FNCgiErrorCode")) {
                int error = toErrorCode(item.value);
                if (error != 0) {
                    return errorResult(error, new Object[0]);
                }
            } else {
                String value = toCameraValue(type, item.value);
                if (type.equals("status")) {
                    this.recordStatus = value;
                } else if (type.equals("video_audio")) {
                    this.videoAudioState = value;
                }
                return errorResult(0, "type", type, "param", value);
            }
        }
        return errorResult(-6, new Object[0]);
    }

    @Override
    protected HashMap<String, Object> queryParamPair(String path, String value, int timeout) {
        if (path == null) {
            return errorResult(-5, new Object[0]);
        }
        // No request is made, and the camera URL for the path is returned.
        return errorResult(0, "param", String.format(Locale.ENGLISH, "http://%s%s", this.cameraHost, HttpRequest.urlEncode(path)));
    }

    @Override
    protected HashMap<String, Object> fetchStatus(int timeout) {
        // Starts recording. If the camera is not idle it returns success without a request. While
        // Video=record runs, the cache already says "record", so a RECORDING=YES notification in
        // that window raises no event 19. Any failure restores the previous cached value.
        String backupStatus = this.recordStatus;
        HashMap<String, Object> statusResult = queryParam("status", timeout);
        if (statusResult.get("errorCode").equals(0)) {
            this.recordStatus = "record";
            Object status = statusResult.get("param");
            if (status == null || !status.equals("idle")) {
                return errorResult(0, new Object[0]);
            }
            CgiResponse resp = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.cameraHost, "set", "Video", "record"), timeout);
            if (resp.errorCode == 0) {
                String errCode = null;
                for (CgiTag item : resp.responseItems) {
                    if (item.tag.equals("FNCgiErrorCode")) {
                        errCode = item.value;
                        break;
                    }
                }
                int error = toErrorCode(errCode);
                statusResult = errorResult(error, new Object[0]);
                if (error == 0) {
                    return statusResult;
                }
            } else {
                statusResult = resp.toMap();
            }
        }
        this.recordStatus = backupStatus;
        return statusResult;
    }

    @Override
    protected HashMap<String, Object> queryStatus(String type, int timeout) {
        if (type == null) {
            return errorResult(-5, new Object[0]);
        }
        // Answers from the registration maps alone, without a request. An unregistered type gives
        // -2.
        Object options = this.optionsMap.get(type);
        Object permission = this.permissionMap.get(type);
        Object limitLength = this.limitLengthMap.get(type);
        Object limitCharacter = this.limitCharacterMap.get(type);
        if (options == null) {
            return errorResult(-2, new Object[0]);
        }
        HashMap<String, Object> result = errorResult(0, "type", type, "param", options);
        if (permission != null) {
            result.put("permission", permission);
        }
        if (limitLength != null) {
            result.put("limit_length", limitLength);
        }
        if (limitCharacter != null) {
            result.put("limit_character", limitCharacter);
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> fetchInfo(int timeout) {
        // Stops recording, mirroring fetchStatus: the same Video=record request is sent only when
        // the camera is not idle, and the cache is preset to "idle" and restored on failure. A 1 s
        // pause follows the request.
        String backupStatus = this.recordStatus;
        HashMap<String, Object> statusResult = queryParam("status", timeout);
        if (statusResult.get("errorCode").equals(0)) {
            this.recordStatus = "idle";
            Object status = statusResult.get("param");
            if (status != null && status.equals("idle")) {
                return errorResult(0, new Object[0]);
            }
            // the same command toggles recording off
            CgiResponse resp = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.cameraHost, "set", "Video", "record"), timeout);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (resp.errorCode == 0) {
                String errCode = null;
                for (CgiTag item : resp.responseItems) {
                    if (item.tag.equals("FNCgiErrorCode")) {
                        errCode = item.value;
                        break;
                    }
                }
                int error = toErrorCode(errCode);
                statusResult = errorResult(error, new Object[0]);
                if (error == 0) {
                    return statusResult;
                }
            } else {
                statusResult = resp.toMap();
            }
        }
        this.recordStatus = backupStatus;
        return statusResult;
    }

    @Override
    protected HashMap<String, Object> queryInfo(String param, int timeout) {
        if (param == null) {
            return errorResult(-5, new Object[0]);
        }
        // The path gets a leading slash, then every "/" becomes "$". For example, "DCIM/a.mp4" is
        // deleted as "$DCIM$a.mp4".
        String cameraPath = (!param.startsWith("/") ? "/" + param : param).replace("/", "$");
        CgiResponse resp = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "del", HttpRequest.urlEncode(cameraPath)), timeout);
        if (resp.errorCode == 0) {
            String errCode = null;
            for (CgiTag item : resp.responseItems) {
                if (item.tag.equals("FNCgiErrorCode")) {
                    errCode = item.value;
                    break;
                }
            }
            return errorResult(toErrorCode(errCode), new Object[0]);
        }
        return resp.toMap();
    }

    @Override
    protected HashMap<String, Object> fetchData(int timeout) {
        CgiResponse resp = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s", this.cameraHost, "get", "Camera.Preview.MJPEG.status.recordtime"), timeout);
        if (resp.errorCode == 0) {
            for (CgiTag item : resp.responseItems) {
                if (item.tag.equals("FNCgiErrorCode")) {
                    int error = toErrorCode(item.value);
                    if (error != 0) {
                        return errorResult(error, new Object[0]);
                    }
                } else if (item.tag.equalsIgnoreCase("Camera.Preview.MJPEG.status.recordtime")) {
                    // The camera reports milliseconds and this returns whole seconds: "125000"
                    // gives "125". A non-numeric value throws NumberFormatException.
                    return errorResult(0, "param", String.valueOf(Long.parseLong(item.value) / 1000L));
                }
            }
            return errorResult(-6, new Object[0]);
        }
        return resp.toMap();
    }

    @Override
    protected HashMap<String, Object> queryData(String type, int timeout) {
        if (type == null) {
            return errorResult(-5, new Object[0]);
        }
        return errorResult(0, new Object[0]);
    }

    @Override
    protected HashMap<String, Object> fetchConfig(int timeout) {
        // Triggers a capture with Video=capture and maps the first FNCgiErrorCode, where a missing
        // code gives -6.
        CgiResponse resp = executeRequest(String.format(Locale.ENGLISH, "http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", this.cameraHost, "set", "Video", "capture"), timeout);
        if (resp.errorCode == 0) {
            String errCode = null;
            for (CgiTag item : resp.responseItems) {
                if (item.tag.equals("FNCgiErrorCode")) {
                    errCode = item.value;
                    break;
                }
            }
            return errorResult(toErrorCode(errCode), new Object[0]);
        }
        return resp.toMap();
    }

    @Override
    protected void setConfig(String path, int timeout) {
        // Cancels thumbnail tasks for this path in the thumbnail queue.
        this.thumbDownloader.cancelTasks(null, null, path, true, false);
    }

    @Override
    protected HashMap<String, Object> fetchState(int timeout) {
        // fetchState and fetchNetwork always report -2 here, while fetchDevice, fetchChannel and
        // fetchMode succeed without a request.
        return errorResult(-2, new Object[0]);
    }

    @Override
    protected HashMap<String, Object> fetchNetwork(int timeout) {
        return errorResult(-2, new Object[0]);
    }

    @Override
    protected HashMap<String, Object> fetchDevice(int timeout) {
        return errorResult(0, new Object[0]);
    }

    @Override
    protected HashMap<String, Object> fetchChannel(int timeout) {
        return errorResult(0, new Object[0]);
    }

    @Override
    protected HashMap<String, Object> fetchMode(int timeout) {
        return errorResult(0, new Object[0]);
    }

    @Override
    protected void reset(int event) {
        // Only events 34 and 59 block in dispatchNotification, and resuming the published latch
        // lets that caller continue before its 10 s limit.
        if (event == 34 || event == 59) {
            WaitLatch waiter = this.activeModeWait;
            if (waiter != null) {
                waiter.resume();
            }
        }
    }
}

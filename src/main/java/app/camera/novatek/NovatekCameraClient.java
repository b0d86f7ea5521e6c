package app.camera.novatek;

import android.content.Context;

import app.transfer.FileTransferHandler;
import app.transfer.TransferStatus;
import app.wifi.NetworkManager;
import app.wifi.Transport;
import app.device.net.HttpRequest;
import app.device.net.Logger;
import app.device.net.SocketClient;
import app.device.net.WaitLatch;
import app.device.net.XmlNode;
import app.device.net.XmlParser;
import transfer.queue.CommandQueue;
import transfer.queue.TransferResult;
import transfer.queue.DownloadTask;
import transfer.queue.TransferTask;
import transfer.queue.HttpResponse2;
import transfer.queue.TransferQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the listener for both download queues and for the socket closing. Setting methods
 * return maps with an errorCode entry. Callers compare that entry with zero and return a failing
 * map unchanged, so a failed step ends the whole chain it belongs to.
 */
public class NovatekCameraClient extends Transport implements TransferQueue.QueueListener, SocketClient.CloseListener {
    /**
     * Receives status events and transfer callbacks. onClosed (after failed reconnects) and the
     * wifi_reconnect path in setValueInternal clear it before calling pause() on it, so no further
     * events reach a handler that has been told the link is gone.
     */
    private FileTransferHandler listener;
    /**
     * Socket taken from the session. connect reuses it when it is already on port 3333, and
     * fetchResult skips the final status poll when its port reads 0.
     */
    private SocketClient tcpClient;
    /**
     * Shared queue behind sendRequest. fetchResult and every reconnect attempt call cancelAll on
     * it. queryStatusPoll and fetchNetwork create their own queues instead, so these cancellations
     * do not affect them.
     */
    private CommandQueue httpClient;
    /**
     * Queue for whole-file downloads started by sendFileWithFlag; setOption cancels its tasks by
     * path.
     */
    private TransferQueue mediaDownloader;
    /**
     * Queue for the cmd=4001 downloads started by sendFile; isSupported and setConfig look up or
     * cancel its tasks by path.
     */
    private TransferQueue thumbDownloader;
    /**
     * Non-null only while the reconnect thread from onClosed is running. sendRequest waits on it
     * before and after each request, and the thread pauses it on success or resumes it when giving
     * up.
     */
    private WaitLatch pendingTimer;
    /**
     * Non-null only while dispatchEvent is blocked on event 34 or 59; reset() pauses it and
     * fetchResult resumes it so the blocked caller can continue.
     */
    private WaitLatch modeTimer;
    /**
     * Host set by connect and used to build every command, download and live-view URL.
     */
    private String ipAddress;
    /**
     * Once true, sendRequest answers -26 without touching the network. Only connect sets it back
     * to false, so a client torn down by fetchResult stays unusable until connect is called again.
     */
    private boolean disconnected = false;
    /**
     * Setting name to the command code the camera advertised, e.g. "ev" to "2005". toCommandName
     * builds URLs from it, and getAllSettings uses containsKey to decide which keys to query one
     * by one. It also holds pseudo entries: "camera_clock" with an empty code, and "wifi_station"
     * set to "simplo", which setValueInternal treats as the mark of a split station setting.
     */
    private HashMap<String, String> valueMap;
    /**
     * Maps "name,display" to the raw index sent to the camera, e.g. "ev,+1.0" to "3". It is filled
     * from fallback tables, the camera's option list or the resolution list, and read by
     * toOptionIndex.
     */
    private HashMap<String, String> valueToOptionMap;
    /**
     * Setting name to its allowed values, each followed by ';', e.g. "off;on;". Setonly text keys
     * use "" and compound keys use a pattern such as "ssid|password".
     */
    private HashMap<String, String> optionsMap;
    /**
     * Holds "readonly", "settable" or "setonly". setValueInternal refuses readonly keys with -2,
     * and queryParam answers setonly keys with an empty param without any request.
     */
    private HashMap<String, String> permissionMap;
    /**
     * Reverse of valueToOptionMap, mapping "name,index" to display text. It is filled only from
     * camera-supplied lists, and toDisplayValue consults it first once those lists are loaded.
     */
    private HashMap<String, String> optionIndexMap;
    /**
     * Length ranges as "min-max". Compound keys hold one range per part separated by '|', e.g.
     * "1-32|8-32" for ssid and password.
     */
    private HashMap<String, String> limitLengthMap;
    /**
     * Allowed characters per setting, one set per part separated by '|' for compound keys. It is
     * passed to the caller as limit_character.
     */
    private HashMap<String, String> limitCharMap;
    /**
     * Marks station settings whose password may be empty; reported as allow_empty_password.
     */
    private HashMap<String, Boolean> allowEmptyPasswordMap;

    /**
     * The socket comes from the broadcast session, and this instance becomes the listener of both
     * download queues. The tables stay empty until loadSettings fills them.
     */
    protected NovatekCameraClient(Context context, BroadcastSession session) {
        tcpClient = session.socket;
        httpClient = new CommandQueue();
        mediaDownloader = new TransferQueue(context, this);
        thumbDownloader = new TransferQueue(context, this);
        valueMap = new HashMap<>();
        valueToOptionMap = new HashMap<>();
        optionsMap = new HashMap<>();
        permissionMap = new HashMap<>();
        optionIndexMap = new HashMap<>();
        limitLengthMap = new HashMap<>();
        limitCharMap = new HashMap<>();
        allowEmptyPasswordMap = new HashMap<>();
    }

    // 优先使用相机提供的选项表进行转换
    protected String toDisplayValueDefault(String key, String value) {
        // Used where a value read back from the camera must match the camera's own option texts:
        // getAllSettings, queryParam and a few fallback tables in loadSettings. When
        // optionListLoaded is false it gives the same result as the hard-coded tables.
        return toDisplayValue(key, value, true);
    }


    /**
     * 将相机返回的原始值转换为显示值
     *
     * @param key 配置项Key
     * @param value 原始值
     * @param withDefault 是否优先使用相机提供的选项表
     * @return 与配置项对应的显示值
     */
    private String toDisplayValue(String key, String value, boolean withDefault) {
        String str;
        // video_resolution uses the camera table when only the resolution list was loaded. For
        // example, if the camera list stored "ev,6", the stored text is returned instead of the
        // "0.0" from the table below.
        if (withDefault && (optionListLoaded || (resolutionListLoaded && key.equals("video_resolution")))) {
            str = optionIndexMap.get(key + "," + value);
            if (str != null) {
                return str;
            }
        }
        // Index 5 and "2MHD" both give "1920x1080 2MHD", while "2M" has its own label. 30M, 20M
        // and 16M are recognised only by name. loadSettings builds its fallback list from indices
        // 0 to 7, so it starts with "4032x3024 12M" and ends with "1280x960 1M".
        if (key.equals("photo_resolution")) {
            if (value.equals("0") || value.equalsIgnoreCase("12M")) {
                return "4032x3024 12M";
            }
            if (value.equals("1") || value.equalsIgnoreCase("10M")) {
                return "3648x2736 10M";
            }
            if (value.equals("2") || value.equalsIgnoreCase("8M")) {
                return "3264x2448 8M";
            }
            if (value.equals("3") || value.equalsIgnoreCase("5M")) {
                return "2592x1944 5M";
            }
            if (value.equals("4") || value.equalsIgnoreCase("3M")) {
                return "2048x1536 3M";
            }
            if (value.equals("5") || value.equalsIgnoreCase("2MHD")) {
                return "1920x1080 2MHD";
            }
            if (value.equalsIgnoreCase("2M")) {
                return "1920x1080 2M";
            }
            if (value.equals("6") || value.equalsIgnoreCase("VGA")) {
                return "640x480 VGA";
            }
            if (value.equals("7") || value.equalsIgnoreCase("1M")) {
                return "1280x960 1M";
            }
            if (value.equalsIgnoreCase("30M")) {
                return "6400x4800 30M";
            }
            if (value.equalsIgnoreCase("20M")) {
                return "5120x3840 20M";
            }
            if (value.equalsIgnoreCase("16M")) {
                return "4608x3456 16M";
            }
            return value;
        } else if (key.equals("video_resolution")) {
            if (value.equals("0")) {
                return "1920x1080 30P";
            }
            if (value.equals("1")) {
                return "1280x720 30P";
            }
            if (value.equals("2")) {
                return "848x480 30P";
            }
            if (value.equals("3")) {
                return "640x480 30P";
            }
        } else if (key.equals("video_cyclic")) {
            // cyclicAltFlag shifts the durations. With the flag, "1" is "1 min" and "4" is "10
            // min". Without it, "1" is "3 min" and "4" goes to the normaliser, which lowercases
            // the value, drops spaces and re-inserts one before the unit, so "5MIN" becomes "5
            // min" and "30 Sec" becomes "30 sec".
            if (!value.equals("0") && !value.equalsIgnoreCase("off")) {
                String duration;
                if (value.equals("1")) {
                    if (!cyclicAltFlag) {
                        duration = "3 min";
                    } else {
                        duration = "1 min";
                    }
                    return duration;
                } else if (value.equals("2")) {
                    if (!cyclicAltFlag) {
                        duration = "5 min";
                    } else {
                        duration = "3 min";
                    }
                    return duration;
                } else if (value.equals("3")) {
                    if (!cyclicAltFlag) {
                        duration = "10 min";
                    } else {
                        duration = "5 min";
                    }
                    return duration;
                } else if (cyclicAltFlag && value.equals("4")) {
                    return "10 min";
                } else {
                    return value.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
                }
            } else {
                return "off";
            }
        } else {
            // On/off switches, accepting 0/1 or the words. sensor_sensitivity joins this group
            // only when sensorAltFlag is set; otherwise it takes the four-level branch at 295.
            // Other values fall through unchanged.
            if (key.equals("video_hdr")
                    || key.equals("video_motion_det")
                    || key.equals("video_audio")
                    || key.equals("auto_record")
                    || key.equals("gps_voice")
                    || key.equals("ldws")
                    || key.equals("fcws")
                    || key.equals("file_protect")
                    || key.equals("sensor_rotate")
                    || key.equals("parking_monitor")
                    || key.equals("pip_enable")
                    || key.equals("back_sensor_rotate")
                    || key.equals("speed_warning")
                    || key.equals("stamp_iso")
                    || key.equals("power_voice")
                    || key.equals("sos")
                    || key.equals("stamp_gps")
                    || key.equals("parking_monitor_emr")
                    || key.equals("back_mirror")
                    || key.equals("adas")
                    || ((key.equals("sensor_sensitivity") && sensorAltFlag))) {  // 支持8012命令时灵敏度只有on/off
                if (value.equals("0") || value.equalsIgnoreCase("off")) {
                    return "off";
                }
                if (value.equals("1") || value.equalsIgnoreCase("on")) {
                    return "on";
                }
            } else if (key.equals("gps")) {
                // gpsKmhFlag changes the meaning of "1". Without it, "1" is "on". With it, the
                // test on 208 fails, 211 does not match, and 214 returns "kmh". "2" is "mph" in
                // both cases.
                if (value.equals("0") || value.equalsIgnoreCase("off")) {
                    return "off";
                }
                if ((!gpsKmhFlag && value.equals("1")) || value.equalsIgnoreCase("on")) {
                    return "on";
                }
                if (value.equals("2") || value.equalsIgnoreCase("mph")) {
                    return "mph";
                }
                if ((gpsKmhFlag && value.equals("1")) || value.equalsIgnoreCase("kmh")) {
                    return "kmh";
                }
            } else if (key.equals("check_auto_record")) {
                // The numbering is inverted compared with the other switches: "0" means on and "1"
                // means off.
                if (value.equals("0") || value.equalsIgnoreCase("on")) {
                    return "on";
                }
                if (value.equals("1") || value.equalsIgnoreCase("off")) {
                    return "off";
                }
            } else if (key.equals("video_stamp")) {
                // With stampDriverIdFlag, "1" is "date/time" and "2" is "date/time/driverid".
                // Without it, "1" is "on" and "2" falls through unchanged.
                if (value.equals("0") || value.equalsIgnoreCase("off")) {
                    return "off";
                }
                if (value.equalsIgnoreCase("on")) {
                    return "on";
                }
                if (value.equals("1")) {
                    return (stampDriverIdFlag ? "date/time" : "on");
                }
                if (stampDriverIdFlag && value.equals("2")) {
                    return "date/time/driverid";
                }
            } else if (key.equals("ev") || key.equals("back_ev")) {
                // There are thirteen exposure steps from index 0 (+2.0) to 12 (-2.0), with index 6
                // at 0.0; the table is shared by ev and back_ev.
                if (value.equals("0")) {
                    return "+2.0";
                }
                if (value.equals("1")) {
                    return "+1.6";
                }
                if (value.equals("2")) {
                    return "+1.3";
                }
                if (value.equals("3")) {
                    return "+1.0";
                }
                if (value.equals("4")) {
                    return "+0.6";
                }
                if (value.equals("5")) {
                    return "+0.3";
                }
                if (value.equals("6")) {
                    return "0.0";
                }
                if (value.equals("7")) {
                    return "-0.3";
                }
                if (value.equals("8")) {
                    return "-0.6";
                }
                if (value.equals("9")) {
                    return "-1.0";
                }
                if (value.equals("10")) {
                    return "-1.3";
                }
                if (value.equals("11")) {
                    return "-1.6";
                }
                if (value.equals("12")) {
                    return "-2.0";
                }
            } else if (key.equals("live_resolution")) {
                // Indices 0 to 4 only; loadSettings's fallback list
                // "720P;WVGA;VGA4:3;VGA16:9;QVGA;" comes from here.
                if (value.equals("0")) {
                    return "720P";
                }
                if (value.equals("1")) {
                    return "WVGA";
                }
                if (value.equals("2")) {
                    return "VGA4:3";
                }
                if (value.equals("3")) {
                    return "VGA16:9";
                }
                if (value.equals("4")) {
                    return "QVGA";
                }
            } else if ((key.equals("sensor_sensitivity") && !sensorAltFlag)
                    || key.equals("volume")) {
                // Four levels shared by volume and the non-alternate sensor_sensitivity. Both
                // "med" and "medium" become "medium", so the text sent back through
                // valueToOptionMap is always the long form.
                if (value.equals("0") || value.equalsIgnoreCase("off")) {
                    return "off";
                }
                if (value.equals("1") || value.equalsIgnoreCase("low")) {
                    return "low";
                }
                if (value.equals("2") || value.equalsIgnoreCase("med") || value.equalsIgnoreCase("medium")) {
                    return "medium";
                }
                if (value.equals("3") || value.equalsIgnoreCase("high")) {
                    return "high";
                }
            } else if (key.equals("mode")) {
                // This numbering (0 photo, 1 video, 2 playback) is used when setting the mode.
                // Reading the mode through cmd 3037 in queryParam uses a different mapping: "4" is
                // photo, "3" is playback and anything else is video.
                if (value.equals("0") || value.equalsIgnoreCase("photo")) {
                    return "photo";
                }
                if (value.equals("1") || value.equalsIgnoreCase("video")) {
                    return "video";
                }
                if (value.equals("2") || value.equalsIgnoreCase("playback")) {
                    return "playback";
                }
            } else if (key.equals("auto_poweroff")) {
                // Indices 1 to 3 give fixed durations. Other labels go through the same normaliser
                // as video_cyclic, so "15MIN" becomes "15 min".
                if (value.equals("0") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("off")) {
                    return "off";
                } else if (value.equals("1")) {
                    return "3 min";
                } else if (value.equals("2")) {
                    return "5 min";
                } else if (value.equals("3")) {
                    return "10 min";
                } else {
                    return value.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
                }
            } else if (key.equals("language")) {
                // With altLanguageFlag, index 1 is "RU" rather than "FR", and loadSettings then
                // offers only "EN;RU;". Some camera labels are renamed: "PO" becomes "PT", "JP"
                // becomes "JA", "SWE" becomes "SV", "KR" becomes "KO" and "CZ" becomes "CS".
                if (value.equals("0")) {
                    return "EN";
                }
                if (value.equals("1")) {
                    return (!altLanguageFlag ? "FR" : "RU");
                }
                if (value.equals("2")) {
                    return "ES";
                }
                if (value.equals("3") || value.equalsIgnoreCase("PO")) {
                    return "PT";
                }
                if (value.equals("4")) {
                    return "DE";
                }
                if (value.equals("5")) {
                    return "IT";
                }
                if (value.equals("6")) {
                    return "SC";
                }
                if (value.equals("7")) {
                    return "TC";
                }
                if (value.equals("8")) {
                    return "RU";
                }
                if (value.equals("9") || value.equalsIgnoreCase("JP")) {
                    return "JA";
                }
                if (value.equalsIgnoreCase("SWE")) {
                    return "SV";
                }
                if (value.equalsIgnoreCase("KR")) {
                    return "KO";
                }
                if (value.equalsIgnoreCase("CZ")) {
                    return "CS";
                }
            } else if (key.equals("tv_mode")) {
                // The value "999" becomes an empty display string rather than passing through.
                if (value.equals("0") || value.equalsIgnoreCase("NTSC")) {
                    return "NTSC";
                }
                if (value.equals("1") || value.equalsIgnoreCase("PAL")) {
                    return "PAL";
                }
                if (value.equals("999")) {
                    return "";
                }
            } else if (key.equals("battery_level")) {
                // Levels are turned into percentage strings, from "100" for full down to "5", with
                // "-1" for charging. loadSettings therefore lists "100;75;50;25;5;-1;" for the
                // read-only battery setting.
                if (value.equals("0") || value.equalsIgnoreCase("full")) {
                    return "100";
                }
                if (value.equals("1") || value.equalsIgnoreCase("medium")) {
                    return "75";
                }
                if (value.equals("2") || value.equalsIgnoreCase("low")) {
                    return "50";
                }
                if (value.equals("3") || value.equalsIgnoreCase("empty")) {
                    return "25";
                }
                if (value.equals("4") || value.equalsIgnoreCase("exhausted")) {
                    return "5";
                }
                if (value.equals("5") || value.equalsIgnoreCase("charge")) {
                    return "-1";
                }
            } else if (key.equals("card_status")) {
                // Each state is matched by either its small index or a four-digit code, e.g. "3"
                // and "3025" both give "unknown_format". Only the indices 0 to 7 feed the fallback
                // option list.
                if (value.equals("0") || value.equalsIgnoreCase("removed")) {
                    return "removed";
                }
                if (value.equals("1") || value.equalsIgnoreCase("inserted")) {
                    return "inserted";
                }
                if (value.equals("2") || value.equalsIgnoreCase("locked")) {
                    return "locked";
                }
                if (value.equals("3") || value.equals("3025")) {
                    return "unknown_format";
                }
                if (value.equals("4") || value.equals("3026")) {
                    return "unformatted";
                }
                if (value.equals("5") || value.equals("3027")) {
                    return "not_init";
                }
                if (value.equals("6") || value.equals("3028")) {
                    return "init_ok";
                }
                if (value.equals("7") || value.equals("3029")) {
                    return "full";
                }
            } else if (key.equals("video_stream_type")) {
                // loadSettings later reads this value back. The literal "mjpg" makes httpStream
                // true when pip_style is absent.
                if (value.equals("0") || value.equalsIgnoreCase("mjpg")) {
                    return "mjpg";
                }
                if (value.equals("1") || value.equalsIgnoreCase("rtsp")) {
                    return "rtsp";
                }
            } else if (key.equals("pip_style")) {
                // The numeric order depends on is9666Chip. Without the flag, 1, 2 and 3 give
                // 1T1B2S, 1T1S2B and 2T2F. With it, they give 2T2F, 1T1B2S and 1T1S2B. The word
                // aliases FRONT, BEHIND, BOTH and BOTH2 map to the same labels whatever the chip.
                if (value.equals("0")
                        || value.equalsIgnoreCase("1T1F")
                        || value.equalsIgnoreCase("FRONT")) {
                    return "1T1F";
                }
                if (value.equals("1")) {
                    if (is9666Chip) {
                        return "2T2F";
                    }
                    return "1T1B2S";
                }
                if (value.equals("2")) {
                    if (is9666Chip) {
                        return "1T1B2S";
                    }
                    return "1T1S2B";
                } else if (value.equals("3")) {
                    if (is9666Chip) {
                        return "1T1S2B";
                    }
                    return "2T2F";
                }
                if (value.equalsIgnoreCase("2T2F")
                        || value.equalsIgnoreCase("BEHIND")) {
                    return "2T2F";
                }
                if (value.equalsIgnoreCase("1T1B2S")
                        || value.equalsIgnoreCase("BOTH")) {
                    return "1T1B2S";
                }
                if (value.equalsIgnoreCase("1T1S2B")
                        || value.equalsIgnoreCase("BOTH2")) {
                    return "1T1S2B";
                }
            } else if (key.equals("wifi_mode")) {
                // Index or word, both normalised to lower-case "ap" or "station".
                if (value.equals("0") || value.equalsIgnoreCase("ap")) {
                    return "ap";
                }
                if (value.equals("1") || value.equalsIgnoreCase("station")) {
                    return "station";
                }
            } else if (key.equals("sharpness")) {
                // Sharpness, color and photo_quality share the same pattern: index 0 to 2 or the
                // lower-case word gives the word, and anything else passes through.
                if (value.equals("0") || value.equalsIgnoreCase("sharp")) {
                    return "sharp";
                }
                if (value.equals("1") || value.equalsIgnoreCase("normal")) {
                    return "normal";
                }
                if (value.equals("2") || value.equalsIgnoreCase("soft")) {
                    return "soft";
                }
            } else if (key.equals("color")) {
                if (value.equals("0") || value.equalsIgnoreCase("standard")) {
                    return "standard";
                }
                if (value.equals("1") || value.equalsIgnoreCase("monochrome")) {
                    return "monochrome";
                }
                if (value.equals("2") || value.equalsIgnoreCase("sepia")) {
                    return "sepia";
                }
            } else if (key.equals("photo_quality")) {
                if (value.equals("0") || value.equalsIgnoreCase("fine")) {
                    return "fine";
                }
                if (value.equals("1") || value.equalsIgnoreCase("normal")) {
                    return "normal";
                }
                if (value.equals("2") || value.equalsIgnoreCase("economy")) {
                    return "economy";
                }
            } else if (key.equals("continue_shot")) {
                // "1" becomes "3" only while no camera option list is loaded. Once the list is
                // loaded, "1" passes through unchanged on the assumption that the camera table on
                // 87 already handled it.
                if (value.equals("0") || value.equalsIgnoreCase("off")) {
                    return "off";
                }
                if (value.equals("1") && !optionListLoaded) {
                    return "3";
                }
            } else if (key.equals("photo_selftimer")) {
                // Indices 1 to 3 are fixed delays; other labels are normalised, so "20SEC" becomes
                // "20 sec".
                if (value.equals("0") || value.equalsIgnoreCase("off")) {
                    return "off";
                } else if (value.equals("1")) {
                    return "2 sec";
                } else if (value.equals("2")) {
                    return "5 sec";
                } else if (value.equals("3")) {
                    return "10 sec";
                } else {
                    return value.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
                }
            } else if (key.equals("iso")) {
                // Only "auto" has a word alias; the indices give ISO numbers as strings, and other
                // values pass through.
                if (value.equals("0") || value.equalsIgnoreCase("auto")) {
                    return "auto";
                }
                if (value.equals("1")) {
                    return "100";
                }
                if (value.equals("2")) {
                    return "200";
                }
                if (value.equals("3")) {
                    return "400";
                }
            } else if (key.equals("wb")) {
                // Indices 0 to 4 or the matching words; loadSettings lists all five in this order.
                if (value.equals("0") || value.equalsIgnoreCase("auto")) {
                    return "auto";
                }
                if (value.equals("1") || value.equalsIgnoreCase("daylight")) {
                    return "daylight";
                }
                if (value.equals("2") || value.equalsIgnoreCase("cloudy")) {
                    return "cloudy";
                }
                if (value.equals("3") || value.equalsIgnoreCase("tungsten")) {
                    return "tungsten";
                }
                if (value.equals("4") || value.equalsIgnoreCase("fluorescent")) {
                    return "fluorescent";
                }
            } else if (key.equals("auto_screen_poweroff")) {
                // Index 3 is "2 min" with altScreenPoweroffFlag and "3 min" without it. With the
                // flag, loadSettings lists only indices 0 to 3, giving "off;30 sec;1 min;2 min;".
                if (value.equals("0") || value.equalsIgnoreCase("off")) {
                    return "off";
                } else if (value.equals("1")) {
                    return "30 sec";
                } else if (value.equals("2")) {
                    return "1 min";
                } else if (value.equals("3")) {
                    return (altScreenPoweroffFlag ? "2 min" : "3 min");
                } else if (value.equals("4")) {
                    return "5 min";
                } else if (value.equals("5")) {
                    return "10 min";
                } else {
                    return value.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
                }
            } else if (key.equals("video_timelapse")) {
                // Indices 0 to 6 run from off through 1 sec up to 1 min; other labels are
                // normalised.
                if (value.equals("0") || value.equalsIgnoreCase("off")) {
                    return "off";
                } else if (value.equals("1")) {
                    return "1 sec";
                } else if (value.equals("2")) {
                    return "2 sec";
                } else if (value.equals("3")) {
                    return "5 sec";
                } else if (value.equals("4")) {
                    return "10 sec";
                } else if (value.equals("5")) {
                    return "30 sec";
                } else if (value.equals("6")) {
                    return "1 min";
                } else {
                    return value.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
                }
            } else if (key.equals("video_slowmotion")) {
                // Only off and two fixed high-frame-rate modes are known; other values fall
                // through.
                if (value.equals("0") || value.equalsIgnoreCase("off")) {
                    return "off";
                }
                if (value.equals("1")) {
                    return "1280x720 120P";
                }
                if (value.equals("2")) {
                    return "640x480 240P";
                }
            } else if (key.equals("gps_timezone")) {
                // There are two offset tables. With gpsTimezoneAltFlag, 0 to 26 run from GMT-12:00
                // to GMT+12:00 and include -03:30 and -02:30. Without it, 0 to 22 run from
                // GMT-11:00 to GMT+12:00. Indices 23 to 26 are answered the same way in either
                // case.
                if (value.equals("0")) {
                    return (gpsTimezoneAltFlag ? "GMT-12:00" : "GMT-11:00");
                }
                if (value.equals("1")) {
                    return (gpsTimezoneAltFlag ? "GMT-11:00" : "GMT-10:00");
                }
                if (value.equals("2")) {
                    return (gpsTimezoneAltFlag ? "GMT-10:00" : "GMT-09:00");
                }
                if (value.equals("3")) {
                    return (gpsTimezoneAltFlag ? "GMT-09:00" : "GMT-08:00");
                }
                if (value.equals("4")) {
                    return (gpsTimezoneAltFlag ? "GMT-08:00" : "GMT-07:00");
                }
                if (value.equals("5")) {
                    return (gpsTimezoneAltFlag ? "GMT-07:00" : "GMT-06:00");
                }
                if (value.equals("6")) {
                    return (gpsTimezoneAltFlag ? "GMT-06:00" : "GMT-05:00");
                }
                if (value.equals("7")) {
                    return (gpsTimezoneAltFlag ? "GMT-05:00" : "GMT-04:00");
                }
                if (value.equals("8")) {
                    return (gpsTimezoneAltFlag ? "GMT-04:00" : "GMT-03:00");
                }
                if (value.equals("9")) {
                    return (gpsTimezoneAltFlag ? "GMT-03:30" : "GMT-01:00");
                }
                if (value.equals("10")) {
                    return (gpsTimezoneAltFlag ? "GMT-03:00" : "GMT+00:00");
                }
                if (value.equals("11")) {
                    return (gpsTimezoneAltFlag ? "GMT-02:30" : "GMT+01:00");
                }
                if (value.equals("12")) {
                    return (gpsTimezoneAltFlag ? "GMT-02:00" : "GMT+02:00");
                }
                if (value.equals("13")) {
                    return (gpsTimezoneAltFlag ? "GMT-01:00" : "GMT+03:00");
                }
                if (value.equals("14")) {
                    return (gpsTimezoneAltFlag ? "GMT+00:00" : "GMT+04:00");
                }
                if (value.equals("15")) {
                    return (gpsTimezoneAltFlag ? "GMT+01:00" : "GMT+05:00");
                }
                if (value.equals("16")) {
                    return (gpsTimezoneAltFlag ? "GMT+02:00" : "GMT+06:00");
                }
                if (value.equals("17")) {
                    return (gpsTimezoneAltFlag ? "GMT+03:00" : "GMT+07:00");
                }
                if (value.equals("18")) {
                    return (gpsTimezoneAltFlag ? "GMT+04:00" : "GMT+08:00");
                }
                if (value.equals("19")) {
                    return (gpsTimezoneAltFlag ? "GMT+05:00" : "GMT+09:00");
                }
                if (value.equals("20")) {
                    return (gpsTimezoneAltFlag ? "GMT+06:00" : "GMT+10:00");
                }
                if (value.equals("21")) {
                    return (gpsTimezoneAltFlag ? "GMT+07:00" : "GMT+11:00");
                }
                if (value.equals("22")) {
                    return (gpsTimezoneAltFlag ? "GMT+08:00" : "GMT+12:00");
                }
                if (value.equals("23")) {
                    return "GMT+09:00";
                }
                if (value.equals("24")) {
                    return "GMT+10:00";
                }
                if (value.equals("25")) {
                    return "GMT+11:00";
                }
                if (value.equals("26")) {
                    return "GMT+12:00";
                }
                // Both zero spellings are caught before the general forms, so "minus_0000" yields
                // "GMT+00:00" rather than "GMT-00:00".
                if (value.equalsIgnoreCase("minus_0000") || value.equalsIgnoreCase("plus_0000")) {
                    return "GMT+00:00";
                }
                // The length check ties the substrings to fixed positions. "minus_0530" has ten
                // characters, so substring(6,8) is "05" and substring(8,10) is "30", giving
                // "GMT-05:30".
                if (value.toLowerCase().startsWith("minus_") && value.length() == 10) {
                    return "GMT-" + value.substring(6, 8) + ":" + value.substring(8, 10);
                }
                // "plus_0800" has nine characters; substring(5,7) is "08" and substring(7,9) is
                // "00", giving "GMT+08:00".
                if (value.toLowerCase().startsWith("plus_") && value.length() == 9) {
                    return "GMT+" + value.substring(5, 7) + ":" + value.substring(7, 9);
                }
            } else if (key.equals("light_frequency")) {
                // Non-index labels are lowercased, stripped of spaces and given a capital unit, so
                // "50 HZ" becomes "50Hz".
                if (value.equals("0")) {
                    return "50Hz";
                } else if (value.equals("1")) {
                    return "60Hz";
                } else {
                    return value.toLowerCase().replace(" ", "").replace("hz", "Hz");
                }
            } else if (key.equals("gsensor_x") || key.equals("gsensor_y") || key.equals("gsensor_z")) {
                // The displayed value is 4.0 minus one tenth of the index, formatted with
                // Locale.ENGLISH so the decimal mark is always a point. "0" gives "4.0G", "15"
                // gives "2.5G" and "35" gives "0.5G". Non-numeric input is returned unchanged.
                try {
                    return String.format(Locale.ENGLISH, "%.1fG", 4.0f - ((float) Integer.parseInt(value)) / 10.0f);
                } catch (NumberFormatException e) {
                    return value;
                }
            } else if (key.equals("file_cover")) {
                // Index, internal name or one of the camera's phrases ("no cover", "normal cover",
                // "all cover") map to the same three labels.
                if (value.equals("0") || value.equalsIgnoreCase("off") || value.equalsIgnoreCase("no cover")) {
                    return "off";
                }
                if (value.equals("1") || value.equalsIgnoreCase("cover_recording") || value.equalsIgnoreCase("normal cover")) {
                    return "cover_recording";
                }
                if (value.equals("2") || value.equalsIgnoreCase("cover_all") || value.equalsIgnoreCase("all cover")) {
                    return "cover_all";
                }
            } else if (key.equals("button_sound")) {
                // Without altButtonSoundFlag, indices 1 to 5 are volume steps of 20. With the
                // flag, "1" skips 713 and matches on 728 as "on", while the "20%" style labels
                // still give the numbers.
                if (value.equals("0") || value.equalsIgnoreCase("off")) {
                    return "off";
                }
                // The flag check stops "1" from becoming "20" on cameras that use the two-state
                // numbering.
                if ((!altButtonSoundFlag && value.equals("1")) || value.equalsIgnoreCase("20%")) {
                    return "20";
                }
                if (value.equals("2") || value.equalsIgnoreCase("40%")) {
                    return "40";
                }
                if (value.equals("3") || value.equalsIgnoreCase("60%")) {
                    return "60";
                }
                if (value.equals("4") || value.equalsIgnoreCase("80%")) {
                    return "80";
                }
                if (value.equals("5") || value.equalsIgnoreCase("100%")) {
                    return "100";
                }
                if ((altButtonSoundFlag && value.equals("1")) || value.equalsIgnoreCase("on")) {
                    return "on";
                }
            } else if (key.equals("video_output_format")) {
                // Index or extension name gives the container label; loadSettings's fallback is
                // "mov;mp4;ts;".
                if (value.equals("0") || value.equalsIgnoreCase("mov")) {
                    return "mov";
                }
                if (value.equals("1") || value.equalsIgnoreCase("mp4")) {
                    return "mp4";
                }
                if (value.equals("2") || value.equalsIgnoreCase("ts")) {
                    return "ts";
                }
            }
        }
        // Reached by every key or value no branch above recognised, including video_resolution
        // indices above 3.
        return value;
    }

    /**
     * Set when the setting list advertises code 4005, the command getVideoInfo sends. The download
     * controllers then copy resolution, framerate and duration into the task extras.
     */
    private boolean fileInfoEnabled;
    /**
     * True when live view is served over HTTP rather than RTSP. loadSettings sets it from
     * pip_style or video_stream_type, and loadLiveViewLinks overrides it from the link's scheme.
     * isLiveKey and the fallback links depend on it.
     */
    private boolean httpStream;
    /**
     * Set in loadSettings when the device info "chip" text contains "9666". It selects the
     * pip_style ordering, and queryParamPair uses HTTP instead of RTSP playback when it is set.
     */
    private boolean is9666Chip;
    /**
     * Set in loadSettings from the command code the camera advertised for video_cyclic (20002).
     * Like the other alternate flags below, it is assigned only when the camera supplied no option
     * list for that key, and it makes toDisplayValue use the alternate table.
     */
    private boolean cyclicAltFlag = false;
    private boolean stampDriverIdFlag = false;
    private boolean altLanguageFlag = false;
    private boolean altScreenPoweroffFlag = false;
    private boolean altButtonSoundFlag = false;
    private boolean gpsKmhFlag = false;
    private boolean gpsTimezoneAltFlag = false;
    /**
     * Set when the setting list advertises code 3035. When true, loadSettings queries it during
     * connect and fetchResult sends the cmd=3036 poll before closing.
     */
    private boolean statusQueryEnabled;
    /**
     * Set when the setting list advertises code 3037. queryParam("mode") then asks the camera;
     * without the code it returns the cached currentMode.
     */
    private boolean modeSupported = false;
    /**
     * Set when the setting list advertises the wifi command. It decides whether wifi keys are
     * readable (settable) or only writable, and whether queryParam reads them.
     */
    private boolean wifiSupported;
    /**
     * Gate for dispatchEvent. connect sets it only after the storage check passes, so events
     * raised during loadSettings reach the listener but earlier ones are dropped.
     */
    private boolean connected;
    /**
     * Final value assigned in loadSettings: the camera advertised 3031 and loadOptionLists
     * succeeded. While true, toDisplayValue prefers camera texts and most fallback tables are
     * skipped.
     */
    private boolean optionListLoaded;
    /**
     * Set in loadSettings when a resolution list was fetched. It lets toDisplayValue use camera
     * texts for video_resolution even without the full option list.
     */
    private boolean resolutionListLoaded;
    private boolean sensorAltFlag = false;
    /**
     * "photo", "video", "playback" or null when not yet known. Notifications, mode queries and
     * successful mode sets update it. While it is null, setValueInternal skips its mode and
     * recording checks.
     */
    private String currentMode;
    /**
     * Live view URL for photo mode; fetchParams returns it, URL-encoded, while currentMode is
     * "photo".
     */
    private String photoLiveViewLink;
    private String movieLiveViewLink;
    /**
     * Holds socket text received since the last complete </Function> element, so notifications
     * split across reads are reassembled.
     */
    private String notifyBuffer;

    /**
     * Runs at the start of loadSettings and at the end of fetchResult. It empties every
     * per-connection table so a later connect rebuilds them from the camera's replies rather than
     * mixing old and new entries.
     */
    private void resetState() {
        valueMap.clear();   // 清空
        valueToOptionMap.clear();
        optionsMap.clear();
        permissionMap.clear();
        optionIndexMap.clear();
        limitLengthMap.clear();
        limitCharMap.clear();
        allowEmptyPasswordMap.clear();
        currentMode = null;
        optionListLoaded = false;
        httpStream = false;
        fileInfoEnabled = false;
        is9666Chip = false;
        statusQueryEnabled = false;
        movieLiveViewLink = null;
        photoLiveViewLink = null;
    }

    /**
     * Events are dropped unless the client is connected and has a listener. A null payload is
     * replaced by an empty map so handlers never see null.
     */
    private void dispatchEvent(int eventCode, HashMap<String, Object> hashMap) {
        if (connected) {
            FileTransferHandler controller = listener;
            if (controller != null) {
                // Codes 34 and 59 block the caller until reset() pauses modeTimer or 10 s pass.
                // setValueInternal, fetchStatus, fetchInfo, fetchConfig and disableCapture raise
                // 59 before they send their command, so each of them waits for the listener.
                if (eventCode == 34 || eventCode == 59) {
                    // 等待上层处理完成后再继续
                    WaitLatch latch = modeTimer = new WaitLatch();
                    // modeTimer is assigned before the listener runs, so a reset() made from
                    // inside onStatusChanged already finds the latch.
                    listener.onStatusChanged(eventCode, hashMap == null ? new HashMap<String, Object>() : hashMap);
                    latch.awaitTimeout(10000L);
                    // The field is cleared after the wait so a later reset() does nothing, while
                    // the local reference was used for the wait itself.
                    modeTimer = null;
                    return;
                }
                controller.onStatusChanged(eventCode, hashMap == null ? new HashMap<String, Object>() : hashMap);
            }
        }
    }

    /**
     * Turns one parsed notification into one event. The first node tagged function.status (any
     * case) that holds an integer picks the event code. Unlisted integers give event 0, and a
     * notification without a usable status node also ends at 927 with event 0. The raw
     * notification text always travels as "param".
     */
    private void handleFunctionStatus(ArrayList<XmlNode> arrayList, final String param) {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("param", param);
        if (arrayList != null) {
            for (XmlNode xmlNode : arrayList) {
                if (xmlNode.tag.toLowerCase().equals("function.status")) {
                    try {
                        // A non-numeric status is caught at 921 and the loop moves on to the next
                        // status node, if any.
                        int parseInt = Integer.parseInt(xmlNode.value);
                        int eventCode;
                        switch (parseInt) {
                            case -255:
                            case -4:
                            case 150:
                            case 701:
                                eventCode = 43;
                                break;
                            case -254:
                            case 151:
                            case 702:
                                eventCode = 42;
                                break;
                            case -7:
                                eventCode = 4;
                                break;
                            // Status 1 confirms the state on a new thread, so the socket callback
                            // that delivered it does not wait on HTTP. If the camera reports idle,
                            // fetchStatus (cmd 2001 par=1) is sent before event 19 is raised.
                            case 1:
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap queryParam = NovatekCameraClient.this.queryParam("status", 10000);
                                        if (queryParam.get("errorCode").equals(0) && queryParam.get("param").equals("idle")) {
                                            NovatekCameraClient.this.fetchStatus(10000);
                                        }
                                        NovatekCameraClient.this.dispatchEvent(19, result);
                                    }
                                }).start();
                                return;
                            // Status 2 mirrors status 1: when the camera reads as recording,
                            // fetchInfo sends cmd 2001 par=0, then event 20 follows.
                            case 2:
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap queryParam = NovatekCameraClient.this.queryParam("status", 10000);
                                        if (queryParam.get("errorCode").equals(0) && queryParam.get("param").equals("record")) {
                                            NovatekCameraClient.this.fetchInfo(10000);
                                        }
                                        NovatekCameraClient.this.dispatchEvent(20, result);
                                    }
                                }).start();
                                return;
                            case 3:
                                eventCode = 2;
                                break;
                            case 4:
                                eventCode = 38;
                                break;
                            case 5:
                                eventCode = 39;
                                break;
                            case 6:
                                eventCode = 40;
                                break;
                            case 7:
                                eventCode = 41;
                                break;
                            // Status 8 reloads both live view links before raising event 52, so a
                            // listener reacting to 52 reads the new URLs through fetchParams.
                            case 8:
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NovatekCameraClient.this.loadLiveViewLinks(10000);
                                        NovatekCameraClient.this.dispatchEvent(52, result);
                                    }
                                }).start();
                                return;
                            case 20:
                                eventCode = 48;
                                break;
                            case 21:
                                eventCode = 49;
                                break;
                            case 22:
                            case 154:
                            case 502:
                                eventCode = 46;
                                // Mode-change statuses also update currentMode: 22, 154 and 502
                                // give video, 23 and 501 give photo, and 24 gives playback. This
                                // is what the mode and recording checks in setValueInternal rely
                                // on.
                                currentMode = "video";
                                break;
                            case 23:
                            case 501:
                                eventCode = 45;
                                currentMode = "photo";
                                break;
                            case 24:
                                eventCode = 47;
                                currentMode = "playback";
                                break;
                            case 100:
                                eventCode = 44;
                                break;
                            case 101:
                                eventCode = 35;
                                break;
                            case 152:
                                eventCode = 52;
                                break;
                            case 153:
                                eventCode = 61;
                                break;
                            case 509:
                                eventCode = 21;
                                break;
                            case 8001:
                                eventCode = 37;
                                break;
                            default:
                                eventCode = 0;
                                break;
                        }
                        // Returns after the first usable status node, so later status nodes in the
                        // same notification are ignored.
                        dispatchEvent(eventCode, result);
                        return;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        dispatchEvent(0, result);
    }

    /**
     * Installs a socket data listener that cuts the incoming text into complete <Function>
     * elements and hands each to handleNotification in order.
     */
    private void startNotificationListener() {
        // Cleared on each start so text left over from an earlier connection is not prepended to
        // the first new notification.
        notifyBuffer = "";
        tcpClient.setDataListener(new SocketClient.DataListener() {
            @Override
            public void onData(byte[] data, int offset, int length) {
                // Each chunk is decoded with new String(byte[],int,int), which uses the platform
                // default charset.
                notifyBuffer += new String(data, offset, length);
                while (true) {
                    // Loops while a closing tag is present. With
                    // "<Function>A</Function>\n<Function>B" buffered, the first element plus its
                    // trailing newline is handled and "<Function>B" waits for more data.
                    int indexOf = notifyBuffer.indexOf("</Function>");
                    if (indexOf != -1) {
                        // 11 is the length of "</Function>", so the search for the next '<' starts
                        // right after the closing tag.
                        int start = indexOf + 11;
                        int nextIndex = notifyBuffer.indexOf("<", start);
                        if (nextIndex != -1) {
                            handleNotification(notifyBuffer.substring(0, nextIndex));
                            notifyBuffer = notifyBuffer.substring(nextIndex);
                        } else {
                            // With no further '<' after the last closing tag, the whole buffer is
                            // one complete notification and is consumed.
                            handleNotification(notifyBuffer);
                            notifyBuffer = "";
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }
        });
    }

    /**
     * 判断设置该项前是否需要确认相机未在录像
     * @param key 配置项目
     * @param value 要设置的值
     * @return 是否需要检查录像状态
     */
    private boolean hasOptions(String key, String value) {
        // In video mode, setValueInternal queries the status first for these keys and refuses with
        // -30 while recording. For "mode" the check applies only to a non-null target other than
        // "video". The && binds tighter than ||, so the null test belongs to the mode term alone.
        return key.equals("video_resolution")
                || key.equals("video_cyclic")
                || key.equals("video_hdr")
                || key.equals("ev")
                || key.equals("video_motion_det")
                || key.equals("video_stamp")
                || key.equals("live_resolution")
                || key.equals("sensor_sensitivity")
                || key.equals("auto_record")
                || key.equals("video_bitrate")
                || key.equals("live_bitrate")
                || key.equals("sensor_rotate")
                || key.equals("back_sensor_rotate")
                || key.equals("parking_monitor")
                || key.equals("gps_timezone")
                || key.equals("speed_warning")
                || key.equals("volume")
                || key.equals("back_ev")
                || key.equals("stamp_iso")
                || key.equals("light_frequency")
                || key.equals("stamp_gps")
                || key.equals("parking_monitor_emr")
                || key.equals("gsensor_x")
                || key.equals("gsensor_y")
                || key.equals("gsensor_z")
                || key.equals("file_cover")
                || key.equals("button_sound")
                || key.equals("back_mirror")
                || key.equals("video_output_format")
                || key.equals("gps")
                || key.equals("mode") && value != null && !value.equals("video");
    }

    /**
     * 根据配置项和显示值查找相机使用的原始值
     * @param key 配置项目
     * @param value 显示值
     * @return 相机使用的原始值，找不到时返回显示值
     */
    private String toOptionIndex(String key, String value) {
        // Translates a display text back to the camera's index. For example, "ev" with "+1.0"
        // gives "3" from the fallback table. Text with no entry is sent as given, so callers may
        // also pass raw indices.
        String str = valueToOptionMap.get(key + "," + value);
        return str != null ? str : value;
    }

    /**
     * 是否为仅视频模式下可设置的配置项
     * @param key 配置项目
     * @return 判断结果
     */
    private boolean isVideoKey(String key) {
        // setValueInternal refuses these keys with -29 while currentMode is known and not "video".
        // When the mode is still unknown they are allowed.
        return key.equals("video_resolution")
                || key.equals("video_cyclic")
                || key.equals("video_hdr")
                || key.equals("video_motion_det")
                || key.equals("video_audio")
                || key.equals("video_stamp")
                || key.equals("live_resolution")
                || key.equals("sensor_sensitivity")
                || key.equals("auto_record")
                || key.equals("video_bitrate")
                || key.equals("live_bitrate")
                || key.equals("video_output_format");
    }

    /**
     * Removing the data listener stops notification parsing before the socket is closed in
     * fetchResult.
     */
    private void stopNotificationListener() {
        tcpClient.setDataListener(null);
    }

    /**
     * Only in video mode with RTSP live view do these three keys need the stream stopped around
     * the change. setValueInternal wraps them in disableCapture and enableCapture for external
     * calls.
     */
    private boolean isLiveKey(String key) {
        String mode = currentMode;
        return mode != null
                && mode.equals("video")
                && !httpStream
                && (key.equals("video_stamp")
                || key.equals("live_resolution")
                || key.equals("live_bitrate"));
    }

    /**
     * Command code for a setting, as advertised in the setting list. Names never advertised are
     * sent as the cmd value unchanged.
     */
    private String toCommandName(String key) {
        String command = valueMap.get(key);
        return command != null ? command : key;
    }

    /**
     * Maps a camera status to an internal code. A missing status (null) gives -6 and non-numeric
     * text gives -1. Zero stays 0. The listed negatives are remapped, e.g. -13 to -30 (the same
     * value setValueInternal uses while recording), -19 to -12, and -20 or -18 to -14 all to -16.
     * Every other number, including positive ones, gives -1.
     */
    private int toErrorCode(String code) {
        if (code == null) {
            return -6;
        }
        int parseInt;
        try {
            parseInt = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
        switch (parseInt) {
            case -256:
                return -2;
            case -21:
                return -5;
            case -20:
                return -16;
            case -19:
                return -12;
            case -18:
                return -16;
            case -17:
                return -16;
            case -16:
                return -16;
            case -15:
                return -16;
            case -14:
                return -16;
            case -13:
                return -30;
            case -12:
                return -20;
            case -11:
                return -9;
            case -10:
                return -24;
            case -9:
                return -14;
            case -8:
                return -14;
            case -7:
                return -9;
            case -6:
                return -23;
            case -5:
                return -11;
            case -4:
                return -10;
            case -3:
                return -11;
            case -2:
                return -11;
            case -1:
                return -11;
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Logs the raw text and passes the parsed nodes together with the text itself, which ends up
     * as the event's "param".
     */
    private void handleNotification(String notification) {
        Logger.verbose("FNNovaControl", "notification: " + notification);
        handleFunctionStatus(XmlParser.parse(notification), notification);
    }

    /**
     * Every command except queryStatusPoll and fetchNetwork goes through here. A timeout of -1
     * means 10 s throughout. A torn-down client answers -26 without a request. During a reconnect
     * the call waits for the reconnect thread first, and the check is repeated after the request
     * because the socket may drop while it is in flight.
     */
    private CommandResponse sendRequest(String url, int timeout) {
        if (disconnected) {
            return new CommandResponse(-26, new Object[0]);
        }
        WaitLatch latch = pendingTimer;
        if (latch != null) {
            // If the reconnect has not ended in success (the latch is not paused) by the time the
            // wait returns, the call gives up with -3 rather than sending to a camera that may be
            // gone.
            latch.awaitTimeout((long) (timeout == -1 ? 10000 : timeout));
            if (!latch.isPaused()) {
                return new CommandResponse(-3, new Object[0]);
            }
        }
        HttpResponse2 response = httpClient.submit(new HttpResponse2(url), timeout == -1 ? 10000 : timeout);
        // The field is read again because onClosed may have installed a new latch while the
        // request was running.
        WaitLatch latch2 = pendingTimer;
        if (latch2 != null) {
            latch2.awaitTimeout((long) (timeout == -1 ? 10000 : timeout));
            if (!latch2.isPaused()) {
                return new CommandResponse(-3, new Object[0]);
            }
            // 重连期间请求失败则重试
            if (response.errorCode != 0) {
                // The retry goes through the same gates again. A request cancelled by the
                // reconnect thread's cancelAll is therefore resent once the socket is back, and
                // returns -3 if the reconnect failed.
                return sendRequest(url, timeout);
            }
        }
        // disconnected is checked again because fetchResult may have run while the request was
        // out; a reply from that request is then discarded as -26.
        return disconnected ? new CommandResponse(-26, new Object[0]) : new CommandResponse(response);
    }

    /**
     * 加载设置
     * @param timeout 加载过程超时时间
     * @return 相机信息及设置列表
     */
    private HashMap<String, Object> loadSettings(int timeout) {
        // Builds the whole session description in this order: device info (3012), setting list
        // (3002), an optional status check (3035), optional option lists (3031), per-key tables,
        // the mode query and a switch away from playback, then every current value, the stream
        // type and live links. Any failed step returns that step's map in place of the result.
        resetState();
        Integer zero = 0;
        HashMap<String, Object> deviceStatus = errorResult(0, new Object[0]);
        // Fixed defaults; the device info merged below can override all of them except platform
        // and sdk_ver, which are removed from it first.
        deviceStatus.put("platform", "novatek");
        deviceStatus.put("chip", "Novatek");
        deviceStatus.put("api_ver", "1.0.0");
        deviceStatus.put("model", "Novatek");
        deviceStatus.put("brand", "Novatek");
        deviceStatus.put("root_path", "/CARDV/");
        deviceStatus.put("sdk_ver", "v1.14.4.0111111111111");

        // 获取相机信息列表
        HashMap<String, Object> hashMap = getDeviceInfoMap(timeout);
        // Results hold a boxed Integer, so they are compared with equals against zero, not with
        // ==.
        if (hashMap.get("errorCode").equals(zero)) {
            Object obj = hashMap.get("chip");
            if (obj != null) {
                // Must run before the loop below, where the pip_style fallback table depends on
                // this flag.
                is9666Chip = obj.toString().toLowerCase().contains("9666");
            }
            // errorCode is removed so putAll cannot overwrite deviceStatus's own success code.
            // platform and sdk_ver are removed so the fixed values above stay.
            hashMap.remove("errorCode");
            hashMap.remove("platform");
            hashMap.remove("sdk_ver");
            deviceStatus.putAll(hashMap);
            // The setting list maps each setting name to its advertised code, e.g.
            // photo_resolution to "1002". The containsValue checks below therefore ask whether a
            // command code was advertised.
            HashMap<String, Object> settingList = getSettingList(timeout);
            if (settingList.get("errorCode").equals(zero)) {
                settingList.remove("errorCode");
                HashMap<String, Object> optionMap = null;
                statusQueryEnabled = settingList.containsValue("3035");
                if (statusQueryEnabled) {
                    HashMap<String, Object> statusResult = queryDeviceStatus(timeout);
                    if (!statusResult.get("errorCode").equals(zero)) {
                        return statusResult;
                    }
                }
                // Code 8012 is one of the codes toSettingName maps to sensor_sensitivity; its
                // presence selects the on/off table for that key.
                sensorAltFlag = settingList.containsValue("8012");
                // Short-circuit: loadOptionLists is sent only when 3031 was advertised. If not,
                // optionMap stays null and becomes an empty map, so every key below uses its
                // fallback table.
                optionListLoaded = settingList.containsValue("3031")
                        && (optionMap = loadOptionLists(timeout)).get("errorCode").equals(zero);
                if (optionMap == null) {
                    optionMap = new HashMap<>();
                }
                optionMap.remove("errorCode");
                // The "status" pseudo-setting is read-only; its value comes from the cmd 2016
                // entry in getAllSettings.
                optionsMap.put("status", "idle;record;");  // 录制状态
                permissionMap.put("status", "readonly");
                // 设置Wifi信息
                wifiSupported = settingList.containsKey("wifi");
                // The wifi entries are added even when the camera does not advertise wifi, as
                // write-only, so a password change can still be offered.
                optionsMap.put("wifi", "ssid|password");
                permissionMap.put("wifi", wifiSupported ? "settable" : "setonly");
                // For each advertised key the code is recorded in valueMap. A key the camera gave
                // no option list for gets a fallback: indices 0..N pass through
                // toDisplayValue(key, i, false), and both the option string and the
                // display-to-index map are stored. For example, ev gives "+2.0;+1.6;...;-2.0;"
                // with "ev,+2.0" mapped to "0". Keys that have camera lists already hold their
                // options from loadOptionLists and only get a permission here.
                for (String key : settingList.keySet()) {
                    valueMap.put(key, (String) settingList.get(key));
                    String options = "";
                    if (key.equals("photo_resolution")) {
                        // Eight entries from index 0 to 7. The permission is set whether the
                        // options came from the camera or from this table.
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 7; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("photo_free")) {
                        // Free-space counters are read-only with no option list; queryParam reads
                        // them with their own command.
                        optionsMap.put(key, "");
                        permissionMap.put(key, "readonly");
                    } else if (key.equals("video_resolution")) {
                        HashMap<String, Object> resolutionList = null;
                        if (settingList.containsValue("3030")) {
                            resolutionList = loadResolutionList(timeout);
                            if (!resolutionList.get("errorCode").equals(zero)) {
                                return resolutionList;
                            }
                        }
                        if (resolutionList == null || resolutionList.get("param") == null) {
                            resolutionListLoaded = false;
                            for (int i = 0; i <= 3; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        } else {
                            resolutionListLoaded = true;
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("video_cyclic")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            // toSettingName maps both 2003 and 20002 to video_cyclic, and the code
                            // kept in the list tells them apart. With 20002 the list is "off;1
                            // min;3 min;5 min;10 min;", otherwise "off;3 min;5 min;10 min;".
                            cyclicAltFlag = settingList.get(key).equals("20002");
                            if (cyclicAltFlag) {
                                for (int i = 0; i <= 4; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            } else {
                                for (int i = 0; i <= 3; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("video_hdr")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("ev")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 12; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("video_motion_det")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("video_audio")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("video_stamp")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            // Reporting the key under code 20003 adds the driver-id option, giving
                            // "off;date/time;date/time/driverid;" instead of "off;on;".
                            stampDriverIdFlag = settingList.get(key).equals("20003");
                            if (stampDriverIdFlag) {
                                for (int i = 0; i <= 2; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            } else {
                                for (int i = 0; i <= 1; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("video_free")) {
                        optionsMap.put(key, "");
                        permissionMap.put(key, "readonly");
                    } else if (key.equals("live_resolution")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 4; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("sensor_sensitivity")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            // The alternate sensor command gives "off;on;"; otherwise four levels
                            // give "off;low;medium;high;".
                            int max = sensorAltFlag ? 1 : 3;
                            for (int i = 0; i <= max; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("auto_record")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("video_bitrate")) {
                        // Bitrates are free values sent with str=, so there is no option list and
                        // nothing to read back.
                        optionsMap.put(key, "");
                        permissionMap.put(key, "setonly");
                    } else if (key.equals("live_bitrate")) {
                        optionsMap.put(key, "");
                        permissionMap.put(key, "setonly");
                    } else if (key.equals("mode")) {
                        // The fallback order "photo;video;playback;" matches indices 0, 1 and 2,
                        // which toOptionIndex sends when the mode is set.
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 2; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("wifi")) {
                        // The compound value is "ssid|password": the SSID may be 1 to 32
                        // characters of the first set, and the password 8 to 32 letters and
                        // digits.
                        optionsMap.put(key, "ssid|password");
                        permissionMap.put(key, wifiSupported ? "settable" : "setonly");
                        limitLengthMap.put(key, "1-32|8-32");
                        limitCharMap.put(key, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                    } else if (key.equals("wifi_ssid")) {
                        // The separate SSID and password keys share wifi's readability and have
                        // single-part limits.
                        optionsMap.put(key, "");
                        permissionMap.put(key, wifiSupported ? "settable" : "setonly");
                        limitLengthMap.put(key, "1-32");
                        limitCharMap.put(key, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
                    } else if (key.equals("wifi_password")) {
                        optionsMap.put(key, "");
                        permissionMap.put(key, wifiSupported ? "settable" : "setonly");
                        limitLengthMap.put(key, "8-32");
                        limitCharMap.put(key, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                    } else if (key.equals("camera_date")) {
                        optionsMap.put(key, "");
                        permissionMap.put(key, "setonly");
                        // 日期和时间都支持时合并为 camera_clock
                        if (valueMap.containsKey("camera_time")) {
                            valueMap.put("camera_clock", "");
                            optionsMap.put("camera_clock", "yyyy-MM-dd HH:mm:ss");
                            permissionMap.put("camera_clock", "setonly");
                        }
                    } else if (key.equals("camera_time")) {
                        optionsMap.put(key, "");
                        permissionMap.put(key, "setonly");
                        // HashMap iteration order is unspecified, so both the camera_date and
                        // camera_time branches look for the other key; whichever is visited second
                        // adds camera_clock.
                        if (valueMap.containsKey("camera_date")) {
                            valueMap.put("camera_clock", "");
                            optionsMap.put("camera_clock", "yyyy-MM-dd HH:mm:ss");
                            permissionMap.put("camera_clock", "setonly");
                        }
                    } else if (key.equals("auto_poweroff")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 3; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("language")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            // Reporting the key under code 20005 selects the two-entry table
                            // "EN;RU;" instead of indices 0 to 9.
                            altLanguageFlag = settingList.get(key).equals("20005");
                            if (altLanguageFlag) {
                                for (int i = 0; i <= 1; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            } else {
                                for (int i = 0; i <= 9; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("tv_mode")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("format")) {
                        optionsMap.put(key, "");
                        permissionMap.put(key, "setonly");
                    } else if (key.equals("camera_reset")) {
                        optionsMap.put(key, "");
                        permissionMap.put(key, "setonly");
                    } else if (key.equals("camera_free")) {
                        // options is still the empty string here, since it is reset for every key.
                        optionsMap.put(key, options);
                        permissionMap.put(key, "readonly");
                    } else if (key.equals("wifi_reconnect")) {
                        optionsMap.put(key, "");
                        permissionMap.put(key, "setonly");
                    } else if (key.equals("battery_level")) {
                        // Read-only, yet still given a list so the caller can show the possible
                        // percentages.
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 5; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "readonly");
                    } else if (key.equals("card_status")) {
                        // Only the small indices 0 to 7 are listed; the four-digit aliases are
                        // accepted when reading but never offered.
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 7; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "readonly");
                    } else if (key.equals("pip_style")) {
                        // The order of these four texts depends on is9666Chip, which was set
                        // before the loop began.
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 3; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("wifi_station")) {
                        // The station credentials accept any printable ASCII in both parts, and
                        // allow_empty_password permits an empty second part.
                        optionsMap.put(key, "ssid|password");
                        permissionMap.put(key, "setonly");
                        limitLengthMap.put(key, "1-32|8-32");
                        limitCharMap.put(key, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                        allowEmptyPasswordMap.put(key, true);
                    } else if (key.equals("wifi_mode")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("sensor_rotate")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                // This key and the few below call the default variant. When
                                // optionListLoaded is false it gives the same texts as the false
                                // form used elsewhere.
                                String display = toDisplayValueDefault(key, index);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("sharpness")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 2; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValueDefault(key, index);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("color")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 2; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValueDefault(key, index);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("photo_quality")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 2; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValueDefault(key, index);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("continue_shot")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValueDefault(key, index);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("photo_selftimer")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 3; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValueDefault(key, index);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("iso")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 3; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValueDefault(key, index);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("wb")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 4; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValueDefault(key, index);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("auto_screen_poweroff")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            // Code 3212 selects the four-entry table ending in "2 min"; otherwise
                            // six entries run up to "10 min".
                            altScreenPoweroffFlag = settingList.get(key).equals("3212");
                            if (altScreenPoweroffFlag) {
                                for (int i = 0; i <= 3; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            } else {
                                for (int i = 0; i <= 5; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("gps")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            // With code 3214, indices 0 to 2 give "off;kmh;mph;"; otherwise two
                            // entries give "off;on;".
                            gpsKmhFlag = settingList.get(key).equals("3214");
                            if (gpsKmhFlag) {
                                for (int i = 0; i <= 2; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            } else {
                                for (int i = 0; i <= 1; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("gps_voice") || key.equals("ldws") || key.equals("fcws")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("video_stream_type")) {
                        // Read-only. Its current value decides httpStream after the values are
                        // read.
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "readonly");
                    } else if (key.equals("video_timelapse")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 6; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("video_slowmotion")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 2; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("pip_enable")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "readonly");
                    } else if (key.equals("back_sensor_rotate")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("gps_timezone")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            // Code 3215 selects the 27-entry table from GMT-12:00; otherwise 23
                            // entries start at GMT-11:00.
                            gpsTimezoneAltFlag = settingList.get(key).equals("3215");
                            if (gpsTimezoneAltFlag) {
                                for (int i = 0; i <= 26; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            } else {
                                for (int i = 0; i <= 22; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("speed_warning")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("volume")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 3; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("file_protect")) {
                        // Read-only. toSettingName maps three different codes to file_protect, and
                        // whichever the camera lists last is the one stored for it.
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "readonly");
                    } else if (key.equals("back_ev")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 12; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("stamp_iso") || key.equals("power_voice") || key.equals("sos")
                            || key.equals("light_frequency") || key.equals("check_auto_record")
                            || key.equals("stamp_gps") || key.equals("parking_monitor")
                            || key.equals("parking_monitor_emr") || key.equals("back_mirror")
                            || key.equals("adas")) {
                        // These switches share the two-entry table, e.g. "off;on;" for most of
                        // them. For check_auto_record the inverted numbering gives "on;off;".
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 1; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("gsensor_x") || key.equals("gsensor_y") || key.equals("gsensor_z")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            // Thirty-six entries, from "4.0G" at index 0 to "0.5G" at index 35, in
                            // steps of 0.1G.
                            for (int i = 0; i <= 35; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("file_cover") || key.equals("video_output_format")) {
                        // Both keys have three indices, with different tables inside
                        // toDisplayValue.
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            for (int i = 0; i <= 2; i++) {
                                String index = String.valueOf(i);
                                String display = toDisplayValue(key, index, false);
                                valueToOptionMap.put(key + "," + display, index);
                                options = options + display + ";";
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("button_sound")) {
                        if (!optionListLoaded || optionMap.get(key) == null) {
                            // Code 3213 selects "off;on;"; otherwise six entries give
                            // "off;20;40;60;80;100;".
                            altButtonSoundFlag = settingList.get(key).equals("3213");
                            if (altButtonSoundFlag) {
                                for (int i = 0; i <= 1; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            } else {
                                for (int i = 0; i <= 5; i++) {
                                    String index = String.valueOf(i);
                                    String display = toDisplayValue(key, index, false);
                                    valueToOptionMap.put(key + "," + display, index);
                                    options = options + display + ";";
                                }
                            }
                            optionsMap.put(key, options);
                        }
                        permissionMap.put(key, "settable");
                    } else if (key.equals("wifi_station_timeout")) {
                        // An advertised timeout command creates or replaces the wifi_station
                        // pseudo-setting. The "simplo" marker makes setValueInternal split
                        // "ssid|password" into separate SSID and password commands.
                        valueMap.put("wifi_station", "simplo");
                        optionsMap.put("wifi_station", "ssid|password");
                        permissionMap.put("wifi_station", "setonly");
                        limitLengthMap.put("wifi_station", "1-32|8-32");
                        limitCharMap.put("wifi_station", " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                        allowEmptyPasswordMap.put("wifi_station", true);
                    } else if (key.equals("wifi_station_ssid")) {
                        optionsMap.put(key, "");
                        permissionMap.put(key, "setonly");
                        limitLengthMap.put(key, "1-32");
                        limitCharMap.put(key, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                        // Like camera_clock, the combined station entry is added by whichever of
                        // the SSID and password keys is visited second.
                        if (valueMap.containsKey("wifi_station_password")) {
                            valueMap.put("wifi_station", "simplo");
                            optionsMap.put("wifi_station", "ssid|password");
                            permissionMap.put("wifi_station", "setonly");
                            limitLengthMap.put("wifi_station", "1-32|8-32");
                            limitCharMap.put("wifi_station", " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                            allowEmptyPasswordMap.put("wifi_station", true);
                        }
                    } else if (key.equals("wifi_station_password")) {
                        // The password may be empty here, and no length limit is recorded for it.
                        optionsMap.put(key, "");
                        permissionMap.put(key, "setonly");
                        limitCharMap.put(key, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                        allowEmptyPasswordMap.put(key, true);
                        if (valueMap.containsKey("wifi_station_ssid")) {
                            valueMap.put("wifi_station", "simplo");
                            optionsMap.put("wifi_station", "ssid|password");
                            permissionMap.put("wifi_station", "setonly");
                            limitLengthMap.put("wifi_station", "1-32|8-32");
                            limitCharMap.put("wifi_station", " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                            allowEmptyPasswordMap.put("wifi_station", true);
                        }
                    } else if (key.equals("driverid")) {
                        // The ID is readable only when code 15018, which queryParam uses to read
                        // it, was advertised; otherwise it is write-only and queryParam returns
                        // "".
                        boolean containsValue = settingList.containsValue("15018");
                        optionsMap.put(key, "");
                        permissionMap.put(key, containsValue ? "settable" : "setonly");
                        limitLengthMap.put(key, "0-8");
                        limitCharMap.put(key, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                    } else if (!optionsMap.containsKey(key)) {
                        // Unknown keys get an empty option list, but an entry written by
                        // loadOptionLists for the same name is kept.
                        optionsMap.put(key, options);
                    }
                }
                modeSupported = settingList.containsValue("3037");
                HashMap<String, Object> modeQuery = null;
                // Querying the mode also sets currentMode, which the mode switch and
                // getAllSettings below depend on.
                if (modeSupported) {
                    modeQuery = queryParam("mode", timeout);
                    if (!modeQuery.get("errorCode").equals(zero)) {
                        return modeQuery;
                    }
                }
                // 回放模式下切换到拍照或录像模式
                if (!modeSupported || modeQuery.get("param").equals("playback")) {
                    // When the mode cannot be read, or reads as playback, the camera is switched
                    // to video, or to photo when the offered modes lack "video;". Because connect
                    // has set connected already, the event 59 raised by this set reaches the
                    // listener and may block for up to 10 s.
                    String modeOptions = optionsMap.get("mode");
                    // modeSupported being false short-circuits the check, so the param of the null
                    // modeQuery is never read.
                    HashMap<String, Object> modeResult = queryPair("mode", (modeOptions == null || modeOptions.contains("video;")) ? "video" : "photo", timeout);
                    if (!modeResult.get("errorCode").equals(zero)) {
                        return modeResult;
                    }
                }

                // 获取所有设置项的当前值
                HashMap<String, Object> allSettings = getAllSettings(true, timeout);
                // getAllSettings(true) reads the per-key values listed in that method first, then
                // the bulk cmd 3014 reply.
                if (!allSettings.get("errorCode").equals(zero)) {
                    return allSettings;
                }
                allSettings.remove("errorCode");
                // Each value becomes a map with type, param and options, plus permission, limits
                // and allow_empty_password when recorded. options may be null for keys the tables
                // never covered.
                ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
                for (String type : allSettings.keySet()) {
                    HashMap<String, Object> settingInfo = new HashMap<>();
                    settingInfo.put("type", type);
                    settingInfo.put("param", allSettings.get(type));
                    settingInfo.put("options", optionsMap.get(type));
                    String permission = permissionMap.get(type);
                    if (permission != null) {
                        settingInfo.put("permission", permission);
                    }
                    String limitLength = limitLengthMap.get(type);
                    if (limitLength != null) {
                        settingInfo.put("limit_length", limitLength);
                    }
                    String limitChar = limitCharMap.get(type);
                    if (limitChar != null) {
                        settingInfo.put("limit_character", limitChar);
                    }
                    Boolean allowEmptyPassword = allowEmptyPasswordMap.get(type);
                    if (allowEmptyPassword != null) {
                        settingInfo.put("allow_empty_password", allowEmptyPassword);
                    }
                    arrayList.add(settingInfo);
                }
                deviceStatus.put("settinginfos", arrayList);
                // httpStream becomes true with pip_style present, otherwise only when
                // video_stream_type reads exactly "mjpg".
                boolean mjpgStream = true;
                httpStream = allSettings.containsKey("pip_style");
                if (!httpStream) {
                    String streamType = (String) allSettings.get("video_stream_type");
                    if (streamType == null || !streamType.equals("mjpg")) {
                        mjpgStream = false;
                    }
                    httpStream = mjpgStream;
                }
                // Enables the video-info lookup done by the download controllers in sendFile and
                // sendFileWithFlag.
                fileInfoEnabled = settingList.containsValue("4005");
                // When 2019 is not advertised or its request fails, links are built from the host:
                // HTTP on port 8192 for photo, and for video either the same or an RTSP path,
                // depending on httpStream.
                if (!settingList.containsValue("2019") || !loadLiveViewLinks(timeout).get("errorCode").equals(zero)) {
                    if (httpStream) {
                        movieLiveViewLink = "http://" + ipAddress + ":8192";
                    } else {
                        movieLiveViewLink = "rtsp://" + ipAddress + "/xxxx.mov";
                    }
                    photoLiveViewLink = "http://" + ipAddress + ":8192";
                }
                return deviceStatus;
            }
            return settingList;
        }
        return hashMap;
    }

    /**
     * Sends cmd 3035 and returns the first status node's mapped code; no status node gives -6.
     */
    private HashMap<String, Object> queryDeviceStatus(int timeout) {
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "3035"}), timeout);
        if (sendRequest.errorCode == 0) {
            Iterator<XmlNode> it = sendRequest.items.iterator();
            String code = null;
            while (true) {
                if (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    if (xmlNode.tag.toLowerCase().equals("function.status")) {
                        code = xmlNode.value;
                        break;
                    }
                } else {
                    break;
                }
            }
            return errorResult(toErrorCode(code), new Object[0]);
        }
        return sendRequest.toMap();
    }

    /**
     * Sends cmd 3036 outside sendRequest, so neither the disconnected flag nor a pending reconnect
     * stops it. fetchResult relies on this while tearing down.
     */
    private HashMap<String, Object> queryStatusPoll(int timeout) {
        // 使用独立的请求队列，不受重连等待影响
        HttpResponse2 httpResponse2 = new CommandQueue().submit(new HttpResponse2(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "3036"})), timeout == -1 ? 10000 : timeout);
        CommandResponse commandResponse = new CommandResponse(httpResponse2);
        if (commandResponse.errorCode == 0) {
            Iterator<XmlNode> it = commandResponse.items.iterator();
            String code = null;
            while (true) {
                if (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    if (xmlNode.tag.toLowerCase().equals("function.status")) {
                        code = xmlNode.value;
                        break;
                    }
                } else {
                    break;
                }
            }
            return errorResult(toErrorCode(code), new Object[0]);
        }
        return commandResponse.toMap();
    }

    /**
     * Ends the session in a fixed order. Resuming pendingTimer stops the reconnect thread and
     * waiting requests. All downloads are cancelled, and the 3036 poll is sent while the socket is
     * still open. Then the client is marked disconnected, HTTP is cancelled, the socket listener
     * is detached and the socket closed. Finally modeTimer is resumed to free a blocked
     * dispatchEvent and the tables are cleared.
     */
    @Override
    public HashMap<String, Object> fetchResult(int timeout) {
        WaitLatch latch = pendingTimer;
        if (latch != null) {
            latch.resume();
        }
        mediaDownloader.cancelTasks(null, null, null, false, true);
        thumbDownloader.cancelTasks(null, null, null, false, true);
        // The poll is skipped when the client is already disconnected, when 3035 was not
        // advertised, or when the socket port reads 0; those cases report success.
        HashMap<String, Object> result = (disconnected || !statusQueryEnabled || tcpClient.getPort() == 0) ? errorResult(0, new Object[0]) : queryStatusPoll(timeout);
        // Set before cancelAll so any request still in sendRequest returns -26 rather than
        // retrying.
        disconnected = true;
        httpClient.cancelAll();
        stopNotificationListener();
        tcpClient.close();
        WaitLatch latch2 = modeTimer;
        if (latch2 != null) {
            latch2.resume();
        }
        resetState();
        return result;
    }

    /**
     * Lists the camera's files with cmd 3015; the path argument is only checked for null. The
     * reply is a flat run of FPATH, SIZE, TIME and ATTR nodes per file, and each ATTR completes
     * one entry. For example, "A:\CARDV\x.MP4" becomes path "/CARDV/x.MP4" and name "x.MP4".
     * Slashes in the time become dashes, and an odd attribute such as 33 marks the file readonly.
     */
    @Override
    protected HashMap<String, Object> queryValue(String path, int timeout) {
        if (path == null) {
            return errorResult(-5, new Object[0]);
        }
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "3015"}), timeout);
        if (sendRequest.errorCode == 0) {
            ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
            Iterator<XmlNode> it = sendRequest.items.iterator();
            String time = null;
            String filePath = null;
            String size = null;
            while (it.hasNext()) {
                XmlNode xmlNode = it.next();
                String lowerCase = xmlNode.tag.toLowerCase();
                if (lowerCase.equals("function.status")) {
                    // A status node anywhere in the listing ends parsing with its mapped code,
                    // discarding the entries gathered so far.
                    return errorResult(toErrorCode(xmlNode.value), new Object[0]);
                } else if (lowerCase.equals("list.allfile.file.fpath")) {
                    filePath = xmlNode.value;
                    // Each field clears the one after it (FPATH clears size, SIZE clears time), so
                    // an entry cannot borrow a value from the previous file.
                    size = null;
                } else if (lowerCase.equals("list.allfile.file.size")) {
                    size = xmlNode.value;
                    time = null;
                } else if (lowerCase.equals("list.allfile.file.time")) {
                    time = xmlNode.value;
                } else if (lowerCase.equals("list.allfile.file.attr")) {
                    String value = xmlNode.value;
                    // An ATTR without its own path, size and time is malformed and fails the whole
                    // listing with -6.
                    if (filePath != null && size != null) {
                        if (time != null && value != null) {
                            String replace = filePath.replace("A:", "").replace("\\", "/");
                            String[] split = replace.split("/");
                            String name = split[split.length - 1];
                            String date = time.replace("/", "-");
                            HashMap<String, Object> hashMap = new HashMap<>();
                            hashMap.put("name", name);
                            hashMap.put("path", replace);
                            hashMap.put("date", date);
                            hashMap.put("size", size);
                            try {
                                // 属性为奇数表示只读
                                if (Integer.parseInt(value) % 2 == 1) {
                                    hashMap.put("permission", "readonly");
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            arrayList.add(hashMap);
                            filePath = null;
                        } else {
                            return errorResult(-6, new Object[0]);
                        }
                    } else {
                        return errorResult(-6, new Object[0]);
                    }
                }
            }
            return errorResult(0, "param", arrayList);
        }
        return sendRequest.toMap();
    }

    @Override
    protected HashMap<String, Object> queryPair(String key, String value, int timeout) {
        // External entry point, so live settings get the capture stop and restart.
        return setValueInternal(key, value, true, timeout);
    }

    /**
     * When external is true the call comes from outside, and a live setting stops and restarts the
     * capture around the change. Recursive calls for the parts of a combined value pass false so
     * that happens only once.
     */
    protected HashMap<String, Object> setValueInternal(String key, String value, boolean external, int timeout) {
        // Checks run in order: null key, readonly permission, a video-only key outside video mode,
        // and the recording check. Live keys then stop the capture and mode or resolution keys
        // raise the blocking event 59. The value is sent in the form its key requires, and live
        // keys restart the capture afterwards. A successful result may carry a hint telling the
        // caller what follows.
        String stationMode;
        HashMap<String, Object> hashMap;
        Integer zero = 0;
        if (key == null) {
            return errorResult(-5, new Object[0]);
        }
        String permission = permissionMap.get(key);
        // Only readonly blocks; settable, setonly and keys missing from the table are all allowed
        // through.
        if (permission != null && permission.equals("readonly")) {
            return errorResult(-2, new Object[0]);
        }
        if (currentMode != null && !currentMode.equals("video") && isVideoKey(key)) {
            return errorResult(-29, new Object[0]);
        }
        // Costs an extra status round trip, and a recording camera refuses with -30 before
        // anything is changed.
        if (currentMode != null && currentMode.equals("video") && hasOptions(key, value)) {
            HashMap queryParam = queryParam("status", timeout);
            if (!queryParam.get("errorCode").equals(zero)) {
                return queryParam;
            }
            if (queryParam.get("param").equals("record")) {
                return errorResult(-30, new Object[0]);
            }
        }
        boolean isLiveKey = isLiveKey(key);
        // A failure to stop the capture aborts before any change is sent.
        if (external && isLiveKey) {
            hashMap = disableCapture(timeout);
            if (!hashMap.get("errorCode").equals(zero)) {
                return hashMap;
            }
        }
        // Raised even for internal recursive calls, so the listener is told before each part of a
        // change.
        if (key.equals("mode") || key.equals("video_resolution") || key.equals("photo_resolution") || key.equals("live_resolution")) {
            dispatchEvent(59, null);
        }
        // "cam|12345678" is sent as two commands, SSID first, and the password is sent only if the
        // SSID succeeded. String.split drops trailing empty strings, so "cam|" yields one part and
        // fails with -5, as does "a|b|c".
        if (key.equals("wifi")) {
            if (value != null) {
                String[] split = value.split("\\|");
                if (split.length == 2) {
                    HashMap<String, Object> settingValueWait = setValueInternal("wifi_ssid", split[0], false, timeout);
                    if (settingValueWait.get("errorCode").equals(zero)) {
                        hashMap = setValueInternal("wifi_password", split[1], false, timeout);
                    } else {
                        hashMap = settingValueWait;
                    }
                } else {
                    hashMap = errorResult(-5, new Object[0]);
                }
            } else {
                hashMap = errorResult(-5, new Object[0]);
            }
        } else {
            // Split only when loadSettings marked the station setting "simplo". Otherwise the
            // station pair goes out as one str= command on 2195, with '|' turned into ':'.
            if (key.equals("wifi_station") && (stationMode = valueMap.get("wifi_station")) != null && stationMode.equals("simplo")) {
                if (value != null) {
                    String[] split = value.split("\\|");
                    if (split.length == 2) {
                        HashMap<String, Object> settingValueWait = setValueInternal("wifi_station_ssid", split[0], false, timeout);
                        if (settingValueWait.get("errorCode").equals(zero)) {
                            hashMap = setValueInternal("wifi_station_password", split[1], false, timeout);
                        } else {
                            hashMap = settingValueWait;
                        }
                    } else {
                        hashMap = errorResult(-5, new Object[0]);
                    }
                } else {
                    hashMap = errorResult(-5, new Object[0]);
                }
            } else if (key.equals("camera_clock")) {
                String clock = null;
                try {
                    // parse checks only that the text starts with the pattern; the value itself,
                    // not the parsed date, is what gets sent.
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(value);
                    clock = value;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (clock != null) {
                    // The text must split on spaces into exactly two parts; the date part goes to
                    // camera_date and the time part to camera_time, each as a str= command.
                    String[] split = clock.split(" ");
                    if (split.length == 2) {
                        HashMap<String, Object> settingValueWait = setValueInternal("camera_date", split[0], false, timeout);
                        if (settingValueWait.get("errorCode").equals(zero)) {
                            hashMap = setValueInternal("camera_time", split[1], false, timeout);
                        } else {
                            hashMap = settingValueWait;
                        }
                    } else {
                        hashMap = errorResult(-5, new Object[0]);
                    }
                } else {
                    hashMap = errorResult(-5, new Object[0]);
                }
            } else if (key.equals("format") && (value == null || value.equals(""))) {
                // With no value given, the format argument comes from the card state: "0" when the
                // card reads as removed, otherwise "1".
                HashMap queryParam2 = queryParam("card_status", timeout);
                if (queryParam2.get("errorCode").equals(zero)) {
                    hashMap = setValueInternal(key, queryParam2.get("param").equals("removed") ? "0" : "1", false, timeout);
                } else {
                    hashMap = queryParam2;
                }
            } else {
                CommandResponse sendRequest;
                if (key.equals("wifi_station_timeout")) {
                    if (value == null) {
                        sendRequest = null;
                    } else {
                        sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s&par=%s", new Object[]{ipAddress, toCommandName(key), value}), timeout);
                    }
                } else if (key.equals("video_bitrate") || key.equals("live_bitrate") || key.equals("wifi_ssid") || key.equals("wifi_password") || key.equals("camera_date") || key.equals("camera_time") || key.equals("wifi_station_ssid") || key.equals("wifi_station_password") || key.equals("driverid")) {
                    // Free-text keys are URL-encoded into str=, while wifi_station_timeout above
                    // sends its value unencoded in par=.
                    if (value == null) {
                        sendRequest = null;
                    } else {
                        sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s&str=%s", new Object[]{ipAddress, toCommandName(key), HttpRequest.urlEncode(value)}), timeout);
                    }
                } else if (key.equals("wifi_station")) {
                    // Accepts only a two-part "ssid|password"; any other shape falls to -5 through
                    // the null below.
                    if (value == null || value.split("\\|").length != 2) {
                        sendRequest = null;
                    } else {
                        sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s&str=%s", new Object[]{ipAddress, toCommandName(key), HttpRequest.urlEncode(value.replace("|", ":"))}), timeout);
                    }
                } else if (key.equals("camera_reset") || key.equals("wifi_reconnect")) {
                    // These two commands take no argument, so any value is ignored.
                    sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, toCommandName(key)}), timeout);
                } else {
                    if (value == null) {
                        sendRequest = null;
                    } else {
                        // The display text is turned back into the camera's index, e.g. "ev" with
                        // "+1.0" sends par=3.
                        sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s&par=%s", new Object[]{ipAddress, toCommandName(key), toOptionIndex(key, value)}), timeout);
                    }
                }
                // A null request means the value was missing or badly shaped, reported as -5
                // without contacting the camera.
                if (sendRequest != null) {
                    if (sendRequest.errorCode == 0) {
                        String code = null;
                        for (XmlNode xmlNode : sendRequest.items) {
                            if (xmlNode.tag.toLowerCase().equals("function.status")) {
                                code = xmlNode.value;
                                break;
                            }
                        }
                        int errorCode = toErrorCode(code);
                        // Playback costs a 1 s pause before returning. Leaving playback raises
                        // event 62. currentMode then takes the value as given, which matches the
                        // display names used in the mode checks above.
                        if (errorCode == 0 && key.equals("mode")) {
                            if (value != null && value.equals("playback")) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (currentMode != null && currentMode.equals("playback") && !value.equals("playback")) {
                                    dispatchEvent(62, null);
                                }
                            }
                            currentMode = value;
                        }
                        hashMap = errorResult(errorCode, new Object[0]);
                    } else {
                        hashMap = sendRequest.toMap();
                    }
                } else {
                    hashMap = errorResult(-5, new Object[0]);
                }
            }
        }
        // The capture is restarted even when the change failed, and a restart error replaces the
        // change's own result.
        if (external && isLiveKey) {
            HashMap<String, Object> captureResult = enableCapture(timeout);
            if (!captureResult.get("errorCode").equals(zero)) {
                return captureResult;
            }
        }
        if (!hashMap.get("errorCode").equals(zero)) {
            return hashMap;
        }
        // Wifi changes succeed with a hint that the camera's wifi will restart, since the current
        // link will drop.
        if (key.equals("wifi") || key.equals("wifi_ssid") || key.equals("wifi_password") || key.equals("wifi_station") || key.equals("wifi_station_ssid") || key.equals("wifi_station_password") || key.equals("wifi_mode")) {
            return errorResult(0, "type", key, "param", "reset_after_camera_wifi_restart");
        } else if (key.equals("wifi_reconnect")) {
            // The session is torn down at once. 200 ms later, on another thread, the listener is
            // detached and told to pause, so this call's own result is returned first.
            disconnected = true;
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
                        FileTransferHandler handler = listener;
                        NovatekCameraClient.this.listener = null;
                        handler.pause();
                    }
                }
            }).start();
            return errorResult(0, "type", key, "param", "reset_immediate");
        } else if (key.equals("camera_reset")) {
            return errorResult(0, "type", key, "param", "complete");
        } else {
            return errorResult(0, "type", key);
        }
    }

    /**
     * Needs UdpRequestHandler.isBusy() to be true (else -7) and a host (else -2). A socket already
     * on port 3333 is reused; otherwise it connects with a 1 s timeout. Any failure tears the
     * session down through fetchResult.
     */
    @Override
    public HashMap<String, Object> connect(String ip, byte[] password, boolean create, int timeout) {
        if (!UdpRequestHandler.isBusy()) {
            return errorResult(-7, new Object[0]);
        }
        if (ip == null) {
            return errorResult(-2, new Object[0]);
        }
        connected = false;
        if (tcpClient.getPort() == 3333 || tcpClient.connect(ip, 3333, 1000)) {
            // Registered before any request so a drop during setup still starts the reconnect
            // thread.
            tcpClient.setCloseListener(this);
            disconnected = false;
            ipAddress = ip;
            // Started before the first HTTP request so no notification sent during setup is lost.
            startNotificationListener();
            // A failing cmd 3023 check is reported as -2, not as its own code, after tearing the
            // session down.
            HashMap<String, Object> storageStatus = getStorageStatus(timeout);
            if (!storageStatus.get("errorCode").equals(0)) {
                fetchResult(timeout);
                return errorResult(-2, new Object[0]);
            }
            // Set before loadSettings so events raised while loading, such as the mode switch's
            // event 59, reach the listener.
            connected = true;
            // A failed load still returns the load's own error map, after fetchResult has cleared
            // the partial state.
            HashMap<String, Object> hashMap = loadSettings(timeout);
            if (!hashMap.get("errorCode").equals(0)) {
                fetchResult(timeout);
            }
            return hashMap;
        }
        fetchResult(timeout);
        return errorResult(-2, new Object[0]);
    }

    /**
     * With includeQueried, advertised keys from the fixed list are read one by one through
     * queryParam and any failure aborts. The bulk cmd 3014 reply then supplies everything else. A
     * bulk value for the same name replaces the per-key one.
     */
    protected HashMap<String, Object> getAllSettings(boolean includeQueried, int timeout) {
        HashMap<String, Object> result = errorResult(0, new Object[0]);
        if (includeQueried) {
            for (String key : new String[]{"mode", "photo_free", "video_free", "camera_free", "battery_level", "card_status", "video_bitrate", "live_bitrate", "wifi", "wifi_ssid", "wifi_password", "camera_clock", "format", "camera_reset", "wifi_reconnect", "wifi_station", "wifi_station_timeout", "driverid"}) {
                // The SSID and password are skipped because the "wifi" reply fills both of them at
                // 2320.
                if (valueMap.containsKey(key) && !key.equals("wifi_ssid") && !key.equals("wifi_password")) {
                    HashMap queryParam = queryParam(key, timeout);
                    if (!queryParam.get("errorCode").equals(0)) {
                        return queryParam;
                    }
                    Object obj = queryParam.get("param");
                    if (obj != null) {
                        if (key.equals("wifi")) {
                            String[] split = obj.toString().split("\\|");
                            if (split.length == 2) {
                                result.put("wifi_ssid", split[0]);
                                result.put("wifi_password", split[1]);
                            }
                        }
                        result.put(key, obj);
                    }
                }
            }
        }
        // The reply pairs each Cmd node with the Status node after it. 3014's own pair is the
        // overall result, 2016 gives the recording state, 2009 is ignored, and every other pair
        // becomes a setting value. For example, Cmd 2005 with Status 6 gives "ev" = "0.0" from the
        // fallback table.
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "3014"}), timeout);
        if (sendRequest.errorCode == 0) {
            String cmd = null;
            for (XmlNode xmlNode : sendRequest.items) {
                String lowerCase = xmlNode.tag.toLowerCase();
                if (lowerCase.equals("function.cmd")) {
                    cmd = xmlNode.value;
                } else if (lowerCase.equals("function.status")) {
                    String status = xmlNode.value;
                    // A Status with no Cmd before it means the pairing is broken, and the whole
                    // read fails with -6.
                    if (cmd == null) {
                        return errorResult(-6, new Object[0]);
                    }
                    if (cmd.equals("3014")) {
                        return errorResult(toErrorCode(status), new Object[0]);
                    }
                    if (cmd.equals("2016")) {
                        // Recording is reported only when the mode is video or unknown and the
                        // value is non-zero; in photo or playback mode the status is always
                        // "idle".
                        if ((currentMode == null || currentMode.equals("video")) && !status.equals("0")) {
                            result.put("status", "record");
                        } else {
                            result.put("status", "idle");
                        }
                    } else if (!cmd.equals("2009")) {
                        String settingName = toSettingName(cmd);
                        result.put(settingName, toDisplayValueDefault(settingName, status));
                    }
                    // Cleared so each Status is paired only with the Cmd directly before it.
                    cmd = null;
                }
            }
            return result;
        }
        return sendRequest.toMap();
    }

    /**
     * Downloads of 256 bytes or less are read back. The file is lowercased, and if it contains
     * "not found" or "<status>-" it is treated as an error page from the camera: deleted, and
     * reported as DOWNLOAD_SOURCE_NOT_FOUND with progress 0 and total -1. Whole files are then
     * forwarded with every status, thumbnails only once they leave DOWNLOADING.
     */
    @Override
    public void onTaskFinished(TransferQueue transferQueue, DownloadTask downloadTask, long progress, long total, TransferStatus transferStatus) {
        TransferStatus transferStatus2 = transferStatus;
        // 文件很小时检查内容是否为相机返回的错误信息
        if (transferStatus == TransferStatus.DOWNLOADED && downloadTask.localFile.length() <= 256L) {
            // The 256-byte buffer matches the size limit, so the loop normally ends after one read
            // followed by an end-of-stream read.
            FileInputStream fileInputStream = null;
            try {
                byte[] buffer = new byte[256];
                fileInputStream = new FileInputStream(downloadTask.localFile);
                String content = "";
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    content = content + new String(buffer, 0, read).toLowerCase();
                }
                if (content.contains("not found") || content.contains("<status>-")) {
                    downloadTask.localFile.delete();
                    transferStatus2 = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                    progress = 0L;
                    total = -1L;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // The listener is copied to a local because onClosed or wifi_reconnect may clear the field
        // on another thread.
        FileTransferHandler handler = listener;
        if (handler != null) {
            DownloadTask.MediaType mediaType = downloadTask.mediaType;
            if (mediaType == DownloadTask.MediaType.MEDIA_TYPE_FILE) {
                handler.onFileTransfer(downloadTask.userInfo, downloadTask.localFile, downloadTask.remotePath, progress, total, downloadTask.extras, transferStatus2);
            } else if (mediaType == DownloadTask.MediaType.MEDIA_TYPE_THUMB && transferStatus2 != TransferStatus.DOWNLOADING) {
                // Thumbnail reports carry the task's done flag; intermediate DOWNLOADING updates
                // are not forwarded.
                handler.onThumbTransfer(downloadTask.userInfo, downloadTask.localFile, downloadTask.remotePath, progress, total, downloadTask.extras, downloadTask.done, transferStatus2);
            }
        }
    }

    @Override
    protected void setListener(FileTransferHandler fileTransferHandler) {
        listener = fileTransferHandler;
    }

    /**
     * Thumbnail fetch: the encoded path plus cmd=4001 on the camera host, queued on
     * thumbDownloader. Bad input is reported later on the main thread with a failure status
     * instead of throwing, and a negative timeout of -1 becomes 10 s.
     */
    @Override
    protected void sendFile(final Object tag, final File file, final String path, boolean highPriority, int priority, final int timeout) {
        URL url = null;
        String format = String.format(Locale.ENGLISH, "http://%s%s?custom=1&cmd=%s", new Object[]{ipAddress, HttpRequest.urlEncode(path), "4001"});
        try {
            url = new URL(format);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null || file == null || path == null) {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    TransferStatus transferStatus;
                    DownloadTask downloadTask = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_THUMB, tag, file, path);
                    NovatekCameraClient novatekCameraClient = NovatekCameraClient.this;
                    // A missing local file is reported as a create failure; a bad URL or path as a
                    // missing source.
                    if (file == null) {
                        transferStatus = TransferStatus.DOWNLOAD_FILE_CREATE_FAIL;
                    } else {
                        transferStatus = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                    }
                    novatekCameraClient.onTaskFinished(null, downloadTask, 0L, -1L, transferStatus);
                }
            });
            return;
        }
        thumbDownloader.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_THUMB, tag, file, path, highPriority, priority, url, 1, false, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
            @Override
            public void stop(DownloadTask task, TransferResult session) {
                // Thumbnail tasks report that they cannot be stopped.
                session.setStatus(TransferStatus.DOWNLOAD_CANNOT_STOP);
            }

            @Override
            public boolean resume(DownloadTask task, TransferResult session) {
                // When 4005 is supported, video info is fetched and copied into the task extras as
                // strings before the task continues; a failed lookup leaves the extras unchanged.
                if (fileInfoEnabled) {
                    HashMap<String, Object> videoInfo = getVideoInfo(task.remotePath, timeout);
                    if (videoInfo.get("errorCode").equals(0)) {
                        for (Map.Entry<String, Object> entry : videoInfo.entrySet()) {
                            String name = entry.getKey();
                            Object value = entry.getValue();
                            if (!name.equals("errorCode")) {
                                task.extras.put(name, value.toString());
                            }
                        }
                    }
                }
                session.pause();
                return true;
            }
        });
    }

    /**
     * Full-file download from the encoded path on the camera host, with no command argument. It
     * uses the media queue, passes createNewFile through, and has no stop override.
     */
    @Override
    protected void sendFileWithFlag(final Object tag, final File file, final String path, boolean highPriority, int priority, boolean createNewFile, final int timeout) {
        URL url = null;
        String format = String.format(Locale.ENGLISH, "http://%s%s", new Object[]{ipAddress, HttpRequest.urlEncode(path)});
        try {
            url = new URL(format);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null || file == null || path == null) {
            NetworkManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    TransferStatus transferStatus;
                    DownloadTask downloadTask = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, tag, file, path);
                    NovatekCameraClient novatekCameraClient = NovatekCameraClient.this;
                    if (file == null) {
                        transferStatus = TransferStatus.DOWNLOAD_FILE_CREATE_FAIL;
                    } else {
                        transferStatus = TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND;
                    }
                    novatekCameraClient.onTaskFinished(null, downloadTask, 0L, -1L, transferStatus);
                }
            });
            return;
        }
        mediaDownloader.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_FILE, tag, file, path, highPriority, priority, url, 1, createNewFile, timeout == -1 ? 10000 : timeout, new TransferTask.TaskController() {
            @Override
            public boolean resume(DownloadTask task, TransferResult session) {
                if (fileInfoEnabled) {
                    HashMap<String, Object> videoInfo = getVideoInfo(task.remotePath, timeout);
                    if (videoInfo.get("errorCode").equals(0)) {
                        for (Map.Entry<String, Object> entry : videoInfo.entrySet()) {
                            String name = entry.getKey();
                            if (!name.equals("errorCode")) {
                                Object value = entry.getValue();
                                task.extras.put(name, value.toString());
                            }
                        }
                    }
                }
                session.pause();
                return true;
            }
        });
    }

    /**
     * Cancels only HTTP downloads of that path on the media queue; keepPartial is passed through.
     */
    @Override
    protected void setOption(String path, boolean keepPartial, int timeout) {
        mediaDownloader.cancelTasks(TransferTask.TaskType.HTTP_DOWNLOAD, null, path, keepPartial, true);
    }

    /**
     * Reports whether a thumbnail task for the path is still queued.
     */
    @Override
    protected boolean isSupported(String path) {
        return thumbDownloader.hasTask(null, null, path);
    }

    /**
     * Maps the camera's command codes to setting names. Several codes share a name, e.g. 2003 and
     * 20002 for video_cyclic, and the alternate code is what loadSettings checks to choose a
     * table. getSettingList keys by this name, so when a camera lists two such codes, the later
     * one in the reply is kept. Unknown codes are returned unchanged and appear as settings named
     * by number.
     */
    protected String toSettingName(String cmd) {
        if (cmd.equals("1002")) {
            return "photo_resolution";
        }
        if (cmd.equals("1003")) {
            return "photo_free";
        }
        if (cmd.equals("2002")) {
            return "video_resolution";
        }
        if (cmd.equals("2003") || cmd.equals("20002")) {
            return "video_cyclic";
        }
        if (cmd.equals("2004")) {
            return "video_hdr";
        }
        if (cmd.equals("2005")) {
            return "ev";
        }
        if (cmd.equals("2006")) {
            return "video_motion_det";
        }
        if (cmd.equals("2007")) {
            return "video_audio";
        }
        if (cmd.equals("2008") || cmd.equals("20003")) {
            return "video_stamp";
        }
        if (cmd.equals("2009")) {
            return "video_free";
        }
        if (cmd.equals("2010")) {
            return "live_resolution";
        }
        if (cmd.equals("2011")) {
            return "sensor_sensitivity";
        }
        if (cmd.equals("2012")) {
            return "auto_record";
        }
        if (cmd.equals("2013")) {
            return "video_bitrate";
        }
        if (cmd.equals("2014")) {
            return "live_bitrate";
        }
        if (cmd.equals("3001")) {
            return "mode";
        }
        if (cmd.equals("3003")) {
            return "wifi_ssid";
        }
        if (cmd.equals("3004")) {
            return "wifi_password";
        }
        if (cmd.equals("3005")) {
            return "camera_date";
        }
        if (cmd.equals("3006")) {
            return "camera_time";
        }
        if (cmd.equals("3007")) {
            return "auto_poweroff";
        }
        if (cmd.equals("3008")) {
            return "language";
        }
        if (cmd.equals("3009")) {
            return "tv_mode";
        }
        if (cmd.equals("3010")) {
            return "format";
        }
        if (cmd.equals("3011")) {
            return "camera_reset";
        }
        if (cmd.equals("3017")) {
            return "camera_free";
        }
        if (cmd.equals("3018")) {
            return "wifi_reconnect";
        }
        if (cmd.equals("3019")) {
            return "battery_level";
        }
        if (cmd.equals("3024")) {
            return "card_status";
        }
        if (cmd.equals("3028")) {
            return "pip_style";
        }
        if (cmd.equals("3029")) {
            return "wifi";
        }
        if (cmd.equals("3032")) {
            return "wifi_station";
        }
        if (cmd.equals("3033") || cmd.equals("3522")) {
            return "wifi_mode";
        }
        if (cmd.equals("9984")) {
            return "sensor_rotate";
        }
        if (cmd.equals("9985")) {
            return "sharpness";
        }
        if (cmd.equals("9986")) {
            return "color";
        }
        if (cmd.equals("9987")) {
            return "photo_quality";
        }
        if (cmd.equals("9988")) {
            return "continue_shot";
        }
        if (cmd.equals("9989")) {
            return "photo_selftimer";
        }
        if (cmd.equals("9990")) {
            return "iso";
        }
        if (cmd.equals("9991")) {
            return "wb";
        }
        if (cmd.equals("9992") || cmd.equals("3212")) {
            return "auto_screen_poweroff";
        }
        if (cmd.equals("9998") || cmd.equals("3214")) {
            return "gps";
        }
        if (cmd.equals("9997")) {
            return "gps_voice";
        }
        if (cmd.equals("9996")) {
            return "ldws";
        }
        if (cmd.equals("9995")) {
            return "fcws";
        }
        if (cmd.equals("9994")) {
            return "video_stream_type";
        }
        if (cmd.equals("9993")) {
            return "file_protect";
        }
        if (cmd.equals("3523")) {
            return "wifi_station_timeout";
        }
        if (cmd.equals("3524")) {
            return "wifi_station_ssid";
        }
        if (cmd.equals("3525")) {
            return "wifi_station_password";
        }
        if (cmd.equals("3101")) {
            return "parking_monitor";
        }
        if (cmd.equals("2101")) {
            return "video_timelapse";
        }
        if (cmd.equals("2102")) {
            return "video_slowmotion";
        }
        if (cmd.equals("15003")) {
            return "sensor_rotate";
        }
        if (cmd.equals("15004")) {
            return "pip_enable";
        }
        if (cmd.equals("15005")) {
            return "back_sensor_rotate";
        }
        if (cmd.equals("15006")) {
            return "parking_monitor";
        }
        if (cmd.equals("15007") || cmd.equals("3215")) {
            return "gps_timezone";
        }
        if (cmd.equals("15008")) {
            return "speed_warning";
        }
        if (cmd.equals("15009")) {
            return "volume";
        }
        if (cmd.equals("15010")) {
            return "file_protect";
        }
        if (cmd.equals("15014")) {
            return "back_ev";
        }
        if (cmd.equals("15015")) {
            return "stamp_iso";
        }
        if (cmd.equals("15013") || cmd.equals("20004")) {
            return "driverid";
        }
        if (cmd.equals("20000")) {
            return "power_voice";
        }
        if (cmd.equals("20001")) {
            return "sos";
        }
        if (cmd.equals("20005")) {
            return "language";
        }
        if (cmd.equals("15016")) {
            return "light_frequency";
        }
        if (cmd.equals("15017")) {
            return "check_auto_record";
        }
        if (cmd.equals("15012")) {
            return "stamp_gps";
        }
        if (cmd.equals("8010")) {
            return "parking_monitor";
        }
        if (cmd.equals("8011")) {
            return "parking_monitor_emr";
        }
        if (cmd.equals("8012")) {
            return "sensor_sensitivity";
        }
        if (cmd.equals("8013")) {
            return "gsensor_x";
        }
        if (cmd.equals("8014")) {
            return "gsensor_y";
        }
        if (cmd.equals("8015")) {
            return "gsensor_z";
        }
        if (cmd.equals("8016")) {
            return "file_cover";
        }
        if (cmd.equals("8017") || cmd.equals("3213")) {
            return "button_sound";
        }
        if (cmd.equals("8018")) {
            return "back_mirror";
        }
        if (cmd.equals("7001")) {
            return "file_protect";
        }
        if (cmd.equals("3210")) {
            return "video_output_format";
        }
        if (cmd.equals("3211")) {
            return "adas";
        }
        // Unknown codes keep their numeric name, so they still reach the settings list, with an
        // empty option list.
        return cmd;
    }

    /**
     * Returns one link entry for the current mode, URL-encoded. Outside photo and video mode,
     * including an unknown mode, it fails with -2.
     */
    @Override
    protected HashMap<String, Object> fetchParams(int timeout) {
        String link;
        ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("description", "main");
        if (currentMode != null && currentMode.equals("video")) {
            link = this.movieLiveViewLink;
        } else if (currentMode == null || !currentMode.equals("photo")) {
            return errorResult(-2, new Object[0]);
        } else {
            link = this.photoLiveViewLink;
        }
        hashMap.put("param", HttpRequest.urlEncode(link));
        arrayList.add(hashMap);
        return errorResult(0, "param", arrayList);
    }

    /**
     * Routes by key. Setonly keys return an empty param with no request. Counters and card state
     * read their own command's Value node. driverid reads cmd 15018, mode reads cmd 3037, and wifi
     * reads SSID and passphrase. Anything else is taken from a bulk read, with -2 when that read
     * lacks the key.
     */
    @Override
    protected HashMap<String, Object> queryParam(String key, int timeout) {
        Integer zero = 0;
        if (key == null) {
            return errorResult(-5, new Object[0]);
        }
        String permission = permissionMap.get(key);
        if (permission != null && permission.equals("setonly")) {
            return errorResult(0, "type", key, "param", "");
        } else if (key.equals("photo_free") || key.equals("video_free") || key.equals("camera_free") || key.equals("battery_level") || key.equals("card_status")) {
            // The command is the code recorded in valueMap; a Value node is required, otherwise
            // -6.
            CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, toCommandName(key)}), timeout);
            if (sendRequest.errorCode == 0) {
                String code = null;
                String value = null;
                for (XmlNode xmlNode : sendRequest.items) {
                    String lowerCase = xmlNode.tag.toLowerCase();
                    if (lowerCase.equals("function.status")) {
                        code = xmlNode.value;
                    } else if (lowerCase.equals("function.value")) {
                        value = xmlNode.value;
                    }
                }
                int errorCode = toErrorCode(code);
                if (errorCode == 0) {
                    return value != null ? errorResult(0, "type", key, "param", toDisplayValueDefault(key, value)) : errorResult(-6, new Object[0]);
                } else {
                    return errorResult(errorCode, new Object[0]);
                }
            } else {
                return sendRequest.toMap();
            }
        } else if (key.equals("driverid")) {
            CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "15018"}), timeout);
            if (sendRequest.errorCode == 0) {
                Iterator<XmlNode> it = sendRequest.items.iterator();
                String code = null;
                String driverId = null;
                while (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    String lowerCase = xmlNode.tag.toLowerCase();
                    if (lowerCase.equals("function.status")) {
                        code = xmlNode.value;
                    } else if (lowerCase.equals("function.string")) {
                        driverId = xmlNode.value;
                    }
                }
                int errorCode = toErrorCode(code);
                if (errorCode == 0) {
                    return driverId != null ? errorResult(0, "type", key, "param", toDisplayValueDefault(key, driverId)) : errorResult(-6, new Object[0]);
                } else {
                    return errorResult(errorCode, new Object[0]);
                }
            } else {
                return sendRequest.toMap();
            }
        } else if (key.equals("mode")) {
            // Without mode support this returns the cached mode with no request, which may be null
            // before any notification or set.
            if (!modeSupported) {
                return errorResult(0, "type", key, "param", currentMode);
            }
            CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "3037"}), timeout);
            if (sendRequest.errorCode == 0) {
                Iterator<XmlNode> it = sendRequest.items.iterator();
                String code = null;
                String modeValue = null;
                while (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    String lowerCase = xmlNode.tag.toLowerCase();
                    if (lowerCase.equals("function.status")) {
                        code = xmlNode.value;
                    } else if (lowerCase.equals("function.value")) {
                        modeValue = xmlNode.value;
                    }
                }
                int errorCode = toErrorCode(code);
                if (errorCode == 0) {
                    if (modeValue != null) {
                        // 3037 uses its own numbering, 4 for photo and 3 for playback, with any
                        // other value counted as video. The result is cached in currentMode before
                        // being returned.
                        if (modeValue.equals("4")) {
                            currentMode = "photo";
                        } else {
                            currentMode = modeValue.equals("3") ? "playback" : "video";
                        }
                        return errorResult(0, "type", key, "param", currentMode);
                    }
                    return errorResult(-6, new Object[0]);
                }
                return errorResult(errorCode, new Object[0]);
            }
            return sendRequest.toMap();
        } else if (wifiSupported && key.equals("wifi")) {
            // Both List.SSID and List.Passphrase must be present; they are joined as
            // "ssid|password", and any failing status node ends parsing at once.
            CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, toCommandName(key)}), timeout);
            if (sendRequest.errorCode == 0) {
                Iterator<XmlNode> it = sendRequest.items.iterator();
                String passphrase = null;
                String ssid = null;
                while (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    String lowerCase = xmlNode.tag.toLowerCase();
                    if (lowerCase.equals("function.status")) {
                        int errorCode = toErrorCode(xmlNode.value);
                        if (errorCode != 0) {
                            return errorResult(errorCode, new Object[0]);
                        }
                    } else if (lowerCase.equals("list.ssid")) {
                        ssid = xmlNode.value;
                    } else if (lowerCase.equals("list.passphrase")) {
                        passphrase = xmlNode.value;
                    }
                }
                return (ssid == null || passphrase == null) ? errorResult(-6, new Object[0]) : errorResult(0, "type", key, "param", ssid + "|" + passphrase);
            }
            return sendRequest.toMap();
        } else if (wifiSupported && key.equals("wifi_ssid")) {
            // Derived from the combined wifi read: the part before '|' is the SSID.
            HashMap queryParam = queryParam("wifi", timeout);
            if (!queryParam.get("errorCode").equals(zero)) {
                return queryParam;
            }
            return errorResult(0, "type", key, "param", queryParam.get("param").toString().split("\\|")[0]);
        } else if (wifiSupported && key.equals("wifi_password")) {
            // The part after '|' is the password.
            HashMap queryParam2 = queryParam("wifi", timeout);
            if (!queryParam2.get("errorCode").equals(zero)) {
                return queryParam2;
            }
            return errorResult(0, "type", key, "param", queryParam2.get("param").toString().split("\\|")[1]);
        } else {
            // Bulk read without the per-key queries, to avoid recursing back into this method.
            HashMap<String, Object> allSettings = getAllSettings(false, timeout);
            if (allSettings.get("errorCode").equals(zero)) {
                Object obj = allSettings.get(key);
                return obj != null ? errorResult(0, "type", key, "param", obj) : errorResult(-2, new Object[0]);
            }
            return allSettings;
        }
    }

    /**
     * Builds the playback URL for a camera path. RTSP is used when the requested stream type
     * mentions rtsp and is9666Chip is not set; otherwise plain HTTP is used. Either way the path
     * is URL-encoded after the host.
     */
    @Override
    protected HashMap<String, Object> queryParamPair(String path, String streamType, int timeout) {
        if (path == null) {
            return errorResult(-5, new Object[0]);
        }
        if (!is9666Chip && streamType != null && streamType.toLowerCase().contains("rtsp")) {
            return errorResult(0, new Object[]{"param", String.format(Locale.ENGLISH, "rtsp://%s%s", new Object[]{ipAddress, HttpRequest.urlEncode(path)})});
        }
        return errorResult(0, new Object[]{"param", String.format(Locale.ENGLISH, "http://%s%s", new Object[]{ipAddress, HttpRequest.urlEncode(path)})});
    }

    /**
     * Sends cmd 2001 with par=1 after the blocking event 59; handleFunctionStatus calls it when
     * status 1 arrives and the camera reads as idle.
     */
    @Override
    protected HashMap<String, Object> fetchStatus(int timeout) {
        dispatchEvent(59, null);
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s&par=%d", new Object[]{ipAddress, "2001", Integer.valueOf(1)}), timeout);
        if (sendRequest.errorCode == 0) {
            Iterator<XmlNode> it = sendRequest.items.iterator();
            String code = null;
            while (true) {
                if (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    if (xmlNode.tag.toLowerCase().equals("function.status")) {
                        code = xmlNode.value;
                        break;
                    }
                } else {
                    break;
                }
            }
            return errorResult(toErrorCode(code), new Object[0]);
        }
        return sendRequest.toMap();
    }

    /**
     * Answered from the tables built by loadSettings without any request. A key with no option
     * entry gives -2.
     */
    @Override
    protected HashMap<String, Object> queryStatus(String key, int timeout) {
        HashMap<String, Object> hashMap;
        if (key == null) {
            return errorResult(-5, new Object[0]);
        }
        String options = optionsMap.get(key);
        String permission = permissionMap.get(key);
        String limitLength = limitLengthMap.get(key);
        String limitChar = limitCharMap.get(key);
        Boolean allowEmptyPassword = allowEmptyPasswordMap.get(key);
        if (options != null) {
            hashMap = errorResult(0, "type", key, "param", options);
            if (permission != null) {
                hashMap.put("permission", permission);
            }
            if (limitLength != null) {
                hashMap.put("limit_length", limitLength);
            }
            if (limitChar != null) {
                hashMap.put("limit_character", limitChar);
            }
            if (allowEmptyPassword != null) {
                hashMap.put("allow_empty_password", allowEmptyPassword);
            }
            return hashMap;
        }
        return errorResult(-2, new Object[0]);
    }

    /**
     * Publishes a new latch at once, so every sendRequest from now on waits. A background thread
     * then makes up to three attempts, each after a 500 ms sleep with a 1 s connect timeout, or
     * about 4.5 s in all. Success pauses the latch so waiting requests retry, and the listener's
     * cancel() is called. Failure resumes it, marks the client disconnected and tears down.
     */
    @Override
    public void onClosed() {
        final WaitLatch latch = pendingTimer = new WaitLatch();
        // 连接断开后尝试重连三次
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Three attempts; the counter drops only after a failed connect that was not
                // interrupted by teardown.
                int i = 3;
                while (i != 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Cancelling every queued request makes them fail fast. sendRequest then waits
                    // on this latch and resends them once the socket is back.
                    httpClient.cancelAll();
                    // isDone is checked before, during and after each attempt so a fetchResult in
                    // progress stops the retries.
                    if (latch.isDone()) {
                        pendingTimer = null;
                        return;
                    } else if (tcpClient.connect(ipAddress, 3333, 1000)) {
                        // If teardown began during a successful connect, the new socket is closed
                        // again through fetchResult.
                        if (latch.isDone()) {
                            pendingTimer = null;
                            fetchResult(10000);
                            return;
                        }
                        // The field is cleared before pausing, so requests that check it
                        // afterwards go straight through while those already waiting see the pause
                        // and retry.
                        pendingTimer = null;
                        latch.pause();
                        if (listener != null) {
                            listener.cancel();
                        }
                        return;
                    } else if (latch.isDone()) {
                        pendingTimer = null;
                        return;
                    } else {
                        i--;
                    }
                }
                // All attempts failed. Resuming the latch ends the waits of pending requests,
                // which then return -3, before the session is torn down.
                pendingTimer = null;
                latch.resume();
                disconnected = true;
                fetchResult(0);
                // The listener is handed pause() and cleared so no later events are sent to it.
                if (listener != null) {
                    FileTransferHandler handler = listener;
                    listener = null;
                    handler.pause();
                }
            }
        }).start();
    }

    /**
     * Sends cmd 2001 with par=0 after the blocking event 59; handleFunctionStatus calls it when
     * status 2 arrives and the camera reads as recording.
     */
    @Override
    protected HashMap<String, Object> fetchInfo(int timeout) {
        dispatchEvent(59, null);
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s&par=%d", new Object[]{ipAddress, "2001", Integer.valueOf(0)}), timeout);
        if (sendRequest.errorCode == 0) {
            Iterator<XmlNode> it = sendRequest.items.iterator();
            String code = null;
            while (true) {
                if (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    if (xmlNode.tag.toLowerCase().equals("function.status")) {
                        code = xmlNode.value;
                        break;
                    }
                } else {
                    break;
                }
            }
            return errorResult(toErrorCode(code), new Object[0]);
        }
        return sendRequest.toMap();
    }

    /**
     * Converts the path to the camera's form before sending cmd 4003: "/CARDV/x.MP4" becomes
     * "A:\CARDV\x.MP4", which is then URL-encoded into str=. This is the reverse of the conversion
     * in queryValue and fetchConfig.
     */
    @Override
    protected HashMap<String, Object> queryInfo(String path, int timeout) {
        if (path == null) {
            return errorResult(-5, new Object[0]);
        }
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s&str=%s", new Object[]{ipAddress, "4003", HttpRequest.urlEncode(String.format(Locale.ENGLISH, "A:%s", new Object[]{path.replace("/", "\\")}))}), timeout);
        if (sendRequest.errorCode == 0) {
            Iterator<XmlNode> it = sendRequest.items.iterator();
            String code = null;
            while (true) {
                if (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    if (xmlNode.tag.toLowerCase().equals("function.status")) {
                        code = xmlNode.value;
                        break;
                    }
                } else {
                    break;
                }
            }
            return errorResult(toErrorCode(code), new Object[0]);
        }
        return sendRequest.toMap();
    }

    /**
     * Sends cmd 2016 and returns its Value node as the raw param; a missing Value gives -6.
     */
    @Override
    protected HashMap<String, Object> fetchData(int timeout) {
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "2016"}), timeout);
        if (sendRequest.errorCode == 0) {
            String code = null;
            String value = null;
            Iterator<XmlNode> it = sendRequest.items.iterator();
            while (it.hasNext()) {
                XmlNode xmlNode = it.next();
                String lowerCase = xmlNode.tag.toLowerCase();
                if (lowerCase.equals("function.status")) {
                    code = xmlNode.value;
                } else if (lowerCase.equals("function.value")) {
                    value = xmlNode.value;
                }
            }
            int errorCode = toErrorCode(code);
            if (errorCode == 0) {
                return value != null ? errorResult(0, "param", value) : errorResult(-6, new Object[0]);
            } else {
                return errorResult(errorCode, new Object[0]);
            }
        } else {
            return sendRequest.toMap();
        }
    }

    /**
     * Only the null check is done; a non-null path succeeds without any request.
     */
    @Override
    protected HashMap<String, Object> queryData(String path, int timeout) {
        if (path == null) {
            return errorResult(-5, new Object[0]);
        }
        return errorResult(0, new Object[0]);
    }

    /**
     * Sends cmd 1001 after event 59. The reply's file path is converted from "A:\..." to a slash
     * path, and any free picture count is returned as photo_free. Both are optional in a
     * successful result.
     */
    @Override
    protected HashMap<String, Object> fetchConfig(int timeout) {
        dispatchEvent(59, null);
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "1001"}), timeout);
        if (sendRequest.errorCode == 0) {
            Iterator<XmlNode> it = sendRequest.items.iterator();
            String code = null;
            String filePath = null;
            String freePicNum = null;
            while (it.hasNext()) {
                XmlNode xmlNode = it.next();
                String lowerCase = xmlNode.tag.toLowerCase();
                if (lowerCase.equals("function.status")) {
                    code = xmlNode.value;
                } else if (lowerCase.equals("function.file.fpath")) {
                    filePath = xmlNode.value;
                } else if (lowerCase.equals("function.freepicnum")) {
                    freePicNum = xmlNode.value;
                }
            }
            int errorCode = toErrorCode(code);
            if (errorCode == 0) {
                HashMap<String, Object> result = errorResult(0, new Object[0]);
                if (filePath != null) {
                    result.put("param", filePath.replace("A:", "").replace("\\", "/"));
                }
                if (freePicNum != null) {
                    result.put("photo_free", freePicNum);
                }
                return result;
            } else {
                return errorResult(errorCode, new Object[0]);
            }
        } else {
            return sendRequest.toMap();
        }
    }

    /**
     * Cancels thumbnail tasks for the path, keeping partial data; unlike setOption it passes false
     * as the last flag.
     */
    @Override
    protected void setConfig(String path, int timeout) {
        thumbDownloader.cancelTasks(null, null, path, true, false);
    }

    /**
     * Not provided for this camera; always -2.
     */
    @Override
    protected HashMap<String, Object> fetchState(int timeout) {
        return errorResult(-2, new Object[0]);
    }

    /**
     * Sends cmd 4005 after the encoded path. The String node is split on commas, and each part is
     * lowercased and stripped of its label and spaces. "Width: 1920, Height: 1080, FrameRate: 30,
     * Length: 60 sec" gives resolution "1920x1080", framerate "30" and duration "60".
     */
    protected HashMap<String, Object> getVideoInfo(String path, int timeout) {
        if (path == null) {
            return errorResult(-5, new Object[0]);
        }
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s%s/?custom=1&cmd=%s", new Object[]{ipAddress, HttpRequest.urlEncode(path), "4005"}), timeout);
        if (sendRequest.errorCode == 0) {
            String code = null;
            String info = null;
            Iterator<XmlNode> it = sendRequest.items.iterator();
            while (it.hasNext()) {
                XmlNode xmlNode = it.next();
                String lowerCase = xmlNode.tag.toLowerCase();
                if (lowerCase.equals("function.status")) {
                    code = xmlNode.value;
                } else if (lowerCase.equals("function.string")) {
                    info = xmlNode.value;
                }
            }
            int errorCode = toErrorCode(code);
            if (errorCode == 0) {
                if (info != null) {
                    String[] split = info.split(",");
                    String width = null;
                    String height = null;
                    String framerate = null;
                    String duration = null;
                    for (String part : split) {
                        String lowerCase2 = part.toLowerCase();
                        // The parts are tested in a fixed order, so a part containing both "width"
                        // and "height" counts as width.
                        if (lowerCase2.contains("width")) {
                            width = lowerCase2.replace("width:", "").replace(" ", "");
                        } else if (lowerCase2.contains("height")) {
                            height = lowerCase2.replace("height:", "").replace(" ", "");
                        } else if (lowerCase2.contains("framerate")) {
                            framerate = lowerCase2.replace("framerate:", "").replace(" ", "");
                        } else if (lowerCase2.contains("length")) {
                            duration = lowerCase2.replace("length:", "").replace(" ", "").replace("sec", "");
                        }
                    }
                    HashMap<String, Object> result = errorResult(0, new Object[0]);
                    // A resolution needs both halves; a lone width or height is dropped, while the
                    // other fields are added independently.
                    if (!(width == null || height == null)) {
                        result.put("resolution", width + "x" + height);
                    }
                    if (framerate != null) {
                        result.put("framerate", framerate);
                    }
                    if (duration != null) {
                        result.put("duration", duration);
                    }
                    return result;
                }
                return errorResult(-6, new Object[0]);
            } else {
                return errorResult(errorCode, new Object[0]);
            }
        } else {
            return sendRequest.toMap();
        }
    }

    /**
     * Sends cmd 3016 on a fresh queue, so neither a pending reconnect nor the disconnected flag
     * delays or blocks it; only the first status node matters.
     */
    @Override
    protected HashMap<String, Object> fetchNetwork(int timeout) {
        // 使用独立的请求队列，不受重连等待影响
        HttpResponse2 httpResponse2 = new CommandQueue().submit(new HttpResponse2(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "3016"})), timeout == -1 ? 10000 : timeout);
        CommandResponse commandResponse = new CommandResponse(httpResponse2);
        if (commandResponse.errorCode == 0) {
            Iterator<XmlNode> it = commandResponse.items.iterator();
            String code = null;
            while (true) {
                if (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    if (xmlNode.tag.toLowerCase().equals("function.status")) {
                        code = xmlNode.value;
                        break;
                    }
                } else {
                    break;
                }
            }
            return errorResult(toErrorCode(code), new Object[0]);
        }
        return commandResponse.toMap();
    }

    /**
     * Nothing to fetch for this camera; always succeeds.
     */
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

    /**
     * The listener's acknowledgement for events 34 and 59. Pausing modeTimer lets the thread
     * blocked in dispatchEvent go on before its 10 s limit.
     */
    @Override
    protected void reset(int eventCode) {
        if (eventCode == 34 || eventCode == 59) {
            WaitLatch latch = modeTimer;
            if (latch != null) {
                latch.pause();
            }
        }
    }

    /**
     * Sends cmd 2015 with par=1; setValueInternal calls it after a live setting, with only the
     * first status node mattering.
     */
    protected HashMap<String, Object> enableCapture(int timeout) {
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s&par=%d", new Object[]{ipAddress, "2015", Integer.valueOf(1)}), timeout);
        if (sendRequest.errorCode == 0) {
            Iterator<XmlNode> it = sendRequest.items.iterator();
            String code = null;
            while (true) {
                if (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    if (xmlNode.tag.toLowerCase().equals("function.status")) {
                        code = xmlNode.value;
                        break;
                    }
                } else {
                    break;
                }
            }
            return errorResult(toErrorCode(code), new Object[0]);
        }
        return sendRequest.toMap();
    }

    /**
     * Sends cmd 2015 with par=0. Only on success does it raise the blocking event 59, so the
     * listener hears of a stopped stream before the setting changes.
     */
    protected HashMap<String, Object> disableCapture(int timeout) {
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s&par=%d", new Object[]{ipAddress, "2015", Integer.valueOf(0)}), timeout);
        if (sendRequest.errorCode == 0) {
            Iterator<XmlNode> it = sendRequest.items.iterator();
            String code = null;
            while (true) {
                if (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    if (xmlNode.tag.toLowerCase().equals("function.status")) {
                        code = xmlNode.value;
                        break;
                    }
                } else {
                    break;
                }
            }
            int errorCode = toErrorCode(code);
            if (errorCode == 0) {
                dispatchEvent(59, null);
            }
            return errorResult(errorCode, new Object[0]);
        }
        return sendRequest.toMap();
    }

    /**
     * Builds the map of setting name to command code from the Cmd nodes of cmd 3002. Any Status
     * node ends parsing and its mapped code is returned in place of the gathered list.
     */
    protected HashMap<String, Object> getSettingList(int timeout) {
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "3002"}), timeout);
        if (sendRequest.errorCode == 0) {
            HashMap<String, Object> result = errorResult(0, new Object[0]);
            Iterator<XmlNode> it = sendRequest.items.iterator();
            while (it.hasNext()) {
                XmlNode xmlNode = it.next();
                String lowerCase = xmlNode.tag.toLowerCase();
                if (lowerCase.equals("function.status")) {
                    return errorResult(toErrorCode(xmlNode.value), new Object[0]);
                }
                if (lowerCase.equals("function.cmd")) {
                    String cmd = xmlNode.value;
                    // Names come from toSettingName, so codes sharing a name collapse into one
                    // entry holding the later code.
                    result.put(toSettingName(cmd), cmd);
                }
            }
            return result;
        }
        return sendRequest.toMap();
    }

    /**
     * Reads every camera-supplied option list with cmd 3031 and str=all. An item is a Cmd node
     * followed by (Index, Id) pairs. For example, Cmd 9985 with (0, "SHARP") and (1, "NORMAL")
     * stores "sharpness,sharp" to "0" and "sharpness,0" to "sharp", and gives options
     * "sharp;normal;". Each new Cmd and the end of the reply flush the previous item into both the
     * result and optionsMap.
     */
    protected HashMap<String, Object> loadOptionLists(int timeout) {
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s&str=all", new Object[]{ipAddress, "3031"}), timeout);
        if (sendRequest.errorCode == 0) {
            // Set as soon as the request succeeds; loadSettings assigns the final value from this
            // method's result.
            optionListLoaded = true;
            HashMap<String, Object> result = errorResult(0, new Object[0]);
            ArrayList<String> arrayList = new ArrayList<>();
            Iterator<XmlNode> it = sendRequest.items.iterator();
            String cmd = null;
            String id = null;
            String value;
            while (it.hasNext()) {
                XmlNode xmlNode = it.next();
                String lowerCase = xmlNode.tag.toLowerCase();
                if (lowerCase.equals("function.status")) {
                    return errorResult(toErrorCode(xmlNode.value), new Object[0]);
                }
                if (lowerCase.equals("list.item.cmd")) {
                    // The previous item is flushed only if it had at least one option, so a Cmd
                    // with no options leaves any existing optionsMap entry alone.
                    if (!(cmd == null || arrayList.size() == 0)) {
                        String options = "";
                        Iterator<String> it2 = arrayList.iterator();
                        while (it2.hasNext()) {
                            options = options + it2.next() + ";";
                        }
                        result.put(cmd, options);
                        optionsMap.put(cmd, options);
                        arrayList.clear();
                    }
                    cmd = toSettingName(xmlNode.value);
                } else if (lowerCase.equals("list.item.menulist.option.index")) {
                    id = xmlNode.value;
                } else if (lowerCase.equals("list.item.menulist.option.id")) {
                    value = xmlNode.value;
                    String displayValue;
                    if (!(id == null || cmd == null)) {
                        // The camera's Id text is normalised through the hard-coded tables (not
                        // the camera table), so "SHARP" is stored as "sharp".
                        displayValue = toDisplayValue(cmd, value, false);
                        valueToOptionMap.put(cmd + "," + displayValue, id);
                        optionIndexMap.put(cmd + "," + id, displayValue);
                        arrayList.add(displayValue);
                    }
                    // Cleared after each Id so an Id without its own Index is skipped rather than
                    // reusing the previous index.
                    id = null;
                }
            }
            if (cmd == null || arrayList.size() == 0) {
                return result;
            }
            String options = "";
            Iterator<String> it3 = arrayList.iterator();
            while (it3.hasNext()) {
                options = options + it3.next() + ";";
            }
            result.put(cmd, options);
            optionsMap.put(cmd, options);
            arrayList.clear();
            return result;
        }
        return sendRequest.toMap();
    }

    /**
     * Reads the video resolutions with cmd 3030. Each item's Name, Index and Size are completed by
     * its Framerate node. Size "1920*1080" with framerate "30" gives "1920x1080 30P". Both
     * translation maps and the option string are stored, and the string is also returned as param.
     */
    protected HashMap<String, Object> loadResolutionList(int timeout) {
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "3030"}), timeout);
        if (sendRequest.errorCode == 0) {
            ArrayList<String> arrayList = new ArrayList<>();
            String indexStr = null;
            String size = null;
            String name = null;
            String tag;
            Iterator<XmlNode> it = sendRequest.items.iterator();
            while (it.hasNext()) {
                XmlNode xmlNode = it.next();
                tag = xmlNode.tag.toLowerCase();
                if (tag.equals("function.status")) {
                    return errorResult(toErrorCode(xmlNode.value), new Object[0]);
                }
                if (tag.equals("list.item.name")) {
                    name = xmlNode.value;
                } else if (tag.equals("list.item.index")) {
                    indexStr = xmlNode.value;
                } else if (tag.equals("list.item.size")) {
                    size = xmlNode.value;
                } else if (tag.equals("list.item.framerate")) {
                    String framerate = xmlNode.value;
                    if (indexStr != null) {
                        String value = null;
                        String[] split;
                        if (size != null) {
                            // The '*' is escaped because split takes a regular expression.
                            split = size.split("\\*");
                            if (split.length == 2) {
                                try {
                                    value = Integer.parseInt(split[0]) + "x" + Integer.parseInt(split[1]) + " " + framerate + "P";
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // An unparsable or missing size falls back to the item's Name, or to ""
                        // when that is missing too.
                        if (value == null) {
                            if (name != null) {
                                value = name;
                            } else {
                                value = "";
                            }
                        }
                        valueToOptionMap.put("video_resolution," + value, "" + indexStr);
                        optionIndexMap.put("video_resolution," + indexStr, value);
                        arrayList.add(value);
                    }
                    // Cleared per item so one resolution's Name or Size does not leak into the
                    // next.
                    indexStr = null;
                    size = null;
                    name = null;
                }
            }
            String options = "";
            Iterator<String> it2 = arrayList.iterator();
            while (it2.hasNext()) {
                options = options + it2.next() + ";";
            }
            optionsMap.put("video_resolution", options);
            return errorResult(0, "param", options);
        }
        return sendRequest.toMap();
    }

    /**
     * Sends cmd 3023; connect treats any non-zero result as a failed connection.
     */
    protected HashMap<String, Object> getStorageStatus(int timeout) {
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "3023"}), timeout);
        if (sendRequest.errorCode == 0) {
            Iterator<XmlNode> it = sendRequest.items.iterator();
            String code = null;
            while (true) {
                if (it.hasNext()) {
                    XmlNode xmlNode = it.next();
                    if (xmlNode.tag.toLowerCase().equals("function.status")) {
                        code = xmlNode.value;
                        break;
                    }
                } else {
                    break;
                }
            }
            return errorResult(toErrorCode(code), new Object[0]);
        }
        return sendRequest.toMap();
    }

    /**
     * 获取相机的信息列表
     * @param timeout 超时时间
     * @return 相机的信息列表
     */
    protected HashMap<String, Object> getDeviceInfoMap(int timeout) {
        // Sends cmd 3012. The status node gives the result, the String node becomes fw_ver
        // (required, else -6), and every other node is stored under the last part of its tag,
        // lowercased. "Function.Chip" becomes "chip", which loadSettings reads.
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "3012"}), timeout);
        if (sendRequest.errorCode == 0) {
            LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
            String code = null;
            String fwVer = null;
            for (XmlNode xmlNode : sendRequest.items) {
                String lowerCase = xmlNode.tag.toLowerCase();
                if (lowerCase.equals("function.status")) {
                    code = xmlNode.value;
                } else if (lowerCase.equals("function.string")) {
                    fwVer = xmlNode.value;
                } else {
                    String tag = xmlNode.tag;
                    linkedHashMap.put(tag.substring(tag.lastIndexOf(".") + 1).toLowerCase(), xmlNode.value);
                }
            }
            int errorCode = toErrorCode(code);
            if (errorCode == 0) {
                if (fwVer != null) {
                    HashMap<String, Object> result = errorResult(0, "fw_ver", fwVer);
                    result.putAll(linkedHashMap);
                    return result;
                }
                return errorResult(-6, new Object[0]);
            }
            return errorResult(errorCode, new Object[0]);
        }
        return sendRequest.toMap();
    }

    /**
     * Sends cmd 2019 and takes the movie and photo links from the reply. The result is the
     * transport result, so a reply without link nodes still counts as success and leaves both
     * links as they were.
     */
    protected HashMap<String, Object> loadLiveViewLinks(int timeout) {
        CommandResponse sendRequest = sendRequest(String.format(Locale.ENGLISH, "http://%s/?custom=1&cmd=%s", new Object[]{ipAddress, "2019"}), timeout);
        if (sendRequest.errorCode == 0) {
            Iterator<XmlNode> it = sendRequest.items.iterator();
            while (it.hasNext()) {
                XmlNode xmlNode = it.next();
                String lowerCase = xmlNode.tag.toLowerCase();
                if (lowerCase.equals("list.movieliveviewlink")) {
                    this.movieLiveViewLink = xmlNode.value;
                    // The stream kind follows the camera's link: any URL starting with "http"
                    // means HTTP live view.
                    this.httpStream = this.movieLiveViewLink.startsWith("http");
                } else if (lowerCase.equals("list.photoliveviewlink")) {
                    this.photoLiveViewLink = xmlNode.value;
                }
            }
        }
        return sendRequest.toMap();
    }

    /**
     * Adds the parsed XML nodes to a transport response. Callers read items only when errorCode is
     * 0, and the error-only constructor leaves them null.
     */
    private class CommandResponse extends HttpResponse2 {
        public ArrayList<XmlNode> items;

        /**
         * Builds a failure with no reply body, used for the -26 and -3 answers in sendRequest.
         */
        public CommandResponse(int errorCode, Object... objArr) {
            super(errorCode, objArr);
        }

        public CommandResponse(HttpResponse2 httpResponse2) {
            super(httpResponse2);
            if (httpResponse2.errorCode == 0) {
                // The body is parsed only after a transport success; a body that does not parse
                // turns the response into -6 so callers never see null items with a zero code.
                this.items = XmlParser.parse(httpResponse2.toString());
                if (items == null) {
                    super.setErrorAndParams(-6, new Object[0]);
                }
            }
        }
    }
}

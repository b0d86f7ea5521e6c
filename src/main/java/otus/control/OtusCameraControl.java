/*
 * Controls a camera over a framed binary TCP protocol and exposes its settings, status and files
 * as HashMaps that carry an errorCode entry. Each outgoing command is built into a frame with the
 * session's system id, socket id and end id, then sent through a CommandQueue that pairs it with
 * its reply by a "type,commandId" key. The reply's first data byte is mapped to a library error
 * code. A data listener on the SocketClient reassembles frames, hands replies to the queue and
 * turns notifications into listener events; it also finishes the connect handshake by storing the
 * session ids. connect() must run first: it opens the socket, waits for the handshake, and then
 * initializeCamera probes the firmware, status tags and settings, filling the capability fields
 * that later queries and sets read. When the socket closes, onClosed starts a background
 * reconnect, and its connectLock makes every sender wait for the outcome; directory listings and
 * downloads go over HTTP to the same host.
 */
package otus.control;

import android.content.Context;
import android.net.Uri;

import app.device.net.HttpRequest;
import app.device.net.Logger;
import app.device.net.SocketClient;
import app.device.net.WaitLatch;
import app.device.net.WifiHelper;
import app.transfer.FileTransferHandler;
import app.transfer.TransferStatus;
import app.wifi.NetworkManager;
import app.wifi.Transport;
import transfer.queue.CommandQueue;
import transfer.queue.DownloadTask;
import transfer.queue.HttpResponse2;
import transfer.queue.TransferQueue;
import transfer.queue.TransferTask;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One instance per camera connection. The capability fields below are filled during connect and
 * then shape how later reads, writes and option lists behave, so most public calls only make sense
 * after a successful connect.
 */
public class OtusCameraControl extends Transport implements TransferQueue.QueueListener, SocketClient.CloseListener {
    /**
     * Receives status events and transfer progress. It is set to null and paused when a reconnect
     * gives up, or when a Wi-Fi-related set forces the session to drop.
     */
    private FileTransferHandler listener;
    private SocketClient tcpClient;
    /**
     * Socket id taken from the handshake notification. -1 means there is no session, and
     * sendCommandWithRetry then returns -3 without sending anything.
     */
    private byte sessionCode;
    /**
     * System id from the handshake notification. It is copied into the header of every outgoing
     * frame and set to null by resetState.
     */
    private byte[] sessionId;
    /**
     * End id from the handshake notification. It is written into the last four bytes of every
     * outgoing frame.
     */
    private byte[] sessionToken;
    /**
     * Provides the network BSSID and the gateway address. These are used for the reconnect network
     * check, the discovery-name rule and the wifi_mode fallback.
     */
    private WifiHelper networkMonitor;
    /**
     * Pairs each sent command with its reply by key. It is cancelled as a whole on disconnect and
     * before each reconnect attempt, and it also carries the HTTP directory request in queryValue.
     */
    private CommandQueue commandChannel;
    /**
     * Queue for full-file HTTP downloads. It is cancelled on disconnect and by setOption.
     */
    private TransferQueue mediaDownloader;
    /**
     * Queue for thumbnail tasks. setConfig and isSupported look at it, and disconnect cancels it.
     */
    private TransferQueue thumbDownloader;
    /**
     * Handshake latch, set only while connect or a reconnect attempt is waiting. The receiver
     * pauses it when a type-2 notification with command id 0 arrives; it stores -7 or -34 and
     * resumes it for ids 9 and 13.
     */
    private WaitLatch responseLock;
    /**
     * Non-null while the reconnect thread from onClosed runs. Senders wait on it and treat a
     * paused latch as a successful reconnect; any other end makes them return -3.
     */
    private WaitLatch connectLock;
    /**
     * Latch that notifyListener blocks on for events 34 and 59. reset() with the same event
     * releases it, and so does disconnect; otherwise the wait ends after 15 s.
     */
    private WaitLatch stopLock;
    /**
     * Armed by fetchConfig for a photo burst and otherwise null. handleNotification pauses it when
     * a count of 1 arrives and resumes it on any other count, and fetchConfig treats the pause as
     * the end of the burst.
     */
    private WaitLatch photoBurstLock;
    /**
     * Bytes of a frame that is not yet complete. They are kept across socket reads until enough
     * data arrives to parse a whole frame.
     */
    private byte[] pendingBytes;
    /**
     * Camera host from connect, without the port. The stream, HTTP and reconnect addresses are all
     * built from it.
     */
    private String host;
    /**
     * Control port, 9002 unless connect was given "host:port". Any other value shifts the stream
     * and HTTP ports and makes the stream use TCP.
     */
    private int port;
    /**
     * BSSID recorded after a successful connect. The reconnect loop gives up as soon as the
     * current BSSID is known and differs from it.
     */
    private String connectedSsid;
    /**
     * Flag passed to connect. At the end of initializeCamera, true requires the record switch to
     * be on and false requires it to be off.
     */
    private boolean encrypted;
    /**
     * Cleared by fetchResult's disconnect. A connect loop that is still running checks it and
     * gives up instead of retrying.
     */
    private boolean connecting;
    /**
     * Gate for notifyListener: text notifications reach the listener only after initializeCamera
     * has succeeded and this is set.
     */
    private boolean connected;
    /**
     * Permission string per setting name, collected in initializeCamera. queryParam uses it to
     * return an empty value instead of -5 for types marked "setonly".
     */
    private HashMap<String, String> permissions;
    /**
     * Set by notification command id 11 and cleared at the start of every set. If it is set when a
     * set succeeds, the session is dropped and the caller gets "reset_immediate".
     */
    private boolean needsReconnect;
    /**
     * Option lists loaded from the extended status-tag query, each split on ';'. A stored
     * photo_resolution or language byte is an index into the matching array, so these arrays must
     * be loaded before those values can be read or written.
     */
    private String[] supportedResolutions;
    private String[] supportedPhotoResolutions;
    private String[] supportedLanguages;
    private String[] supportedCyclicOptions;
    /**
     * Decides which name fisheye value 2 carries: "full_dewarp" under "2s1s" and "half_dewarp"
     * otherwise. Both parseTagValue and encodeParamValue read it, so it must be set before fisheye
     * values are parsed.
     */
    private String dualMode;
    /**
     * Mirrors the last pip_style the camera accepted. queryParam answers pip_style from it instead
     * of asking the camera.
     */
    private boolean pipStyleSingle;
    /**
     * Set when the camera reports fisheye masks in status tags 33 or 34. Only then does
     * initializeCamera ask for dual_mode.
     */
    private boolean hasFisheyeMask;
    /**
     * Bit i set means fisheye option i is offered by queryStatus. The photo mask works the same
     * way for photo_fisheye_mode.
     */
    private int videoFisheyeMask;
    private int photoFisheyeMask;
    /**
     * Bits 1, 2 and 4 enable the three rtmp_stream_id_* settings in getAllSettings. Bit 1 also
     * enables reading rtmp_stream_id.
     */
    private int rtmpFlags;
    /**
     * Bit 1 enables every p2p setting in getAllSettings, together with the two p2p feature flags.
     */
    private int p2pFlags;
    /**
     * Bit 1 lets queryStatus offer video for mode, and bit 2 lets it offer photo.
     */
    private int settableFlags;
    /**
     * Bits 1, 2, 4 and 8 switch the four playback and download features. queryParam reports them
     * as on or off, and getAllSettings lists the ones that are off.
     */
    private int wifiFeatureFlags;
    /**
     * Read from the set_get_command_count field during initializeCamera. getAllSettings,
     * updateBonjourName, fetchNetwork and the status-tag parser compare it against thresholds to
     * enable features.
     */
    private int firmwareVersion;
    /**
     * Capability switches derived from firmwareVersion in getAllSettings. resetState does not
     * clear them, so they keep their values until the next initialization sets them again.
     */
    private boolean legacyWifiStation;
    private boolean wifiStationSupported;
    private boolean rtmpSupported;
    private boolean rtmpV2Supported;
    private boolean wifiModeQuerySupported;
    private boolean p2pDomainV2Supported;
    private boolean longStreamIdSupported;
    private boolean chinaP2pSupported;
    /**
     * Set by disconnect and cleared by connect. Once it is set, sendCommandWithRetry returns -26
     * even for a reply that was already received.
     */
    private boolean stopped;

    /**
     * Fills the same defaults that resetState later restores, so option lists and flags have
     * values before any camera has been probed. The capability booleans and firmwareVersion are
     * only set here and by the initialization path.
     */
    protected OtusCameraControl(Context context, MdnsSession session) {
        stopped = false;
        dualMode = "1s1s";
        pipStyleSingle = true;
        hasFisheyeMask = false;
        videoFisheyeMask = 911;
        photoFisheyeMask = 911;
        firmwareVersion = 0;
        legacyWifiStation = false;
        rtmpSupported = false;
        rtmpV2Supported = false;
        wifiModeQuerySupported = false;
        wifiStationSupported = false;
        p2pDomainV2Supported = false;
        longStreamIdSupported = false;
        chinaP2pSupported = false;
        rtmpFlags = 7;
        p2pFlags = 1;
        settableFlags = 3;
        wifiFeatureFlags = 15;
        connecting = false;
        networkMonitor = WifiHelper.getInstance(context);
        this.tcpClient = session.socket;
        sessionCode = -1;
        tcpClient = new SocketClient();
        commandChannel = new CommandQueue();
        mediaDownloader = new TransferQueue(context, this);
        thumbDownloader = new TransferQueue(context, this);
        permissions = new HashMap<>();
    }

    /**
     * Sends one command and waits for its reply. replyType and replyId form the reply key, and
     * timeout is in ms, with -1 meaning 15000. Returns code -26 once stopped, and -3 when
     * there is no session yet or a reconnect did not end in success.
     */
    private OtusCommand sendCommandWithRetry(int channel, int commandID, byte[] param, int replyType, int replyId, int timeout) {
        // The session fields are copied to locals once, so the checks and the frame below use ids
        // from the same moment even if another thread resets or replaces them in between.
        byte socketId = this.sessionCode;
        byte[] systemId = this.sessionId;
        byte[] endId = this.sessionToken;

        // A stopped session is checked before the missing-session case, so after disconnect
        // callers always see -26 and never -3.
        if (this.stopped) {
            return new OtusCommand(-26);
        } else if (socketId == -1 || systemId == null || endId == null) {
            return new OtusCommand(-3);
        }

        // While a reconnect is running, wait for it and send again afterwards
        WaitLatch myLock = this.connectLock;
        // Example: with timeout -1 the caller waits 15000 ms for the reconnect. If the reconnect
        // thread resumes the latch or the wait runs out, isPaused is false and -3 is returned. On
        // success the call starts again and reads the new session ids.
        if (myLock != null) {
            int wait = timeout == -1 ? 15000 : timeout;
            myLock.awaitTimeout(wait);
            if (!myLock.isPaused()) {
                return new OtusCommand(-3);
            }
            return this.sendCommandWithRetry(channel, commandID, param, replyType, replyId, timeout);
        }

        // The reply key must be built exactly as the receiver builds it. For example, replyType 1
        // and replyId 5 give "1,5", which matches a reply frame of type 1 with command id 5.
        String key = String.format(Locale.ENGLISH, "%s,%s", replyType, replyId);
        OtusCommand cmd = new OtusCommand(systemId, socketId, OtusCameraControl.toByte(channel), OtusCameraControl.toByte(commandID), param, endId);
        // Blocks until the matching reply arrives, the timeout passes or the queue is cancelled. A
        // non-zero errorCode on the result marks the failure.
        HttpResponse2 result = this.commandChannel.submitWithConnection(this.tcpClient, cmd, timeout == -1 ? 15000 : timeout, key);

        // A reconnect may have begun while this command was in flight. If the reconnect succeeds,
        // a failed command is sent again on the new session and a successful reply is kept; if it
        // fails, -3 is returned.
        WaitLatch reconnectLock = this.connectLock;
        if (reconnectLock != null) {
            int wait = timeout == -1 ? 15000 : timeout;
            reconnectLock.awaitTimeout((long)wait);
            if (!reconnectLock.isPaused()) return new OtusCommand(-3);
            else if (result.errorCode != 0) return this.sendCommandWithRetry(channel, commandID, param, replyType, replyId, timeout);
        }

        // A disconnect during the wait takes priority over any reply, so callers never act on data
        // from a session that has already ended.
        return this.stopped ? new OtusCommand(-26) : new OtusCommand(result);
    }

    /**
     * Reply keys are "1,<replyId>", so replyId must be the command id the camera uses in its
     * reply. timeout is in ms, with -1 meaning 15000.
     */
    private OtusCommand sendCommand(int commandID, byte[] param, int replyId, int timeout) {
        return this.sendCommandWithRetry(0, commandID, param, 1, replyId, timeout);
    }

    /**
     * Keeps only the low 8 bits: 200 becomes the byte -56, 256 becomes 0, and -3 becomes 0xFD.
     */
    private static byte toByte(int code) {
        return (byte) code;
    }

    // Little-endian encoding of value into length bytes
    private static byte[] toBytes(int value, int length) {
        byte[] buffer = new byte[length];
        for (int i = 0; i < length; i++) {
            // Stops as soon as value reaches 0, leaving the remaining bytes at zero. For example,
            // 300 in two bytes gives {44, 1}. Higher bytes that do not fit are dropped, so 70000
            // in two bytes gives {112, 17}. A negative value fills only the first byte with its
            // low 8 bits, e.g. -7 gives 249 unsigned.
            if (value == 0) break;
            buffer[i] = toByte(value % 256);
            value /= 256;
        }
        return buffer;
    }

    private static int unsigned(byte value) {
        // Maps a byte to the range 0..255, e.g. -1 becomes 255, so lengths and counts read from
        // frames are never negative.
        return value & 255;
    }

    // Little-endian decoding of length bytes starting at offset
    private static int bytesToInt(byte[] data, int offset, int length) {
        int result = 0;
        // Stops at the end of data, so an array shorter than length yields only the bytes that are
        // present. Example: {44, 1} gives 44 + 1 × 256 = 300.
        for (int i = 0; i < length && offset + i < data.length; i++) {
            result = (int)((double)result + (double)unsigned(data[offset + i]) * Math.pow(256.0, i));
        }
        return result;
    }

    private static String bytesToString(byte[] data, int offset, int length) {
        // Returns "" instead of throwing when the offset is out of range or the length is not
        // positive, and shortens a length that runs past the end. trim() also removes the zero
        // padding written by toPaddedBytes, because NUL is below the space character.
        if (offset < 0 || offset >= data.length || length <= 0) {
            return "";
        }
        length = Math.min(length, data.length - offset);
        // The text is decoded as UTF-8 to match toUtf8Bytes on the sending side.
        return new String(data, offset, length, Charset.forName("UTF-8")).trim();
    }

    private static byte[] toUtf8Bytes(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Builds a fixed-width field: the UTF-8 bytes are cut at maxLength and the rest stays zero.
     * For example, "abc" with width 16 gives 3 text bytes followed by 13 zeros. The cut counts
     * bytes, so a multi-byte character can be split at the edge.
     */
    private static byte[] toPaddedBytes(String text, int maxLength) {
        byte[] result = new byte[maxLength];
        byte[] utf8 = OtusCameraControl.toUtf8Bytes(text);
        int len = maxLength >= utf8.length ? utf8.length : maxLength;
        System.arraycopy(utf8, 0, result, 0, len);
        return result;
    }

    /**
     * Every reply's data starts with this status byte. Both 0 and 12 count as success, several
     * bytes share one library code, and any unlisted byte becomes -1.
     */
    private static int toErrorCode(byte value) {
        switch (unsigned(value)) {
            case 0: return 0;
            case 1: return -5;
            case 2: return -2;
            case 3: return -4;
            case 4: return -30;
            case 5:
            case 6: return -12;
            case 7: return -14;
            case 8: return -27;
            case 9: return -15;
            case 10: return -9;
            case 11: return -14;
            case 12: return 0;
            case 13: return -32;
            case 14: return -13;
            case 15: return -33;
            case 16: return -13;
            default: return -1;
        }
    }

    /**
     * Turns a raw setting value at offset into the display string that callers see and that
     * encodeParamValue accepts back. Callers pass offset 1 for get replies, where byte 0 is the
     * status, and offset 0 for tag data. Any value without a matching branch falls through to the
     * end, which logs the name and returns the remaining bytes as trimmed text.
     */
    private String parseTagValue(String paramName, byte[] data, int offset) {
        if (paramName.equals("status")) {
            if (data[offset] == 0) return "idle";
            if (data[offset] == 1) return "record";
        } else if (paramName.equals("mode")) {
            // Mode bytes 0 and 1 both read as "video", and 2 and 3 both read as "photo".
            // encodeParamValue writes 1 and 3 for the names "video_timelapse" and
            // "photo_selftimer".
            if (data[offset] == 0) return "video";
            if (data[offset] == 1) return "video";
            if (data[offset] == 2) return "photo";
            if (data[offset] == 3) return "photo";
        } else {
            if (paramName.equals("video_fisheye_mode") || paramName.equals("photo_fisheye_mode")) {
                if (data[offset] == 0) return "single_fisheye";
                if (data[offset] == 1) return "360_all";
                // The name for value 2 depends on dualMode, so the same byte reads as
                // "full_dewarp" under "2s1s" and as "half_dewarp" otherwise.
                if (data[offset] == 2) return this.dualMode.equals("2s1s") ? "full_dewarp" : "half_dewarp";
                if (data[offset] == 3) return "2in1";
                if (data[offset] == 4) return "p360_half";
                if (data[offset] == 5) return "p180_all";
                if (data[offset] == 6) return "p180_one";
                if (data[offset] == 7) return "normal";
                if (data[offset] == 8) return "3in1";
                if (data[offset] == 9) return "4in1";
                if (data[offset] == 10) return "1r";
                if (data[offset] == 11) return "1o";
                if (data[offset] == 12) return "full_dewarp";
                if (data[offset] == 13) return "180_front";
                if (data[offset] == 14) return "180_back";
                if (data[offset] == 15) return "car_mode";
            } else if (paramName.equals("video_support_resolution")) {
                // The layout is a count byte followed by count entries, each a 2-byte width and a
                // 2-byte height in little-endian order. Example: count 1 with bytes 128, 7, 56, 4
                // gives "1920x1080;". The trailing ';' is what queryStatusTags splits on.
                int count = OtusCameraControl.unsigned(data[offset]);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    int base = offset + 1 + i * 4;
                    int w = OtusCameraControl.bytesToInt(data, base, 2);
                    int h = OtusCameraControl.bytesToInt(data, base + 2, 2);
                    sb.append(w).append("x").append(h).append(";");
                }
                return sb.toString();
            } else if (paramName.equals("video_resolution")) {
                // The current resolution is the same 4-byte width-then-height pair without a
                // count, e.g. 128, 7, 56, 4 gives "1920x1080".
                int w = OtusCameraControl.bytesToInt(data, offset, 2);
                int h = OtusCameraControl.bytesToInt(data, offset + 2, 2);
                return w + "x" + h;
            } else {
                if (paramName.equals("video_quality") || paramName.equals("photo_quality")) {
                    // Only the bytes 30, 50 and 70 have names. Any other value is shown as the
                    // little-endian number formed by all the remaining bytes.
                    if (data[offset] == 30) return "super fine";
                    if (data[offset] == 50) return "fine";
                    if (data[offset] == 70) return "normal";
                    return String.valueOf(OtusCameraControl.bytesToInt(data, offset, data.length - offset));
                }
                if (paramName.equals("video_wdr") || paramName.equals("auto_record") ||
                    paramName.equals("video_motion_det") || paramName.equals("video_cyclic") ||
                    paramName.equals("video_stamp") || paramName.equals("video_timelapse") ||
                    paramName.equals("photo_fisheye_mode") || paramName.equals("photo_wdr") ||
                    paramName.equals("button_sound") || paramName.equals("sensor_rotate")) {
                    if (data[offset] == 0) return "off";
                    if (data[offset] == 1) return "on";
                }
                else if (paramName.equals("video_audio")) {
                    // video_audio is inverted compared with the other switches: byte 0 means on
                    // and byte 1 means off, and encodeParamValue writes the same inverted bytes.
                    if (data[offset] == 0) return "on";
                    if (data[offset] == 1) return "off";
                }
                else if (paramName.equals("video_loop_record_duration") || paramName.equals("video_time_lapse_interval") ||
                         paramName.equals("video_delay_power_off") || paramName.equals("photo_selftimer") ||
                         paramName.equals("auto_poweroff") || paramName.equals("auto_screen_poweroff")) {
                    // The value is read over all remaining bytes. Whole minutes are shown in
                    // minutes: 180 gives "3 min", while 45 gives "45 sec" and 90 gives "90 sec". 0
                    // gives "off".
                    int n = OtusCameraControl.bytesToInt(data, offset, data.length - offset);
                    if (n == 0) return "off";
                    if (n > 0 && n % 60 == 0) return (n / 60) + " min";
                    return n + " sec";
                }
                else if (paramName.equals("photo_burst")) {
                    // A burst of a single photo reads as "off". encodeParamValue turns "off" back
                    // into 1.
                    int n = OtusCameraControl.bytesToInt(data, offset, data.length - offset);
                    if (n == 1) return "off";
                    return String.valueOf(n);
                }
                else if (paramName.equals("sensor_sensitivity")) {
                    if (data[offset] == 0) return "off";
                    if (data[offset] == 1) return "level1";
                    if (data[offset] == 2) return "level2";
                    if (data[offset] == 3) return "level3";
                    if (data[offset] == 4) return "level4";
                    return String.valueOf(OtusCameraControl.bytesToInt(data, offset, data.length - offset));
                }
                else if (paramName.equals("video_ev") || paramName.equals("photo_ev")) {
                    // The byte is a signed count of tenths: 20 gives "+2.0", -7 gives "-0.7", and
                    // 0 gives "0.0" without a sign.
                    if (data[offset] > 0) return String.format(Locale.ENGLISH, "+%.1f", ((float)data[offset]) / 10f);
                    return String.format(Locale.ENGLISH, "%.1f", ((float)data[offset]) / 10f);
                }
                else if (paramName.equals("photo_support_resolution")) {
                    // The layout is a count byte followed by one byte per option. For example, 12
                    // and 16 give "12M;16M;". queryStatusTags splits this into
                    // supportedPhotoResolutions, and the stored photo_resolution byte is an index
                    // into that array.
                    int count = OtusCameraControl.unsigned(data[offset]);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < count; i++) {
                        int value = OtusCameraControl.bytesToInt(data, offset + 1 + i, 1);
                        sb.append(value).append("M;");
                    }
                    return sb.toString();
                }
                else if (paramName.equals("photo_resolution")) {
                    if (supportedPhotoResolutions != null && data[offset] < supportedPhotoResolutions.length) {
                        return supportedPhotoResolutions[OtusCameraControl.unsigned(data[offset])];
                    }
                }
                else if (paramName.equals("photo_stamp")) {
                    if (data[offset] == 0) return "off";
                    if (data[offset] == 1) return "date/time";
                    if (data[offset] == 2) return "date";
                }
                else if (paramName.equals("system_support_language")) {
                    // The layout is a count byte followed by count tags, each 16 zero-padded
                    // bytes. Known tags are shortened to the codes below, e.g. "de-DE" becomes
                    // "DE". Unknown tags pass through trimmed. The resulting list feeds
                    // supportedLanguages, whose index is the stored language byte.
                    int count = OtusCameraControl.unsigned(data[offset]);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < count; i++) {
                        String lang = OtusCameraControl.bytesToString(data, offset + 1 + i * 16, 16);

                        // The comparison ignores case, so "ZH-CN" and "zh-cn" both map to "SC".
                        if (lang.equalsIgnoreCase("en")) lang = "EN";
                        else if (lang.equalsIgnoreCase("ar")) lang = "AR";
                        else if (lang.equalsIgnoreCase("bg-BG")) lang = "BG";
                        else if (lang.equalsIgnoreCase("ca")) lang = "CA";
                        else if (lang.equalsIgnoreCase("cs-CZ")) lang = "CS";
                        else if (lang.equalsIgnoreCase("da-DK")) lang = "DA";
                        else if (lang.equalsIgnoreCase("de-DE")) lang = "DE";
                        else if (lang.equalsIgnoreCase("es-ES")) lang = "ES";
                        else if (lang.equalsIgnoreCase("fi-FI")) lang = "FI";
                        else if (lang.equalsIgnoreCase("fr-FR")) lang = "FR";
                        else if (lang.equalsIgnoreCase("he-IL")) lang = "HE";
                        else if (lang.equalsIgnoreCase("hu-HU")) lang = "HU";
                        else if (lang.equalsIgnoreCase("id-ID")) lang = "ID";
                        else if (lang.equalsIgnoreCase("it-IT")) lang = "IT";
                        else if (lang.equalsIgnoreCase("ja-JP")) lang = "JA";
                        else if (lang.equalsIgnoreCase("ka-GE")) lang = "KA";
                        else if (lang.equalsIgnoreCase("ko-KR")) lang = "KO";
                        else if (lang.equalsIgnoreCase("mn-MN")) lang = "MN";
                        else if (lang.equalsIgnoreCase("nl-NL")) lang = "NL";
                        else if (lang.equalsIgnoreCase("pl-PL")) lang = "PL";
                        else if (lang.equalsIgnoreCase("pt-PT")) lang = "PT";
                        else if (lang.equalsIgnoreCase("pt-br")) lang = "BR";
                        else if (lang.equalsIgnoreCase("ro-RO")) lang = "RO";
                        else if (lang.equalsIgnoreCase("ru-RU")) lang = "RU";
                        else if (lang.equalsIgnoreCase("sk-SK")) lang = "SK";
                        else if (lang.equalsIgnoreCase("sl-SI")) lang = "SL";
                        else if (lang.equalsIgnoreCase("sq-AL")) lang = "SQ";
                        else if (lang.equalsIgnoreCase("sv-SE")) lang = "SV";
                        else if (lang.equalsIgnoreCase("te-IN")) lang = "TE";
                        else if (lang.equalsIgnoreCase("th-TH")) lang = "TH";
                        else if (lang.equalsIgnoreCase("tr-TR")) lang = "TR";
                        else if (lang.equalsIgnoreCase("vi-VN")) lang = "VI";
                        else if (lang.equalsIgnoreCase("zh-tw")) lang = "TC";
                        else if (lang.equalsIgnoreCase("zh-cn")) lang = "SC";
                        sb.append(lang).append(";");
                    }
                    return sb.toString();
                }
                else if (paramName.equals("language")) {
                    // A language is stored as an index into the list taken from the extended
                    // status tags. Before that list is loaded, the value falls through to raw
                    // text.
                    if (supportedLanguages != null && data[offset] < supportedLanguages.length) {
                        return supportedLanguages[OtusCameraControl.unsigned(data[offset])];
                    }
                }
                else if (paramName.equals("camera_clock")) {
                    // Seven bytes: a 2-byte little-endian year, then one byte each for month, day,
                    // hour, minute and second. encodeParamValue writes the same layout from
                    // "yyyy-MM-dd HH:mm:ss".
                    int year = OtusCameraControl.bytesToInt(data, offset, 2);
                    int month = OtusCameraControl.bytesToInt(data, offset + 2, 1);
                    int day = OtusCameraControl.bytesToInt(data, offset + 3, 1);
                    int hour = OtusCameraControl.bytesToInt(data, offset + 4, 1);
                    int minute = OtusCameraControl.bytesToInt(data, offset + 5, 1);
                    int second = OtusCameraControl.bytesToInt(data, offset + 6, 1);
                    return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
                }
                else if (paramName.equals("timestamp_format")) {
                    if (data[offset] == 0) return "YYMMDD";
                    if (data[offset] == 1) return "MMDDYY";
                    if (data[offset] == 2) return "DDMMYY";
                }
                else if (paramName.equals("battery_level")) {
                    // When the second byte is 1 the result is "-1" regardless of the first byte.
                    // Otherwise, level bytes 0 to 3 map to "25" through "100", and 4, 5 and 6 map
                    // to "-1", "0" and "5".
                    if (data[offset + 1] == 1) return "-1";
                    if (data[offset] == 0) return "25";
                    if (data[offset] == 1) return "50";
                    if (data[offset] == 2) return "75";
                    if (data[offset] == 3) return "100";
                    if (data[offset] == 4) return "-1";
                    if (data[offset] == 5) return "0";
                    if (data[offset] == 6) return "5";
                }
                else if (paramName.equals("card_status")) {
                    if (data[offset] == 0) return "inserted";
                    if (data[offset] == 1) return "removed";
                    if (data[offset] == 2) return "full";
                    if (data[offset] == 3) return "error";
                    if (data[offset] == 4) return "preparing";
                }
                else if (paramName.equals("camera_total")) {
                    // One status block holds the card state byte, a 4-byte total and a 4-byte free
                    // size, both counted in units of 1048576 bytes. The long factor keeps the
                    // product out of int overflow; e.g. 30000 gives 31457280000. card_status,
                    // camera_total and camera_free all read this same block.
                    long value = 1048576L * OtusCameraControl.bytesToInt(data, offset + 1, 4);
                    return String.valueOf(value);
                }
                else if (paramName.equals("camera_free")) {
                    long value = 1048576L * OtusCameraControl.bytesToInt(data, offset + 5, 4);
                    return String.valueOf(value);
                }
                else if (paramName.equals("light_frequency")) {
                    // The number is shown with "Hz" appended, e.g. byte 50 gives "50Hz", which is
                    // one of the two values encodeParamValue accepts.
                    int n = OtusCameraControl.bytesToInt(data, offset, data.length - offset);
                    return n + "Hz";
                }
                else if (paramName.equals("dual_mode")) {
                    // Unknown bytes read as "1s1s", the same default that resetState restores.
                    if (data[offset] == 0) return "1s1s";
                    if (data[offset] == 1) return "2s1s";
                    if (data[offset] == 2) return "2s2s";
                    return "1s1s";
                }
                else if (paramName.equals("pip_style")) {
                    if (data[offset] == 0) return "1T1F";
                    if (data[offset] == 1) return "2T2F";
                }
                else if (paramName.equals("rtmp_status")) {
                    // Two bytes: the service type, then the connection state, joined as
                    // "type|status". queryParam and getAllSettings split this on '|' and count
                    // streaming as enabled only when neither part is "off" or "disconnect".
                    String type = "off";
                    if (data[offset] == 1) type = "youtube";
                    else if (data[offset] == 2) type = "easylive";
                    else if (data[offset] == 3) type = "facebook";
                    String status = "disconnect";
                    if (data[offset + 1] == 1) status = "connecting";
                    else if (data[offset + 1] == 2) status = "connected";
                    else if (data[offset + 1] == 3) status = "reconnecting";
                    else if (data[offset + 1] == 4) status = "streaming_fail";
                    return String.format(Locale.ENGLISH, "%s|%s", type, status);
                }
                else if (paramName.equals("bonjour_discovery_name") || paramName.equals("p2p_domain_otus") || paramName.equals("p2p_domain_otus_china")) {
                    // A length byte followed by that many bytes of UTF-8 text. encodeParamValue
                    // writes the discovery name in the same form.
                    int len = OtusCameraControl.bytesToInt(data, offset, 1);
                    return OtusCameraControl.bytesToString(data, offset + 1, len);
                }
                else if (paramName.equals("video_support_cyclic")) {
                    int count = OtusCameraControl.unsigned(data[offset]);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < count; i++) {
                        // A count byte followed by 2-byte durations, each formatted like a loop
                        // duration. For example, 60 and 180 give "1 min;3 min;", and these strings
                        // become the video_cyclic options in queryStatus.
                        int duration = OtusCameraControl.bytesToInt(data, offset + 1 + i * 2, 2);
                        sb.append(this.formatOption("video_loop_record_duration", duration)).append(";");
                    }
                    return sb.toString();
                }
                else if (paramName.equals("wifi_mode")) {
                    if (data[offset] == 0) return "off";
                    if (data[offset] == 1) return "ap";
                    if (data[offset] == 2) return "station";
                }
                else if (paramName.equals("wifi_station_ssid") || paramName.equals("wifi_station_password")) {
                    // legacyWifiStation selects a length-prefixed string; otherwise the value is a
                    // fixed 16-byte zero-padded field. This matches the two write forms in
                    // encodeParamValue.
                    if (this.legacyWifiStation) {
                        int len = OtusCameraControl.bytesToInt(data, offset, 1);
                        return OtusCameraControl.bytesToString(data, offset + 1, len);
                    }
                    return OtusCameraControl.bytesToString(data, offset, 16);
                }
                else if (paramName.equals("p2p_uid")) {
                    // One leading byte is skipped, then a length byte and the text follow.
                    // encodeParamValue writes that leading byte as 1.
                    int len = OtusCameraControl.bytesToInt(data, offset + 1, 1);
                    return OtusCameraControl.bytesToString(data, offset + 2, len);
                }
                else if (paramName.equals("p2p_status")) {
                    String type = "off";
                    if (data[offset] == 1) type = "otus";
                    String status = "disconnect";
                    if (data[offset + 1] == 1) status = "connecting";
                    else if (data[offset + 1] == 2) status = "connected";
                    else if (data[offset + 1] == 3) status = "reconnecting";
                    else if (data[offset + 1] == 4) status = "connect_fail";
                    return String.format(Locale.ENGLISH, "%s|%s", type, status);
                }
                else if (paramName.equals("stitching_mode")) {
                    if (data[offset] == 0) return "normal";
                    if (data[offset] == 1) return "short";
                }
                else if (paramName.equals("push_notification")) {
                    // The layout is a type byte, a token length and token, a uuid length and uuid,
                    // and, only when bytes remain, a final length and text. The parts are joined
                    // with '|' in the same order encodeParamValue reads them. An unknown type byte
                    // falls through to raw text.
                    String type = null;
                    if (data[offset] == 0) type = "ios_product";
                    else if (data[offset] == 1) type = "ios_development";
                    else if (data[offset] == 2) type = "android_google";
                    else if (data[offset] == 3) type = "android_baidu";
                    if (type != null) {
                        int tokenLen = OtusCameraControl.bytesToInt(data, offset + 1, 1);
                        String token = OtusCameraControl.bytesToString(data, offset + 2, tokenLen);
                        int uuidLen = OtusCameraControl.bytesToInt(data, offset + 2 + tokenLen, 1);
                        String uuid = OtusCameraControl.bytesToString(data, offset + 3 + tokenLen, uuidLen);
                        StringBuilder result = new StringBuilder();
                        result.append(type).append("|").append(token).append("|").append(uuid);
                        // The optional last part is present only when the data extends past the
                        // uuid, so a reply that ends at the uuid produces three '|'-separated
                        // parts.
                        if (data.length != offset + 3 + tokenLen + uuidLen) {
                            int pathLen = OtusCameraControl.bytesToInt(data, offset + 3 + tokenLen + uuidLen, 1);
                            String path = OtusCameraControl.bytesToString(data, offset + 4 + tokenLen + uuidLen, pathLen);
                            result.append("|").append(path);
                        }
                        return result.toString();
                    }
                }
                else if (paramName.equals("device_location")) {
                    if (data[offset] == 0) return "global";
                    if (data[offset] == 1) return "china";
                }
            }
        }
        // Reached for unnamed parameters and for values without a branch, e.g. wifi_ssid and
        // wifi_password, which are therefore returned as trimmed text of the remaining bytes.
        Logger.verbose("FNOtusControl", "undefine: " + paramName);
        return OtusCameraControl.bytesToString(data, offset, data.length - offset);
    }

    /**
     * Ends the session in a fixed order. connectLock is resumed so that waiting senders return -3.
     * Transfers and pending commands are cancelled. stopped is set before the socket closes, so
     * in-flight senders return -26. The data listener is removed so late bytes are ignored. Any
     * pending stopLock wait is released, and resetState clears the session ids. timeout is not
     * used. With notify false, connecting stays set so that connect can still retry.
     */
    private HashMap<String, Object> disconnect(int timeout, boolean notify) {
        if (notify) {
            this.connecting = false;
        }
        if (this.connectLock != null) {
            this.connectLock.resume();
        }
        this.mediaDownloader.cancelTasks(null, null, null, false, true);
        this.thumbDownloader.cancelTasks(null, null, null, false, true);
        this.stopped = true;
        this.commandChannel.cancelAll();
        this.clearListener();
        this.tcpClient.close();
        if (this.stopLock != null) {
            this.stopLock.resume();
        }
        this.resetState();
        return this.errorResult(0);
    }

    /**
     * Keeps the discovery name equal to a fixed prefix plus the network BSSID and the camera SSID
     * while the camera is in ap mode. Values missing from params are queried from the camera.
     * Firmware below 97 gets -2. If the stored name differs, it is written with queryPair and the
     * new name is returned; otherwise the current name is returned, which can be null when the
     * query failed.
     */
    private HashMap<String, Object> updateBonjourName(HashMap<String, Object> params, int timeout) {
        if (this.firmwareVersion < 97) {
            return this.errorResult(-2);
        }
        Object wifiMode = params.get("wifi_mode");
        if (wifiMode == null) {
            wifiMode = this.queryParam("wifi_mode", timeout).get("param");
        }
        Object wifiSsid = params.get("wifi_ssid");
        if (wifiSsid == null) {
            wifiSsid = this.queryParam("wifi_ssid", timeout).get("param");
        }
        Object bonjourName = params.get("bonjour_discovery_name");
        if (bonjourName == null) {
            bonjourName = this.queryParam("bonjour_discovery_name", timeout).get("param");
        }
        // The rule applies only in ap mode with both values known. In station mode, or when the
        // BSSID is unknown, nothing is written and the current name is returned unchanged.
        if (wifiMode != null && wifiMode.equals("ap") && wifiSsid != null && bonjourName != null) {
            String macAddress = this.networkMonitor.getBssid();
            if (macAddress != null) {
                String expectedName = "OtusBonjour_" + macAddress + "_" + wifiSsid;
                if (!bonjourName.equals(expectedName)) {
                    HashMap<String, Object> result = this.queryPair("bonjour_discovery_name", expectedName, timeout);
                    if (!result.get("errorCode").equals(0)) {
                        return result;
                    }
                    return this.errorResult(0, "type", "bonjour_discovery_name", "param", expectedName);
                }
            }
        }
        return this.errorResult(0, "type", "bonjour_discovery_name", "param", bonjourName);
    }

    /**
     * Reads every status tag from one reply and fills result with display strings. requireExtended
     * true also loads the option lists and timestamp_format; this form is used during
     * initialization and for the Wi-Fi reads. requireExtended false folds the loop duration and
     * time-lapse interval into video_cyclic and video_timelapse. Some tags only update capability
     * fields. A truncated tag stops the loop and the tags read so far are returned.
     */
    private HashMap<String, Object> queryStatusTags(boolean requireExtended, int timeout) {
        HashMap<String, Object> result = this.errorResult(0);
        OtusCommand response = this.sendCommand(4, null, 3, timeout);
        if (response.errorCode != 0) {
            return response.toMap();
        }
        byte[] data = response.data;
        int error = OtusCameraControl.toErrorCode(data[0]);
        if (error != 0) {
            return this.errorResult(error);
        }

        // Response is a list of (tag id, length, value) entries
        int tagCount = 0;
        int index = 1;
        // Both the id byte and the length byte must exist before a tag is read. Example: data {0,
        // 3, 1, 1} gives status 0, then tag 3 with the one byte 1, which becomes video_wdr "on".
        // index then moves to 4 and the loop ends.
        while (index + 1 < data.length) {
            // The id is a signed byte, so ids of 128 or more become negative and match no branch;
            // they are still logged and skipped.
            int tagId = data[index];
            int tagLength = OtusCameraControl.unsigned(data[index + 1]);
            // A tag whose stated length runs past the reply ends parsing without an error, so a
            // short reply only drops its final tags.
            if (index + 2 + tagLength > data.length) {
                break;
            }
            byte[] tagData = new byte[tagLength];
            System.arraycopy(data, index + 2, tagData, 0, tagData.length);
            index += tagData.length + 2;
            String value;
            if (tagId == 0) {
                value = this.parseTagValue("video_fisheye_mode", tagData, 0);
                if (value != null) result.put("video_fisheye_mode", value);
            }
            else if (tagId == 1) {
                if (requireExtended) {
                    value = this.parseTagValue("video_support_resolution", tagData, 0);
                    if (value != null) {
                        this.supportedResolutions = value.split(";");
                        result.put("video_support_resolution", value);
                    }
                }
            }
            else if (tagId == 2) {
                value = this.parseTagValue("video_resolution", tagData, 0);
                if (value != null) result.put("video_resolution", value);
            }
            else if (tagId == 3) {
                value = this.parseTagValue("video_wdr", tagData, 0);
                if (value != null) result.put("video_wdr", value);
            }
            else if (tagId == 4) {
                value = this.parseTagValue("video_ev", tagData, 0);
                if (value != null) result.put("video_ev", value);
            }
            else if (tagId == 5) {
                value = this.parseTagValue("auto_record", tagData, 0);
                if (value != null) result.put("auto_record", value);
            }
            else if (tagId == 6) {
                value = this.parseTagValue("video_motion_det", tagData, 0);
                if (value != null) result.put("video_motion_det", value);
            }
            else if (tagId == 7) {
                value = this.parseTagValue("video_cyclic", tagData, 0);
                if (value != null) result.put("video_cyclic", value);
            }
            else if (tagId == 8) {
                value = this.parseTagValue("video_loop_record_duration", tagData, 0);
                if (value != null) {
                    // In the folded form the duration replaces "on" in video_cyclic, so callers
                    // see e.g. "3 min". Tag 7 must come before tag 8 in the reply, or the whole
                    // call fails with -6.
                    if (!requireExtended) {
                        Object cyclic = result.get("video_cyclic");
                        if (cyclic == null) {
                            return this.errorResult(-6);
                        }
                        if (!cyclic.equals("off")) {
                            result.put("video_cyclic", value);
                        }
                    } else {
                        result.put("video_loop_record_duration", value);
                    }
                }
            }
            else if (tagId == 9) {
                value = this.parseTagValue("video_audio", tagData, 0);
                if (value != null) result.put("video_audio", value);
            }
            else if (tagId == 10) {
                value = this.parseTagValue("video_stamp", tagData, 0);
                if (value != null) result.put("video_stamp", value);
            }
            else if (tagId == 11) {
                value = this.parseTagValue("video_timelapse", tagData, 0);
                if (value != null) result.put("video_timelapse", value);
            }
            else if (tagId == 12) {
                value = this.parseTagValue("video_time_lapse_interval", tagData, 0);
                if (value != null) {
                    // Like tag 8: in the folded form the interval replaces "on" in
                    // video_timelapse, and a missing tag 11 before it makes the call fail with -6.
                    if (!requireExtended) {
                        Object timelapse = result.get("video_timelapse");
                        if (timelapse == null) {
                            return this.errorResult(-6);
                        }
                        if (!timelapse.equals("off")) {
                            result.put("video_timelapse", value);
                        }
                    } else {
                        result.put("video_time_lapse_interval", value);
                    }
                }
            }
            else if (tagId == 13) {
                value = this.parseTagValue("photo_fisheye_mode", tagData, 0);
                if (value != null) result.put("photo_fisheye_mode", value);
            }
            else if (tagId == 14) {
                if (requireExtended) {
                    value = this.parseTagValue("photo_support_resolution", tagData, 0);
                    if (value != null) {
                        this.supportedPhotoResolutions = value.split(";");
                        result.put("photo_support_resolution", value);
                    }
                }
            }
            else if (tagId == 15) {
                value = this.parseTagValue("photo_resolution", tagData, 0);
                if (value != null) result.put("photo_resolution", value);
            }
            else if (tagId == 16) {
                value = this.parseTagValue("photo_wdr", tagData, 0);
                if (value != null) result.put("photo_wdr", value);
            }
            else if (tagId == 17) {
                value = this.parseTagValue("photo_ev", tagData, 0);
                if (value != null) result.put("photo_ev", value);
            }
            else if (tagId == 18) {
                value = this.parseTagValue("photo_burst", tagData, 0);
                if (value != null) result.put("photo_burst", value);
            }
            else if (tagId == 19) {
                value = this.parseTagValue("photo_quality", tagData, 0);
                if (value != null) result.put("photo_quality", value);
            }
            else if (tagId == 20) {
                value = this.parseTagValue("photo_stamp", tagData, 0);
                if (value != null) result.put("photo_stamp", value);
            }
            else if (tagId == 21) {
                value = this.parseTagValue("photo_selftimer", tagData, 0);
                if (value != null) result.put("photo_selftimer", value);
            }
            else if (tagId == 22) {
                // The SSID and password can arrive in either order, so whichever comes second
                // builds the combined "ssid|password" entry that queryParam("wifi") returns.
                value = this.parseTagValue("wifi_ssid", tagData, 0);
                if (value != null) {
                    result.put("wifi_ssid", value);
                    Object password = result.get("wifi_password");
                    if (password != null) {
                        result.put("wifi", value + "|" + password.toString());
                    }
                }
            }
            else if (tagId == 23) {
                value = this.parseTagValue("wifi_password", tagData, 0);
                if (value != null) {
                    result.put("wifi_password", value);
                    Object ssid = result.get("wifi_ssid");
                    if (ssid != null) {
                        result.put("wifi", ssid.toString() + "|" + value);
                    }
                }
            }
            else if (tagId == 24) {
                if (requireExtended) {
                    value = this.parseTagValue("system_support_language", tagData, 0);
                    if (value != null) {
                        this.supportedLanguages = value.split(";");
                        result.put("system_support_language", value);
                    }
                }
            }
            else if (tagId == 25) {
                value = this.parseTagValue("language", tagData, 0);
                if (value != null) result.put("language", value);
            }
            else if (tagId == 26) {
                value = this.parseTagValue("button_sound", tagData, 0);
                if (value != null) result.put("button_sound", value);
            }
            else if (tagId == 27) {
                value = this.parseTagValue("auto_poweroff", tagData, 0);
                if (value != null) result.put("auto_poweroff", value);
            }
            else if (tagId == 28) {
                value = this.parseTagValue("auto_screen_poweroff", tagData, 0);
                if (value != null) result.put("auto_screen_poweroff", value);
            }
            else if (tagId == 29) {
                value = this.parseTagValue("sensor_rotate", tagData, 0);
                if (value != null) result.put("sensor_rotate", value);
            }
            else if (tagId == 30) {
                // This tag is read only on newer firmware. During initialization firmwareVersion
                // is already set by the time the extended query runs.
                if (this.firmwareVersion >= 81) {
                    value = this.parseTagValue("light_frequency", tagData, 0);
                    if (value != null) result.put("light_frequency", value);
                }
            }
            else if (tagId == 31) {
                if (requireExtended) {
                    value = this.parseTagValue("timestamp_format", tagData, 0);
                    if (value != null) result.put("timestamp_format", value);
                }
            }
            else if (tagId == 32) {
                value = this.parseTagValue("video_delay_power_off", tagData, 0);
                if (value != null) result.put("video_delay_power_off", value);
            }
            else if (tagId == 33) {
                // Masks replace the defaults so that queryStatus offers only the fisheye options
                // that the camera reports. Seeing either tag also makes initializeCamera ask for
                // dual_mode.
                this.hasFisheyeMask = true;
                this.videoFisheyeMask = OtusCameraControl.bytesToInt(tagData, 0, tagData.length);
            }
            else if (tagId == 34) {
                this.hasFisheyeMask = true;
                this.photoFisheyeMask = OtusCameraControl.bytesToInt(tagData, 0, tagData.length);
            }
            else if (tagId == 35) {
                // These tags set capability bit fields that getAllSettings, queryParam and
                // queryStatus read. They add nothing to the result.
                this.rtmpFlags = OtusCameraControl.bytesToInt(tagData, 0, tagData.length);
            }
            else if (tagId == 36) {
                if (requireExtended) {
                    value = this.parseTagValue("video_support_cyclic", tagData, 0);
                    if (value != null) {
                        this.supportedCyclicOptions = value.split(";");
                        result.put("video_support_cyclic", value);
                    }
                }
            }
            else if (tagId == 37) {
                this.p2pFlags = OtusCameraControl.bytesToInt(tagData, 0, tagData.length);
            }
            else if (tagId == 38) {
                value = this.parseTagValue("stitching_mode", tagData, 0);
                if (value != null) result.put("stitching_mode", value);
            }
            else if (tagId == 39) {
                this.settableFlags = OtusCameraControl.bytesToInt(tagData, 0, tagData.length);
            }
            else if (tagId == 42) {
                this.wifiFeatureFlags = OtusCameraControl.bytesToInt(tagData, 0, tagData.length);
            }

            ++tagCount;
            // Tag 23 holds the Wi-Fi password, so its bytes are logged as "[hidden]" instead of
            // their values.
            Logger.verbose("FNOtusControl", "tagID" + tagCount + ": " + OtusCameraControl.unsigned((byte) tagId) + ", tagData" + tagCount + ": " + (tagId == 23 ? "[hidden]" : Arrays.toString(tagData)));
        }
        return result;
    }

    /**
     * Restores session and per-camera state to the constructor defaults so a new handshake starts
     * clean. firmwareVersion and the capability booleans are not reset here; they keep their last
     * values until initialization runs again.
     */
    private void resetState() {
        this.sessionCode = -1;
        this.sessionId = null;
        this.sessionToken = null;
        this.permissions.clear();
        this.supportedResolutions = null;
        this.supportedPhotoResolutions = null;
        this.supportedLanguages = null;
        this.supportedCyclicOptions = null;
        this.dualMode = "1s1s";
        this.pipStyleSingle = true;
        this.hasFisheyeMask = false;
        this.videoFisheyeMask = 911;
        this.photoFisheyeMask = 911;
        this.rtmpFlags = 7;
        this.p2pFlags = 1;
        this.settableFlags = 3;
        this.wifiFeatureFlags = 15;
    }

    /**
     * Events are dropped until connect sets connected. For events 34 and 59 the calling thread
     * blocks for up to 15 s until reset() with the same event, or disconnect, resumes stopLock.
     * setParamInternal and disableCameraMode call this before commands that change the camera
     * mode, so the listener is told before the command is sent.
     */
    private void notifyListener(int eventType, HashMap<String, Object> data) {
        if (this.connected && this.listener != null) {
            if (eventType == 34 || eventType == 59) {
                // Wait until the listener acknowledges these events (see reset)
                WaitLatch latch = new WaitLatch();
                this.stopLock = latch;
                // A null data map is replaced with an empty one, so the listener always receives a
                // map.
                this.listener.onStatusChanged(eventType, data != null ? data : new HashMap<>());
                latch.awaitTimeout(15000L);
                this.stopLock = null;
            } else {
                this.listener.onStatusChanged(eventType, data != null ? data : new HashMap<>());
            }
        }
    }

    /**
     * Turns a notification frame into a listener event. Binary notifications, whose type leaves
     * remainder 2 when divided by 3 but is not 2, go straight to the listener as event 0 with the
     * type, command id and data packed together; this path does not check connected. Text
     * notifications are mapped to event numbers and passed through notifyListener.
     */
    private void handleNotification(OtusCommand command, boolean isBinary) {
        int eventType = 0;
        HashMap<String, Object> result = new HashMap<>();
        if (isBinary) {
            // The listener receives the type and command id in the first two bytes, followed by
            // the notification's data.
            byte[] tagData = new byte[command.data.length + 2];
            System.arraycopy(command.data, 0, tagData, 2, command.data.length);
            tagData[0] = command.type;
            tagData[1] = command.commandId;
            result.put("param", tagData);
            if (this.listener != null) {
                this.listener.onStatusChanged(0, result);
            }
        } else {
            String value;
            // The command id selects the event, and the first data byte often refines it. A
            // command id with no case, or a value with no branch, leaves eventType 0, and the raw
            // bytes are then forwarded as "param".
            switch (OtusCameraControl.unsigned(command.commandId)) {
                case 1:
                    if (command.data[0] == 0) {
                        eventType = 53;
                    } else if (command.data[0] == 1) {
                        eventType = 9;
                    } else if (command.data[0] == 2) {
                        eventType = 4;
                    } else if (command.data[0] == 3) {
                        eventType = 54;
                    }
                    break;
                case 2:
                    if (command.data[0] == 0) {
                        eventType = 20;
                    } else if (command.data[0] > 0) {
                        eventType = 19;
                    }
                    break;
                case 3:
                    if (command.data[0] == 0) {
                        eventType = 42;
                    } else if (command.data[0] == 16) {
                        eventType = 63;
                    } else if (command.data[0] > 0) {
                        eventType = 43;
                    }
                    break;
                case 4:
                    eventType = 56;
                    result.put("count", String.valueOf(OtusCameraControl.unsigned(command.data[0])));
                    break;
                case 5:
                    eventType = 21;
                    int photoCount = OtusCameraControl.unsigned(command.data[0]);
                    result.put("count", String.valueOf(photoCount));
                    // Progress counts drive fetchConfig's burst wait: a count of 1 pauses the
                    // latch and ends the wait, while any other count resumes it so the waiting
                    // loop arms a new latch.
                    if (this.photoBurstLock != null) {
                        if (photoCount == 1) {
                            this.photoBurstLock.pause();
                        } else {
                            this.photoBurstLock.resume();
                        }
                    }
                    break;
                case 6:
                    if (command.data[0] == 0) {
                        eventType = 57;
                    } else if (command.data[0] > 0) {
                        eventType = 58;
                    }
                    break;
                case 7:
                    value = this.parseTagValue("status", command.data, 0);
                    // Bytes after the state byte form a little-endian counter, which is sent as
                    // "param" only with the recording event 19.
                    String countStr = String.valueOf(OtusCameraControl.bytesToInt(command.data, 1, command.data.length - 1));
                    if (value.equals("idle")) {
                        eventType = 20;
                    } else if (value.equals("record")) {
                        eventType = 19;
                        result.put("param", countStr);
                    }
                    break;
                case 8:
                    eventType = 60;
                    break;
                case 10:
                    // This event is dropped entirely while a reconnect runs, so a session change
                    // is not reported until the reconnect has ended.
                    if (this.connectLock != null) return;
                    eventType = 37;
                    break;
                case 11:
                    // Only flags that the next successful set must drop the connection. eventType
                    // stays 0, so the notification still reaches notifyListener as raw bytes.
                    this.needsReconnect = true;
                    break;
                case 12:
                    eventType = 55;
                    value = this.parseTagValue("battery_level", command.data, 0);
                    result.put("param", value);
                    break;
            }
            // Unmapped notifications are forwarded with the same packed layout as binary ones:
            // type, command id, then data.
            if (eventType == 0) {
                byte[] tagData = new byte[command.data.length + 2];
                System.arraycopy(command.data, 0, tagData, 2, command.data.length);
                tagData[0] = command.type;
                tagData[1] = command.commandId;
                result.put("param", tagData);
            }
            this.notifyListener(eventType, result);
        }
    }
    /**
     * The reverse of parseTagValue: turns a display string into the bytes a set command carries.
     * It returns null for unknown names, null or unmatched values, unparsable numbers and indices
     * missing from the loaded lists. setParamInternal treats null as nothing to send and answers
     * -5.
     */
    private byte[] encodeParamValue(String paramName, String value) {
        if (paramName.equals("mode")) {
            if (value == null) return null;
            // Mode names map to four distinct bytes here, while parseTagValue reads 0 and 1 back
            // as "video" and 2 and 3 as "photo".
            if (value.equals("video")) return new byte[]{0};
            else if (value.equals("video_timelapse")) return new byte[]{1};
            else if (value.equals("photo")) return new byte[]{2};
            else if (value.equals("photo_selftimer")) return new byte[]{3};
        } else if (paramName.equals("video_fisheye_mode") || paramName.equals("photo_fisheye_mode")) {
            if (value == null) return null;
            // Value 2 is accepted only under the name dualMode gives it. Under "2s1s",
            // "full_dewarp" matches the value-2 branch before the value-12 branch, so it is
            // written as 2; otherwise "full_dewarp" is written as 12.
            if (value.equals("single_fisheye")) return new byte[]{0};
            else if (value.equals("360_all")) return new byte[]{1};
            else if (value.equals(this.dualMode.equals("2s1s") ? "full_dewarp" : "half_dewarp")) return new byte[]{2};
            else if (value.equals("2in1")) return new byte[]{3};
            else if (value.equals("p360_half")) return new byte[]{4};
            else if (value.equals("p180_all")) return new byte[]{5};
            else if (value.equals("p180_one")) return new byte[]{6};
            else if (value.equals("normal")) return new byte[]{7};
            else if (value.equals("3in1")) return new byte[]{8};
            else if (value.equals("4in1")) return new byte[]{9};
            else if (value.equals("1r")) return new byte[]{10};
            else if (value.equals("1o")) return new byte[]{11};
            else if (value.equals("full_dewarp")) return new byte[]{12};
            else if (value.equals("180_front")) return new byte[]{13};
            else if (value.equals("180_back")) return new byte[]{14};
            else if (value.equals("car_mode")) return new byte[]{15};
        } else if (paramName.equals("video_resolution")) {
            if (value != null) {
                // The value must be exactly "WIDTHxHEIGHT". For example, "1920x1080" gives {128,
                // 7, 56, 4}, and anything else returns null.
                String[] parts = value.split("x");
                if (parts.length == 2) {
                    try {
                        int width = Integer.parseInt(parts[0]);
                        int height = Integer.parseInt(parts[1]);
                        byte[] result = new byte[4];
                        System.arraycopy(OtusCameraControl.toBytes(width, 2), 0, result, 0, 2);
                        System.arraycopy(OtusCameraControl.toBytes(height, 2), 0, result, 2, 2);
                        return result;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } else if (paramName.equals("video_quality") || paramName.equals("video_delay_power_off") ||
                   paramName.equals("sensor_sensitivity") || paramName.equals("photo_burst") ||
                   paramName.equals("photo_quality") || paramName.equals("photo_selftimer")) {
            try {
                if (value != null) {
                    // seconds holds the numeric text once the named values are mapped. For
                    // example, photo_quality "fine" becomes "50", sensor_sensitivity "level2"
                    // becomes "2", and photo_burst "off" becomes "1". The shared parsing below
                    // then handles all six names.
                    String seconds = value;
                    if (paramName.equals("photo_quality")) {
                        if (value.equals("normal")) seconds = "70";
                        else if (value.equals("fine")) seconds = "50";
                        else if (value.equals("super fine")) seconds = "30";
                    } else if (paramName.equals("sensor_sensitivity")) {
                        if (value.equals("off")) seconds = "0";
                        else if (value.equals("level1")) seconds = "1";
                        else if (value.equals("level2")) seconds = "2";
                        else if (value.equals("level3")) seconds = "3";
                        else if (value.equals("level4")) seconds = "4";
                    } else if (paramName.equals("photo_burst")) {
                        if (value.equals("off")) seconds = "1";
                    }
                    // The result is a single byte: "3 sec" gives 3 and "1 min" gives 60. The text
                    // is parsed as an int before toBytes keeps only the low byte. fetchConfig
                    // reuses this form to turn a self-timer value into seconds.
                    if (seconds.equals("off")) return OtusCameraControl.toBytes(0, 1);
                    if (seconds.contains("sec")) {
                        return OtusCameraControl.toBytes(Integer.parseInt(seconds.replace("sec", "").replace(" ", "")), 1);
                    }
                    if (seconds.contains("min")) {
                        return OtusCameraControl.toBytes(Integer.parseInt(seconds.replace("min", "").replace(" ", "")) * 60, 1);
                    }
                    return OtusCameraControl.toBytes(Integer.parseInt(seconds), 1);
                }
            } catch (NumberFormatException e) {
            }
        } else if (paramName.equals("video_wdr") || paramName.equals("auto_record") ||
                   paramName.equals("video_motion_det") || paramName.equals("video_cyclic") ||
                   paramName.equals("video_stamp") || paramName.equals("video_timelapse") ||
                   paramName.equals("photo_wdr") || paramName.equals("button_sound") || paramName.equals("sensor_rotate")) {
            if (value == null) return null;
            if (value.equals("off")) return new byte[]{0};
            else if (value.equals("on")) return new byte[]{1};
        } else if (paramName.equals("video_audio")) {
            if (value == null) return null;
            if (value.equals("on")) return new byte[]{0};
            else if (value.equals("off")) return new byte[]{1};
        } else {
            // The same conversion in two little-endian bytes: "3 min" gives 180, written as {180,
            // 0}, and "off" gives {0, 0}.
            if (paramName.equals("video_loop_record_duration") || paramName.equals("auto_poweroff") || paramName.equals("auto_screen_poweroff")) {
                try {
                    if (value != null) {
                        if (value.equals("off")) return OtusCameraControl.toBytes(0, 2);
                        if (value.contains("sec")) {
                            return OtusCameraControl.toBytes(Integer.parseInt(value.replace("sec", "").replace(" ", "")), 2);
                        }
                        if (value.contains("min")) {
                            return OtusCameraControl.toBytes(Integer.parseInt(value.replace("min", "").replace(" ", "")) * 60, 2);
                        }
                        return OtusCameraControl.toBytes(Integer.parseInt(value), 2);
                    }
                } catch (NumberFormatException e) {
                }
            } else if (paramName.equals("video_time_lapse_interval")) {
                // The time-lapse interval uses four bytes: "1 min" gives {60, 0, 0, 0}.
                if (value != null) {
                    try {
                        if (value.equals("off")) return OtusCameraControl.toBytes(0, 4);
                        if (value.contains("sec")) {
                            return OtusCameraControl.toBytes(Integer.parseInt(value.replace("sec", "").replace(" ", "")), 4);
                        }
                        if (value.contains("min")) {
                            return OtusCameraControl.toBytes(Integer.parseInt(value.replace("min", "").replace(" ", "")) * 60, 4);
                        }
                        return OtusCameraControl.toBytes(Integer.parseInt(value), 4);
                    } catch (NumberFormatException e) {
                    }
                }
            } else if (paramName.equals("video_ev") || paramName.equals("photo_ev")) {
                if (value != null) {
                    try {
                        float evValue = Float.parseFloat(value);
                        // The value is written as tenths in one signed byte, truncated toward
                        // zero. For example, "+2.0" becomes 20 and "-2.0" becomes -20, which is
                        // sent as 236 unsigned.
                        int encodedEv = (int)(evValue * 10.0f);
                        return new byte[]{OtusCameraControl.toByte(encodedEv)};
                    } catch (NumberFormatException e) {
                    }
                }
            } else if (paramName.equals("photo_resolution")) {
                // The value must exactly equal an entry of the list loaded at initialization; its
                // position becomes the byte. Before the list is loaded, nothing can be encoded.
                if (this.supportedPhotoResolutions != null) {
                    for (int i = 0; i < this.supportedPhotoResolutions.length; i++) {
                        if (this.supportedPhotoResolutions[i].equals(value)) {
                            return new byte[]{OtusCameraControl.toByte(i)};
                        }
                    }
                }
            } else if (paramName.equals("photo_stamp")) {
                if (value == null) return null;
                if (value.equals("off")) return new byte[]{0};
                else if (value.equals("date/time")) return new byte[]{1};
                else if (value.equals("date")) return new byte[]{2};
            } else if (paramName.equals("language")) {
                if (this.supportedLanguages != null) {
                    for (int i = 0; i < this.supportedLanguages.length; i++) {
                        if (this.supportedLanguages[i].equals(value)) {
                            return new byte[]{OtusCameraControl.toByte(i)};
                        }
                    }
                }
            } else if (paramName.equals("camera_clock")) {
                if (value != null) {
                    try {
                        // Parses "yyyy-MM-dd HH:mm:ss" and writes the 7-byte clock layout that
                        // parseTagValue reads. Calendar months start at 0, which is why one is
                        // added. The field numbers are Calendar's YEAR, MONTH, DAY_OF_MONTH,
                        // HOUR_OF_DAY, MINUTE and SECOND. A parse error returns null.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        Date date = sdf.parse(value);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        byte[] result = new byte[7];
                        System.arraycopy(OtusCameraControl.toBytes(cal.get(1), 2), 0, result, 0, 2);
                        result[2] = OtusCameraControl.toByte(cal.get(2) + 1);
                        result[3] = OtusCameraControl.toByte(cal.get(5));
                        result[4] = OtusCameraControl.toByte(cal.get(11));
                        result[5] = OtusCameraControl.toByte(cal.get(12));
                        result[6] = OtusCameraControl.toByte(cal.get(13));
                        return result;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else if (paramName.equals("wifi_ssid") || paramName.equals("wifi_password")) {
                if (value != null) {
                    // The access point name and password use the fixed 16-byte field, matching the
                    // 1-16 and 8-16 limits that queryStatus reports.
                    return OtusCameraControl.toPaddedBytes(value, 16);
                }
            } else if (paramName.equals("wifi_station_ssid") || paramName.equals("wifi_station_password")) {
                if (value != null) {
                    // The legacy form is a length byte followed by the UTF-8 text, matching the
                    // legacy read path in parseTagValue. The other form uses a fixed 16-byte
                    // field.
                    if (this.legacyWifiStation) {
                        byte[] utf8 = OtusCameraControl.toUtf8Bytes(value);
                        byte[] result = new byte[utf8.length + 1];
                        System.arraycopy(utf8, 0, result, 1, utf8.length);
                        result[0] = OtusCameraControl.toByte(utf8.length);
                        return result;
                    }
                    return OtusCameraControl.toPaddedBytes(value, 16);
                }
            } else if (paramName.equals("light_frequency")) {
                if (value == null) return null;
                // Only the two values that queryStatus offers can be encoded; the bytes carry the
                // frequency number itself.
                if (value.equals("50Hz")) return new byte[]{50};
                else if (value.equals("60Hz")) return new byte[]{60};
            } else if (paramName.equals("rtmp_stream_id")) {
                if (value != null) {
                    // The stream id is sent as a fixed 60-byte zero-padded field, so longer ids
                    // are cut at 60 bytes.
                    return OtusCameraControl.toPaddedBytes(value, 60);
                }
            } else if (paramName.equals("pip_style")) {
                if (value == null) return null;
                // The four bytes differ only in the third position, which is 0 for "1T1F" and 1
                // for "2T2F".
                if (value.equals("1T1F")) return new byte[]{1, 0, 0, 0};
                else if (value.equals("2T2F")) return new byte[]{1, 0, 1, 0};
            } else if (paramName.equals("rtmp_stream_id_youtube")) {
                if (value != null) {
                    byte[] utf8 = OtusCameraControl.toUtf8Bytes(value);
                    // The leading byte names the service with the same numbers as the rtmp_status
                    // type byte: 1, 3 and 2 in these three branches. longStreamIdSupported selects
                    // a 2-byte length, e.g. a 300-byte id gives the prefix {1, 44, 1}. The older
                    // form uses a 1-byte length.
                    if (this.longStreamIdSupported) {
                        byte[] result = new byte[3 + utf8.length];
                        result[0] = OtusCameraControl.toByte(1);
                        byte[] lenBytes = OtusCameraControl.toBytes(utf8.length, 2);
                        System.arraycopy(lenBytes, 0, result, 1, lenBytes.length);
                        System.arraycopy(utf8, 0, result, 3, utf8.length);
                        return result;
                    } else {
                        byte[] result = new byte[2 + utf8.length];
                        result[0] = OtusCameraControl.toByte(1);
                        result[1] = OtusCameraControl.toByte(utf8.length);
                        System.arraycopy(utf8, 0, result, 2, utf8.length);
                        return result;
                    }
                }
            } else if (paramName.equals("rtmp_stream_id_facebook")) {
                if (value != null) {
                    byte[] utf8 = OtusCameraControl.toUtf8Bytes(value);
                    if (this.longStreamIdSupported) {
                        byte[] result = new byte[3 + utf8.length];
                        result[0] = OtusCameraControl.toByte(3);
                        byte[] lenBytes = OtusCameraControl.toBytes(utf8.length, 2);
                        System.arraycopy(lenBytes, 0, result, 1, lenBytes.length);
                        System.arraycopy(utf8, 0, result, 3, utf8.length);
                        return result;
                    } else {
                        byte[] result = new byte[2 + utf8.length];
                        result[0] = OtusCameraControl.toByte(3);
                        result[1] = OtusCameraControl.toByte(utf8.length);
                        System.arraycopy(utf8, 0, result, 2, utf8.length);
                        return result;
                    }
                }
            } else if (paramName.equals("rtmp_stream_id_easylive")) {
                if (value != null) {
                    byte[] utf8 = OtusCameraControl.toUtf8Bytes(value);
                    if (this.longStreamIdSupported) {
                        byte[] result = new byte[3 + utf8.length];
                        result[0] = OtusCameraControl.toByte(2);
                        byte[] lenBytes = OtusCameraControl.toBytes(utf8.length, 2);
                        System.arraycopy(lenBytes, 0, result, 1, lenBytes.length);
                        System.arraycopy(utf8, 0, result, 3, utf8.length);
                        return result;
                    } else {
                        byte[] result = new byte[2 + utf8.length];
                        result[0] = OtusCameraControl.toByte(2);
                        result[1] = OtusCameraControl.toByte(utf8.length);
                        System.arraycopy(utf8, 0, result, 2, utf8.length);
                        return result;
                    }
                }
            } else if (paramName.equals("rtmp_enable")) {
                if (value == null) return null;
                // Only "off" has an encoding. The "on" path in setParamInternal sends its command
                // with no data and does not call this.
                if (value.equals("off")) return new byte[]{1};
            } else if (paramName.equals("wifi_mode")) {
                if (value == null) return null;
                // ap and station map to 1 and 2, and there is no encoding for "off".
                if (value.equals("ap")) return new byte[]{1};
                else if (value.equals("station")) return new byte[]{2};
            } else if (paramName.equals("bonjour_discovery_name")) {
                if (value != null) {
                    // The discovery name is sent as a length byte followed by the UTF-8 text, the
                    // same layout parseTagValue reads.
                    byte[] utf8 = OtusCameraControl.toUtf8Bytes(value);
                    byte[] result = new byte[1 + utf8.length];
                    result[0] = OtusCameraControl.toByte(utf8.length);
                    System.arraycopy(utf8, 0, result, 1, utf8.length);
                    return result;
                }
            } else if (paramName.equals("p2p_enable")) {
                if (value == null) return null;
                if (value.equals("off")) return new byte[]{1};
            } else if (paramName.equals("p2p_uid")) {
                if (value != null) {
                    byte[] utf8 = OtusCameraControl.toUtf8Bytes(value);
                    byte[] result = new byte[2 + utf8.length];
                    // The leading byte 1 is the one parseTagValue skips when it reads p2p_uid
                    // back.
                    result[0] = OtusCameraControl.toByte(1);
                    result[1] = OtusCameraControl.toByte(utf8.length);
                    System.arraycopy(utf8, 0, result, 2, utf8.length);
                    return result;
                }
            } else if (paramName.equals("stitching_mode")) {
                if (value == null) return null;
                if (value.equals("normal")) return new byte[]{0};
                else if (value.equals("short")) return new byte[]{1};
            } else if (paramName.equals("push_notification")) {
                if (value != null) {
                    // Splits "type|token|uuid" with an optional fourth part and writes the type
                    // byte followed by length-prefixed parts, the layout parseTagValue reads back.
                    // For example, "android_google|ab|cd" gives {2, 2, 'a', 'b', 2, 'c', 'd'},
                    // which is 3 + 2 + 2 = 7 bytes. An unknown type or fewer than three parts
                    // returns null.
                    String[] parts = value.split("\\|");
                    if (parts.length >= 3) {
                        int typeCode = -1;
                        if (parts[0].equals("ios_product")) typeCode = 0;
                        else if (parts[0].equals("ios_development")) typeCode = 1;
                        else if (parts[0].equals("android_google")) typeCode = 2;
                        else if (parts[0].equals("android_baidu")) typeCode = 3;
                        if (typeCode == -1) return null;
                        byte[] tokenBytes = OtusCameraControl.toUtf8Bytes(parts[1]);
                        byte[] uuidBytes = OtusCameraControl.toUtf8Bytes(parts[2]);
                        boolean hasBaidu = parts.length >= 4;
                        byte[] baiduBytes = hasBaidu ? OtusCameraControl.toUtf8Bytes(parts[3]) : new byte[0];
                        int totalLen = 3 + tokenBytes.length + uuidBytes.length + (hasBaidu ? 1 + baiduBytes.length : 0);
                        byte[] result = new byte[totalLen];
                        result[0] = OtusCameraControl.toByte(typeCode);
                        result[1] = OtusCameraControl.toByte(tokenBytes.length);
                        System.arraycopy(tokenBytes, 0, result, 2, tokenBytes.length);
                        result[2 + tokenBytes.length] = OtusCameraControl.toByte(uuidBytes.length);
                        System.arraycopy(uuidBytes, 0, result, 3 + tokenBytes.length, uuidBytes.length);
                        if (hasBaidu) {
                            result[3 + tokenBytes.length + uuidBytes.length] = OtusCameraControl.toByte(baiduBytes.length);
                            System.arraycopy(baiduBytes, 0, result, 4 + tokenBytes.length + uuidBytes.length, baiduBytes.length);
                        }
                        return result;
                    }
                }
            } else if (paramName.equals("device_location")) {
                if (value == null) return null;
                if (value.equals("global")) return new byte[]{0};
                else if (value.equals("china")) return new byte[]{1};
            } else if (paramName.equals("p2p_password")) {
                if (value != null) {
                    byte[] utf8 = OtusCameraControl.toUtf8Bytes(value);
                    // The p2p password is sent as a length byte followed by the UTF-8 text.
                    byte[] result = new byte[1 + utf8.length];
                    result[0] = OtusCameraControl.toByte(utf8.length);
                    System.arraycopy(utf8, 0, result, 1, utf8.length);
                    return result;
                }
            }
        }
        Logger.verbose("FNOtusControl", "undefine: " + paramName);
        return null;
    }
    // Host for the stream address; a non-default control port implies a shifted stream port
    private String withPortSuffix(String host) {
        // Example: control port 9102 gives "host:9101". The default 9002 leaves the bare host, so
        // the stream scheme's default port applies.
        return this.port != 9002 ? host + ":" + (this.port - 1) : host;
    }

    // Host for HTTP file access; a non-default control port implies a shifted HTTP port
    private String withAltPortSuffix(String host) {
        // Example: control port 9102 gives "host:9100" for HTTP. The default 9002 leaves the bare
        // host, so port 80 applies.
        return this.port != 9002 ? host + ":" + (this.port - 2) : host;
    }

    /**
     * Installs the one data listener that parses frames from the socket. connect installs it
     * before opening the connection, so the handshake notification is not missed. Each onData call
     * handles one frame and then recurses on any bytes left after it, so several frames delivered
     * in one read are all processed in order.
     */
    private void startReceiver() {
        this.tcpClient.setDataListener(new SocketClient.DataListener() {
            @Override
            public void onData(byte[] buffer, int offset, int length) {
                byte[] tempBuffer;
                OtusCommand command = null;
                try {
                    // Bytes held from an earlier read go in front of the new ones. pendingBytes is
                    // replaced by the combined buffer before parsing, so a still-incomplete frame
                    // keeps growing.
                    if (OtusCameraControl.this.pendingBytes != null) {
                        tempBuffer = new byte[OtusCameraControl.this.pendingBytes.length + length];
                        System.arraycopy(OtusCameraControl.this.pendingBytes, 0, tempBuffer, 0, OtusCameraControl.this.pendingBytes.length);
                        System.arraycopy(buffer, offset, tempBuffer, OtusCameraControl.this.pendingBytes.length, length);
                        OtusCameraControl.this.pendingBytes = tempBuffer;
                        command = new OtusCommand(OtusCameraControl.this.pendingBytes, 0, OtusCameraControl.this.pendingBytes.length);
                    } else {
                        command = new OtusCommand(buffer, offset, length);
                    }
                } catch (IllegalArgumentException e) {
                    // incomplete packet, kept in pendingBytes below
                }
                if (command != null) {
                    int commandType = command.getType();
                    // The remainder of the type divided by 3 splits frames: remainder 1 is a reply
                    // to a command, 2 is a notification, and 0 is dropped. Type 2 carries the
                    // session handshake and control notifications.
                    int routeIndex = commandType % 3;
                    if (routeIndex == 1) {
                        // This key must match the one built in sendCommandWithRetry as
                        // "replyType,replyId". sendCommand always passes replyType 1 and the expected
                        // reply command id. A reply therefore matches only when its type is 1 and
                        // its command id equals that expected id.
                        String key = String.format(Locale.ENGLISH, "%s,%s", commandType, OtusCameraControl.unsigned(command.commandId));
                        OtusCameraControl.this.commandChannel.deliverResult(key, command);
                    } else if (routeIndex == 2) {
                        Logger.verbose("FNOtusControl", "notification: " + command);
                        WaitLatch latch;
                        // Type-2 frames update the connection itself. Command id 0 carries the new
                        // session ids, and ids 9 and 13 end a pending handshake with an error; all
                        // other ids go to handleNotification.
                        if (commandType == 2) {
                            latch = OtusCameraControl.this.responseLock;
                            if (command.getCommandId() == 0) {
                                // Connection established
                                OtusCameraControl.this.sessionId = command.systemId;
                                OtusCameraControl.this.sessionCode = command.socketId;
                                OtusCameraControl.this.sessionToken = command.endId;
                                if (latch != null) {
                                    latch.pause();
                                }
                            } else {
                                int errorCode;
                                // Outside a handshake, ids 9 and 13 are dropped, because only a
                                // pending responseLock receives them.
                                if (command.getCommandId() == 9) {
                                    if (latch != null) {
                                        errorCode = -7;
                                        latch.setValue(Integer.valueOf(errorCode));
                                        latch.resume();
                                    }
                                } else if (command.getCommandId() == 13) {
                                    if (latch != null) {
                                        errorCode = -34;
                                        latch.setValue(Integer.valueOf(errorCode));
                                        latch.resume();
                                    }
                                } else {
                                    OtusCameraControl.this.handleNotification(command, false);
                                }
                            }
                        } else {
                            OtusCameraControl.this.handleNotification(command, true);
                        }
                    }
                    // Cleared only once a whole frame has parsed, so partial data keeps
                    // accumulating until then.
                    OtusCameraControl.this.pendingBytes = null;
                    if (command.extraBytes != null) {
                        // Leftover bytes start the next frame, and recursion parses it at once
                        // instead of waiting for the next read.
                        this.onData(command.extraBytes, 0, command.extraBytes.length);
                    }
                } else if (OtusCameraControl.this.pendingBytes == null) {
                    tempBuffer = new byte[length];
                    System.arraycopy(buffer, offset, tempBuffer, 0, length);
                    OtusCameraControl.this.pendingBytes = tempBuffer;
                }
            }
        });
    }

    private void clearListener() {
        // Removing the listener makes bytes that arrive after disconnect go nowhere. startReceiver
        // installs it again on the next connect.
        this.tcpClient.setDataListener(null);
    }

    /**
     * Formats a number the way a setting would display it: the number is encoded in 4
     * little-endian bytes and parsed back. For example, ("video_loop_record_duration", 180) gives
     * "3 min", and ("video_ev", -7) gives "-0.7", because the first byte carries the signed low
     * byte. queryStatus builds every option list this way so that options match parsed values.
     */
    private String formatOption(String paramName, int value) {
        return this.parseTagValue(paramName, OtusCameraControl.toBytes(value, 4), 0);
    }
    /**
     * Runs once after the handshake, and the order matters because each step feeds the next.
     * Device info comes first. The command counts then set firmwareVersion. Extended status tags
     * set capability fields and option lists. dual_mode, when masks were reported, decides fisheye
     * naming. getAllSettings plus one queryStatus per setting build "settinginfos" and the
     * permissions map. Finally the record switch is aligned with encrypted. Any failing step's map
     * is returned unchanged, and connect then disconnects.
     */
    private HashMap<String, Object> initializeCamera(int timeout) {
        HashMap<String, Object> deviceInfo = this.getDeviceInfo(timeout);
        if (!deviceInfo.get("errorCode").equals(0)) {
            return deviceInfo;
        }
        deviceInfo.put("platform", "otus");
        deviceInfo.put("sdk_ver", "v1.14.4.0111111111111");
        // Defaults fill only the keys that the camera's reply lacks, so reported values always
        // win.
        if (!deviceInfo.containsKey("chip")) deviceInfo.put("chip", "Otus");
        if (!deviceInfo.containsKey("api_ver")) deviceInfo.put("api_ver", "1.0.0");
        if (!deviceInfo.containsKey("fw_ver")) deviceInfo.put("fw_ver", "1.0.0");
        if (!deviceInfo.containsKey("model")) deviceInfo.put("model", "Otus");
        if (!deviceInfo.containsKey("brand")) deviceInfo.put("brand", "Otus");
        if (!deviceInfo.containsKey("root_path")) deviceInfo.put("root_path", "/vrecord/");

        HashMap<String, Object> commandCounts = this.getCommandCounts(timeout);
        if (!commandCounts.get("errorCode").equals(0)) {
            return commandCounts;
        }
        // firmwareVersion must be known before the extended status tags are read, because some
        // tags and later settings are gated on it.
        this.firmwareVersion = Integer.parseInt((String)commandCounts.get("set_get_command_count"));

        HashMap<String, Object> queryResult = this.queryStatusTags(true, timeout);
        if (!queryResult.get("errorCode").equals(0)) {
            return queryResult;
        }

        String dualMode = "1s1s";
        // dual_mode is asked only when the camera reported fisheye masks; otherwise the default
        // "1s1s" naming applies.
        if (this.hasFisheyeMask) {
            HashMap<String, Object> dualModeResult = this.queryParam("dual_mode", timeout);
            if (!dualModeResult.get("errorCode").equals(0)) {
                return dualModeResult;
            }
            dualMode = dualModeResult.get("param").toString();
        }
        this.dualMode = dualMode;

        // In "2s2s" the picture layout is set to "1T1F" during initialization, which also sets
        // pipStyleSingle through the pip_style branch of setParamInternal.
        if (this.dualMode.equals("2s2s")) {
            HashMap<String, Object> result = this.queryPair("pip_style", "1T1F", timeout);
            if (!result.get("errorCode").equals(0)) {
                return result;
            }
        }

        HashMap<String, Object> allSettings = this.getAllSettings(timeout);
        if (!allSettings.get("errorCode").equals(0)) {
            return allSettings;
        }
        // errorCode is removed so that the loop below walks only setting names.
        allSettings.remove("errorCode");

        List<HashMap<String, Object>> settingsInfo = new ArrayList<>();
        for (String key : allSettings.keySet()) {
            // Each setting is paired with its option list. Any type that queryStatus rejects
            // aborts initialization with that error.
            HashMap<String, Object> queryInfo = this.queryStatus(key, timeout);
            if (!queryInfo.get("errorCode").equals(0)) {
                return queryInfo;
            }
            HashMap<String, Object> infoEntry = new HashMap<>();
            infoEntry.put("type", key);
            infoEntry.put("param", allSettings.get(key));
            infoEntry.put("options", queryInfo.get("param"));

            String permission = (String) queryInfo.get("permission");
            if (permission != null) {
                infoEntry.put("permission", permission);
                // Permissions are kept so that queryParam can treat "setonly" types as readable
                // with an empty value.
                this.permissions.put(key, permission);
            }

            String limitLength = (String) queryInfo.get("limit_length");
            if (limitLength != null) {
                infoEntry.put("limit_length", limitLength);
            }

            String limitCharacter = (String) queryInfo.get("limit_character");
            if (limitCharacter != null) {
                infoEntry.put("limit_character", limitCharacter);
            }

            Boolean allowEmptyPassword = (Boolean) queryInfo.get("allow_empty_password");
            if (allowEmptyPassword != null) {
                infoEntry.put("allow_empty_password", allowEmptyPassword);
            }
            settingsInfo.add(infoEntry);
        }
        deviceInfo.put("settinginfos", settingsInfo);

        HashMap<String, Object> recordSwitch = this.getRecordSwitch(timeout);
        if (!recordSwitch.get("errorCode").equals(0)) {
            return recordSwitch;
        }

        HashMap<String, Object> modeResult = null;
        // encrypted true requires the switch on and false requires it off; only a mismatch sends a
        // change. A failed change is returned instead of the device info.
        if (this.encrypted && recordSwitch.get("param").equals("off")) {
            modeResult = this.enableCameraMode(timeout);
        } else if (!this.encrypted && recordSwitch.get("param").equals("on")) {
            modeResult = this.disableCameraMode(timeout);
        }
        if (modeResult == null || modeResult.get("errorCode").equals(0)) {
            return deviceInfo;
        }
        return modeResult;
    }

    private HashMap<String, Object> getRecordSwitch(int timeout) {
        // Reads the switch from the second data byte of the reply. Any non-zero byte reads as
        // "on".
        OtusCommand response = this.sendCommand(3, null, 2, timeout);
        if (response.errorCode != 0) {
            return response.toMap();
        }
        byte[] data = response.data;
        int error = OtusCameraControl.toErrorCode(data[0]);
        if (error != 0) {
            return this.errorResult(error);
        }
        String status = data[1] == 0 ? "off" : "on";
        return this.errorResult(0, "param", status);
    }

    /**
     * Same tag-list reply format as queryStatusTags, but for live state. Tag 1 is parsed three
     * times because its one block holds the card status, the total size and the free size.
     */
    private HashMap<String, Object> getCameraStatus(int timeout) {
        HashMap<String, Object> result = this.errorResult(0);
        OtusCommand response = this.sendCommand(5, null, 4, timeout);
        if (response.errorCode != 0) {
            return response.toMap();
        }
        byte[] data = response.data;
        int error = OtusCameraControl.toErrorCode(data[0]);
        if (error != 0) {
            return this.errorResult(error);
        }

        int tagCount = 0;
        int index = 1;
        while (index + 1 < data.length) {
            int tagId = data[index];
            int tagLength = OtusCameraControl.unsigned(data[index + 1]);
            if (index + 2 + tagLength > data.length) {
                break;
            }
            byte[] tagData = new byte[tagLength];
            System.arraycopy(data, index + 2, tagData, 0, tagData.length);
            index += tagData.length + 2;
            String value;
            if (tagId == 0) {
                value = this.parseTagValue("mode", tagData, 0);
                if (value != null) result.put("mode", value);
            }
            else if (tagId == 1) {
                value = this.parseTagValue("card_status", tagData, 0);
                if (value != null) result.put("card_status", value);
                value = this.parseTagValue("camera_total", tagData, 0);
                if (value != null) result.put("camera_total", value);
                value = this.parseTagValue("camera_free", tagData, 0);
                if (value != null) result.put("camera_free", value);
            }
            else if (tagId == 2) {
                value = this.parseTagValue("battery_level", tagData, 0);
                if (value != null) result.put("battery_level", value);
            }
            else if (tagId == 3) {
                value = this.parseTagValue("status", tagData, 0);
                if (value != null) result.put("status", value);
            }

            ++tagCount;
            Logger.verbose("FNOtusControl", "tagID" + tagCount + ": " + OtusCameraControl.unsigned((byte) tagId) + ", tagData" + tagCount + ": " + Arrays.toString(tagData));
        }
        return result;
    }

    private HashMap<String, Object> getDeviceInfo(int timeout) {
        // The firmware version is the 32 bytes after the status byte and the API version the next
        // 8, both trimmed. systemID and endID are taken from the reply frame itself.
        OtusCommand response = this.sendCommand(78, null, 46, timeout);
        if (response.errorCode != 0) {
            return response.toMap();
        }
        byte[] data = response.data;
        int error = OtusCameraControl.toErrorCode(data[0]);
        if (error != 0) {
            return this.errorResult(error);
        }
        String apiVer = OtusCameraControl.bytesToString(data, 33, 8);
        String fwVer = OtusCameraControl.bytesToString(data, 1, 32);
        return this.errorResult(0, "api_ver", apiVer, "fw_ver", fwVer, "systemID", response.getSystemId(), "endID", response.getEndId());
    }

    private HashMap<String, Object> getCommandCounts(int timeout) {
        // The three counts are single bytes after the status byte, returned as decimal strings.
        // initializeCamera reads the first one as firmwareVersion.
        OtusCommand response = this.sendCommand(1, null, 1, timeout);
        if (response.errorCode != 0) {
            return response.toMap();
        }
        byte[] data = response.data;
        int error = OtusCameraControl.toErrorCode(data[0]);
        if (error != 0) {
            return this.errorResult(error);
        }
        return this.errorResult(0, "set_get_command_count", String.valueOf(data[1]), "respond_command_count", String.valueOf(data[2]), "notice_command_count", String.valueOf(data[3]));
    }
    /**
     * The public disconnect, which passes notify true and so also clears connecting; a connect
     * loop that is still running then stops.
     */
    @Override
    public HashMap<String, Object> fetchResult(int timeout) {
        return this.disconnect(timeout, true);
    }

    /**
     * Lists a camera directory by fetching its HTML index over HTTP on the file port and scraping
     * the rows with name, date and size cells. Each entry holds name, path (path plus name), a
     * "yyyy-MM-dd HH:mm:ss" date and a size in bytes as text. Any HTTP failure gives -6.
     */
    @Override
    protected HashMap<String, Object> queryValue(String path, int timeout) {
        int delay = timeout == -1 ? 15000 : timeout;
        HttpResponse2 response = this.commandChannel.submit(new HttpResponse2("http://" + this.withAltPortSuffix(this.host) + path), delay);

        if (response.errorCode == 0) {
            List<HashMap<String, Object>> entries = new ArrayList<>();
            String[] lines = response.toString().split("\n");
            for (String line : lines) {
                if (line.startsWith("<tr><td class=\"n\">")) {
                    // skip the cell tag and the following <a href=" prefix
                    int nameStart = line.indexOf("<td class=\"n\">") + "<td class=\"n\">".length() + 9;
                    int nameEnd = line.indexOf("\">", nameStart);
                    String name = line.substring(nameStart, nameEnd);

                    int dateStart = line.indexOf("<td class=\"m\">") + "<td class=\"m\">".length();
                    int dateEnd = line.indexOf("</td>", dateStart);
                    String dateStr = line.substring(dateStart, dateEnd);

                    int sizeStart = line.indexOf("<td class=\"s\">") + "<td class=\"s\">".length();
                    int sizeEnd = line.indexOf("</td>", sizeStart);
                    String sizeStr = line.substring(sizeStart, sizeEnd);

                    // Skips the parent-directory link and rows whose date cell is "&nbsp". The
                    // name is URI-decoded only for rows that are kept.
                    if (!name.contains(".../") && !dateStr.contains("&nbsp")) {
                        name = Uri.decode(name);

                        String formattedDate;
                        try {
                            // Dates with an abbreviated English month name are rewritten with a
                            // numeric month. A parse failure gives the epoch, formatted in the
                            // local time zone.
                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH);
                            Date date = inputFormat.parse(dateStr);
                            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            formattedDate = outputFormat.format(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            formattedDate = outputFormat.format(0);
                        }

                        long sizeBytes = 0L;
                        try {
                            // Sizes carry K, M or G suffixes counted in powers of 1024. For
                            // example, "1.5M" gives 1572864. A size with no suffix, or one that
                            // fails to parse, stays 0.
                            if (sizeStr.contains("K")) {
                                sizeBytes = (long)(1024.0f * Float.parseFloat(sizeStr.replace("K", "")));
                            } else if (sizeStr.contains("M")) {
                                sizeBytes = (long)(1048576.0f * Float.parseFloat(sizeStr.replace("M", "")));
                            } else if (sizeStr.contains("G")) {
                                sizeBytes = (long)(1.0737418E9f * Float.parseFloat(sizeStr.replace("G", "")));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        HashMap<String, Object> entry = new HashMap<>();
                        entry.put("name", name);
                        entry.put("path", path + name);
                        entry.put("date", formattedDate);
                        entry.put("size", "" + sizeBytes);
                        entries.add(entry);
                    }
                }
            }
            return this.errorResult(0, "param", entries);
        }
        return this.errorResult(-6);
    }

    /**
     * Sets a value with notify true; setParamInternal does not read the notify flag.
     */
    @Override
    protected HashMap<String, Object> queryPair(String key, String value, int timeout) {
        return this.setParamInternal(key, value, true, timeout);
    }

    /**
     * Sends one setting change. Most types encode the value and send a set command paired with its
     * reply id. Some run a sequence: camera mode is switched off and on around fisheye writes,
     * cycle and time-lapse are switched on before their value is written, and the Wi-Fi pairs make
     * two sub-sets. The shared tail maps the status byte to an error and says whether the change
     * applies at once, after a restart, or after a forced reconnect. A null or unencodable value
     * yields -5.
     */
    protected HashMap<String, Object> setParamInternal(String type, String param, boolean notify, int timeout) {
        if (type == null) {
            return this.errorResult(-5);
        }
        // Cleared first so that only a notification 11 received while this set runs forces a
        // reconnect in the tail.
        this.needsReconnect = false;

        if (type.equals("wifi")) {
            if (param != null) {
                // For example, "name|pass" splits into an SSID set and a password set. Any other
                // number of '|' parts gives -5, and the first failing sub-set is returned.
                String[] credentials = param.split("\\|");
                if (credentials.length == 2) {
                    HashMap<String, Object> result = this.queryPair("wifi_ssid", credentials[0], timeout);
                    if (!result.get("errorCode").equals(0)) return result;
                    result = this.queryPair("wifi_password", credentials[1], timeout);
                    if (!result.get("errorCode").equals(0)) return result;
                    return this.errorResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
                }
            }
            return this.errorResult(-5);
        }

        OtusCommand command = null;
        boolean wifiChanged = false;

        if (type.equals("mode")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                // Event 34 is sent before the mode command, and the call blocks until the listener
                // acknowledges it through reset() or 15 s pass.
                this.notifyListener(34, null);
                command = this.sendCommand(6, encoded, 5, timeout);
            }
        } else if (type.equals("video_fisheye_mode")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                // The fisheye mode is written between disabling and enabling camera mode. A failed
                // enable returns its own error even when the write succeeded, and a failed write
                // is reported only after the enable succeeds.
                HashMap<String, Object> result = this.disableCameraMode(timeout);
                if (!result.get("errorCode").equals(0)) return result;
                command = this.sendCommand(9, encoded, 7, timeout);
                result = this.enableCameraMode(timeout);
                if (!result.get("errorCode").equals(0)) return result;
            }
        } else if (type.equals("video_resolution")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(10, encoded, 8, timeout);
            }
        } else if (type.equals("video_quality")) {
            return this.errorResult(-2);
        } else if (type.equals("video_stamp")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(12, encoded, 10, timeout);
            }
        } else if (type.equals("video_cyclic")) {
            if (param != null) {
                // "0" or "off" switches cycle recording off. Any other value, such as "3 min",
                // first switches it on and then writes that value as the loop duration. A rejected
                // switch-on reply goes to the shared tail.
                if (param.equals("0") || param.equals("off")) {
                    byte[] encoded = this.encodeParamValue(type, "off");
                    if (encoded != null) {
                        command = this.sendCommand(13, encoded, 11, timeout);
                    }
                } else {
                    byte[] encoded = this.encodeParamValue(type, "on");
                    if (encoded != null) {
                        OtusCommand reply = this.sendCommand(13, encoded, 11, timeout);
                        // The duration is written only when both the transport and the camera's
                        // status byte reported success.
                        if (reply.errorCode == 0 && OtusCameraControl.toErrorCode(reply.data[0]) == 0) {
                            byte[] durationParam = this.encodeParamValue("video_loop_record_duration", param);
                            if (durationParam != null) {
                                command = this.sendCommand(14, durationParam, 12, timeout);
                            }
                        } else {
                            command = reply;
                        }
                    }
                }
            }
        } else if (type.equals("video_audio")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(15, encoded, 13, timeout);
            }
        } else if (type.equals("video_wdr")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(16, encoded, 14, timeout);
            }
        } else if (type.equals("video_ev")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(17, encoded, 15, timeout);
            }
        } else if (type.equals("video_motion_det")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(18, encoded, 16, timeout);
            }
        } else if (type.equals("sensor_sensitivity")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(19, encoded, 17, timeout);
            }
        } else if (type.equals("auto_record")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(20, encoded, 18, timeout);
            }
        } else if (type.equals("video_delay_power_off")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(21, encoded, 19, timeout);
            }
        } else if (type.equals("video_timelapse")) {
            if (param != null) {
                // Same two-step sequence as video_cyclic: "0" or "off" switches time-lapse off,
                // and any other value switches it on and then writes the interval.
                if (param.equals("0") || param.equals("off")) {
                    byte[] encoded = this.encodeParamValue(type, "off");
                    if (encoded != null) {
                        command = this.sendCommand(22, encoded, 20, timeout);
                    }
                } else {
                    byte[] encoded = this.encodeParamValue(type, "on");
                    if (encoded != null) {
                        OtusCommand reply = this.sendCommand(22, encoded, 20, timeout);
                        if (reply.errorCode == 0 && OtusCameraControl.toErrorCode(reply.data[0]) == 0) {
                            byte[] intervalParam = this.encodeParamValue("video_time_lapse_interval", param);
                            if (intervalParam != null) {
                                command = this.sendCommand(23, intervalParam, 21, timeout);
                            }
                        } else {
                            command = reply;
                        }
                    }
                }
            }
        } else if (type.equals("photo_fisheye_mode")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                HashMap<String, Object> result = this.disableCameraMode(timeout);
                if (!result.get("errorCode").equals(0)) return result;
                command = this.sendCommand(41, encoded, 23, timeout);
                result = this.enableCameraMode(timeout);
                if (!result.get("errorCode").equals(0)) return result;
            }
        } else if (type.equals("photo_resolution")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(42, encoded, 24, timeout);
            }
        } else if (type.equals("photo_burst")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(43, encoded, 25, timeout);
            }
        } else if (type.equals("photo_quality")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(44, encoded, 26, timeout);
            }
        } else if (type.equals("photo_wdr")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(45, encoded, 27, timeout);
            }
        } else if (type.equals("photo_ev")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(46, encoded, 28, timeout);
            }
        } else if (type.equals("photo_stamp")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(47, encoded, 29, timeout);
            }
        } else if (type.equals("photo_selftimer")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(48, encoded, 30, timeout);
            }
        } else if (type.equals("camera_clock")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(57, encoded, 31, timeout);
            }
        } else if (type.equals("auto_poweroff")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(58, encoded, 32, timeout);
            }
        } else if (type.equals("auto_screen_poweroff")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(59, encoded, 33, timeout);
            }
        } else if (type.equals("language")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(60, encoded, 34, timeout);
            }
        } else if (type.equals("button_sound")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(61, encoded, 35, timeout);
            }
        } else if (type.equals("sensor_rotate")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(62, encoded, 36, timeout);
            }
        } else if (type.equals("wifi_ssid")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(69, encoded, 37, timeout);
            }
        } else if (type.equals("wifi_password")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(70, encoded, 38, timeout);
            }
        } else if (type.equals("format")) {
            // Formatting gets a 30000 ms default instead of 15000 when the caller passes -1.
            command = this.sendCommand(75, (byte[])null, 43, timeout == -1 ? 30000 : timeout);
        } else if (type.equals("update_firmware")) {
            command = this.sendCommand(76, (byte[])null, 44, timeout);
        } else if (type.equals("camera_reset")) {
            command = this.sendCommand(77, (byte[])null, 45, timeout);
        } else if (type.equals("light_frequency")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(79, encoded, 47, timeout);
            }
        } else if (type.equals("wifi_station")) {
            if (param != null) {
                // "| " is appended so the value splits into three parts whether or not a password
                // is given. "net|pw" gives ["net", "pw", " "], and "net|" gives ["net", "", " "]
                // with an empty password. A bare "net" gives two parts and therefore -5.
                String[] credentials = (param + "| ").split("\\|");
                if (credentials.length == 3) {
                    HashMap<String, Object> result = this.queryPair("wifi_station_ssid", credentials[0], timeout);
                    if (!result.get("errorCode").equals(0)) return result;
                    result = this.queryPair("wifi_station_password", credentials[1], timeout);
                    if (!result.get("errorCode").equals(0)) return result;
                    return this.errorResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
                }
            }
            return this.errorResult(-5);
        } else if (type.equals("wifi_station_ssid")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                // The legacy station form uses different set command and reply ids, matching its
                // length-prefixed encoding.
                if (this.legacyWifiStation) {
                    command = this.sendCommand(89, encoded, 54, timeout);
                } else {
                    command = this.sendCommand(81, encoded, 48, timeout);
                }
            }
        } else if (type.equals("wifi_station_password")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                if (this.legacyWifiStation) {
                    command = this.sendCommand(90, encoded, 55, timeout);
                } else {
                    command = this.sendCommand(82, encoded, 49, timeout);
                }
            }
        } else if (type.equals("rtmp_stream_id")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(84, encoded, 50, timeout);
            }
        } else if (type.equals("rtmp_enable")) {
            // Before rtmpV2Supported, only switching on is possible: "off" gives -2, and anything
            // other than null, "" or "on" gives -5. On newer firmware the current wifi_mode
            // decides whether the change drops the connection: switching on from ap mode, or off
            // from station mode, sets wifiChanged.
            if (!this.rtmpV2Supported) {
                if (param == null || param.equals("") || param.equals("on")) {
                    command = this.sendCommand(85, (byte[])null, 51, timeout);
                    wifiChanged = true;
                } else {
                    if (param.equals("off")) {
                        return this.errorResult(-2);
                    }
                    return this.errorResult(-5);
                }
            } else {
                HashMap<String, Object> result = this.queryParam("wifi_mode", timeout);
                if (!result.get("errorCode").equals(0)) return result;
                if (param != null && param.equals("on")) {
                    wifiChanged = result.get("param").equals("ap");
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("wifi_mode", result.get("param"));
                    // The discovery name is refreshed before switching on, and its result is not
                    // checked, so a failed refresh does not block the change.
                    this.updateBonjourName(params, timeout);
                    command = this.sendCommand(85, (byte[])null, 51, timeout);
                } else if (param != null && param.equals("off")) {
                    byte[] encoded = this.encodeParamValue(type, param);
                    if (encoded != null) {
                        wifiChanged = result.get("param").equals("station");
                        command = this.sendCommand(93, encoded, 57, timeout);
                    }
                } else {
                    return this.errorResult(-5);
                }
            }
        } else if (type.equals("pip_style")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                this.notifyListener(34, null);
                command = this.sendCommand(88, encoded, 52, timeout);
            }
        } else if (type.equals("rtmp_stream_id_youtube") || type.equals("rtmp_stream_id_facebook") || type.equals("rtmp_stream_id_easylive")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                // The long form uses separate command and reply ids because it carries a 2-byte
                // length.
                if (this.longStreamIdSupported) {
                    command = this.sendCommand(115, encoded, 70, timeout);
                } else {
                    command = this.sendCommand(91, encoded, 56, timeout);
                }
            }
        } else if (type.equals("wifi_mode")) {
            HashMap<String, Object> result = this.queryParam("wifi_mode", timeout);
            if (!result.get("errorCode").equals(0)) return result;
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                Object currentMode = result.get("param");
                // Only a switch between ap and station counts as a Wi-Fi change. Setting the mode
                // the camera already has does not force a reconnect.
                if (param.equals("ap") && currentMode.equals("station") || param.equals("station") && currentMode.equals("ap")) {
                    wifiChanged = true;
                }
                // Before moving to station mode, the discovery name is updated using the current
                // mode, which must be "ap" for updateBonjourName to write anything.
                if (param.equals("station")) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("wifi_mode", currentMode);
                    this.updateBonjourName(params, timeout);
                }
                command = this.sendCommand(94, encoded, 58, timeout);
            }
        } else if (type.equals("bonjour_discovery_name")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(95, encoded, 59, timeout);
            }
        } else if (type.equals("p2p_enable")) {
            HashMap<String, Object> result = this.queryParam("wifi_mode", timeout);
            if (!result.get("errorCode").equals(0)) return result;
            // Same rule as rtmp_enable on newer firmware: switching on from ap mode, or off from
            // station mode, forces a reconnect after success.
            if (param != null && param.equals("on")) {
                wifiChanged = result.get("param").equals("ap");
                HashMap<String, Object> params = new HashMap<>();
                params.put("wifi_mode", result.get("param"));
                this.updateBonjourName(params, timeout);
                command = this.sendCommand(102, (byte[])null, 61, timeout);
            } else if (param != null && param.equals("off")) {
                byte[] encoded = this.encodeParamValue(type, param);
                if (encoded != null) {
                    wifiChanged = result.get("param").equals("station");
                    command = this.sendCommand(104, encoded, 62, timeout);
                }
            } else {
                return this.errorResult(-5);
            }
        } else if (type.equals("p2p_uid")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(101, encoded, 60, timeout);
            }
        } else if (type.equals("stitching_mode")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                this.notifyListener(34, null);
                command = this.sendCommand(106, encoded, 64, timeout);
            }
        } else if (type.equals("push_notification")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(110, encoded, 67, timeout);
            }
        } else if (type.equals("device_location")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(112, encoded, 68, timeout);
            }
        } else if (type.equals("p2p_password")) {
            byte[] encoded = this.encodeParamValue(type, param);
            if (encoded != null) {
                command = this.sendCommand(114, encoded, 69, timeout);
            }
        }

        // Shared tail. A transport error wins; otherwise a reply with data is checked through its
        // status byte. A null command, meaning nothing was sent, gives -5.
        if (command != null && command.errorCode != 0) {
            return this.errorResult(command.errorCode);
        } else if (command != null && command.data != null) {
            int error = OtusCameraControl.toErrorCode(command.data[0]);
            if (error != 0) {
                return this.errorResult(error);
            }
            // For the types that can change the network, and whenever notification 11 arrived, a
            // success either drops the session and returns "reset_immediate" or, when nothing
            // changed, returns "complete".
            if (this.needsReconnect || type.equals("wifi_reconnect") || type.equals("rtmp_enable") || type.equals("wifi_mode") || type.equals("p2p_enable")) {
                if (this.needsReconnect || wifiChanged) {
                    // disconnect runs with notify false. The listener is detached and paused on a
                    // separate thread after 200 ms, while this call returns at once.
                    this.disconnect(timeout, false);
                    (new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (OtusCameraControl.this.listener != null) {
                                FileTransferHandler listener = OtusCameraControl.this.listener;
                                OtusCameraControl.this.listener = null;
                                listener.pause();
                            }
                        }
                    })).start();
                    return this.errorResult(0, "type", type, "param", "reset_immediate");
                }
                return this.errorResult(0, "type", type, "param", "complete");
            }
            // Wi-Fi credential changes take effect only after the camera's Wi-Fi restarts, which
            // the returned param tells the caller.
            if (type.equals("wifi") || type.equals("wifi_ssid") || type.equals("wifi_password") ||
                type.equals("wifi_station") || type.equals("wifi_station_ssid") || type.equals("wifi_station_password")) {
                return this.errorResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
            }
            if (type.equals("camera_reset")) {
                return this.errorResult(0, "type", type, "param", "complete");
            }
            if (type.equals("auto_record")) {
                return this.errorResult(0, "type", type, "param", "reset_after_camera_restart");
            }
            if (type.equals("pip_style")) {
                // A successful pip_style set updates the cached value that queryParam returns for
                // pip_style.
                this.pipStyleSingle = param == null || param.equals("1T1F");
            }
            return this.errorResult(0, "type", type);
        } else {
            return this.errorResult(-5);
        }
    }
    /**
     * Opens the control socket, then runs the handshake and camera initialization, with up to two
     * retries. host may carry ":port"; otherwise port 9002 is used. The receiver is installed
     * before connecting so the handshake notification is caught, and responseLock waits 2 s for
     * it. A failed socket connect retries while connecting stays set. A handshake timeout retries,
     * and a handshake error returns its stored code, or -6. The byte array argument is not read.
     */
    @Override
    public HashMap<String, Object> connect(String host, byte[] unused, boolean encrypted, int timeout) {
        if (!AvailabilityChecker.isBusy()) {
            return this.errorResult(-7);
        }
        if (host == null) {
            return this.errorResult(-2);
        }
        this.connecting = true;
        // Two retries after the first try allow three attempts in total; socket failures and
        // handshake timeouts share this budget.
        byte attemptsLeft = 2;

        String actualHost;
        int actualPort;
        if (host.contains(":")) {
            String[] parts = host.split(":");
            actualHost = parts[0];
            actualPort = Integer.parseInt(parts[1]);
        } else {
            actualHost = host;
            actualPort = 9002;
        }

        while (true) {
            WaitLatch handshakeLock = new WaitLatch();
            this.responseLock = handshakeLock;
            this.startReceiver();

            // When the socket is already connected on the target port it is reused and no new
            // connection is opened.
            boolean connected = this.tcpClient.getPort() == actualPort || this.tcpClient.connect(actualHost, actualPort, 2000);

            if (!connected) {
                this.disconnect(timeout, false);
                if (this.connecting && attemptsLeft != 0) {
                    --attemptsLeft;
                    continue;
                }
                return this.errorResult(-2);
            }

            // fetchResult during the socket connect clears connecting, and the attempt then ends
            // here with -2.
            if (!this.connecting) {
                this.disconnect(timeout, false);
                return this.errorResult(-2);
            }

            this.tcpClient.setCloseListener(this);
            this.connected = false;
            this.stopped = false;
            this.host = actualHost;
            this.port = actualPort;
            this.encrypted = encrypted;
            // Session state is cleared before the handshake wait, and the receiver fills it again
            // when the handshake notification arrives.
            this.resetState();

            handshakeLock.awaitTimeout(2000L);
            this.responseLock = null;

            // The handshake counts as successful only when the latch was paused and all three
            // session ids are present.
            if (!handshakeLock.isPaused() || this.sessionCode == -1 ||
                this.sessionId == null || this.sessionToken == null) {

                // The timeout result decides between retrying and failing. A timeout retries while
                // attempts remain and otherwise gives -4; an explicit handshake error returns at
                // once.
                boolean timedOut = handshakeLock.isTimedOut();
                this.disconnect(timeout, false);

                if (!timedOut) {
                    int errorCode = handshakeLock.getValue() != null ?
                        (Integer) handshakeLock.getValue() : -6;
                    return this.errorResult(errorCode);
                }
                if (attemptsLeft == 0) {
                    return this.errorResult(-4);
                }

                --attemptsLeft;
                continue;
            }

            HashMap<String, Object> initResult = this.initializeCamera(timeout);
            if (initResult.get("errorCode").equals(0)) {
                // The BSSID is recorded so that the reconnect in onClosed can tell whether the
                // phone has moved to another network.
                this.connectedSsid = this.networkMonitor.getBssid();
                this.connected = true;
            } else {
                this.disconnect(timeout, false);
            }
            return initResult;
        }
    }
    /**
     * Forwards download progress to the listener according to media type. Thumbnail updates are
     * passed on only when the status is not DOWNLOADING, so their in-progress steps are not
     * reported.
     */
    @Override
    public void onTaskFinished(TransferQueue sender, DownloadTask task, long current, long max, TransferStatus status) {
        FileTransferHandler handler = this.listener;
        if (handler != null) {
            DownloadTask.MediaType mediaType = task.mediaType;
            if (mediaType == DownloadTask.MediaType.MEDIA_TYPE_FILE) {
                handler.onFileTransfer(task.userInfo, task.localFile, task.remotePath, current, max, task.extras, status);
            } else if (mediaType == DownloadTask.MediaType.MEDIA_TYPE_THUMB && status != TransferStatus.DOWNLOADING) {
                handler.onThumbTransfer(task.userInfo, task.localFile, task.remotePath, current, max, task.extras, task.done, status);
            }
        }
    }
    @Override
    protected void setListener(FileTransferHandler transferHandler) {
        this.listener = transferHandler;
    }

    /**
     * Thumbnail transfer is not offered. The task is reported on the main thread as
     * DOWNLOAD_NOT_SUPPORT with max -1.
     */
    @Override
    protected void sendFile(final Object context, final File targetFile, final String sourcePath,
                            boolean isResume, int maxConcurrent, int timeout) {
        NetworkManager.runOnMainThread(new Runnable() {
            public void run() {
                DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_THUMB, context, targetFile, sourcePath);
                OtusCameraControl.this.onTaskFinished(null, task, 0L, -1L, TransferStatus.DOWNLOAD_NOT_SUPPORT);
            }
        });
    }

    /**
     * Downloads a camera file over HTTP on the file port into targetFile through mediaDownloader,
     * with a default of 10000 ms when timeout is -1. A bad URL or a missing path or target is
     * reported at once on the main thread instead: DOWNLOAD_FILE_CREATE_FAIL when targetFile is
     * null, and DOWNLOAD_SOURCE_NOT_FOUND otherwise.
     */
    @Override
    protected void sendFileWithFlag(final Object context, final File targetFile, final String sourcePath,
                                    boolean forceDownload, int maxConcurrent, boolean resumable, int timeout) {
        String urlString = String.format(Locale.ENGLISH, "http://%s%s", this.withAltPortSuffix(this.host), HttpRequest.urlEncode(sourcePath));
        URL sourceUrl = null;
        try {
            sourceUrl = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (sourceUrl == null || targetFile == null || sourcePath == null) {
            NetworkManager.runOnMainThread(new Runnable() {
                public void run() {
                    DownloadTask task = new DownloadTask(DownloadTask.MediaType.MEDIA_TYPE_FILE, context, targetFile, sourcePath);
                    OtusCameraControl.this.onTaskFinished(null, task, 0L, -1L,
                        targetFile == null ? TransferStatus.DOWNLOAD_FILE_CREATE_FAIL : TransferStatus.DOWNLOAD_SOURCE_NOT_FOUND);
                }
            });
        } else {
            TransferTask.TaskController controller = new TransferTask.TaskController();
            this.mediaDownloader.enqueueHttpDownload(DownloadTask.MediaType.MEDIA_TYPE_FILE, context,
                targetFile, sourcePath, forceDownload, maxConcurrent, sourceUrl, 1, resumable,
                timeout == -1 ? 10000 : timeout, controller);
        }
    }

    /**
     * Passes the option name and value to mediaDownloader's cancelTasks; timeout is not used.
     */
    @Override
    protected void setOption(String option, boolean value, int timeout) {
        this.mediaDownloader.cancelTasks(null, null, option, value, true);
    }

    /**
     * Answers by asking thumbDownloader whether it holds a task matching name.
     */
    @Override
    protected boolean isSupported(String name) {
        return this.thumbDownloader.hasTask(null, null, name);
    }

    /**
     * Returns the single live stream address, e.g. control port 9102 gives a URL on port 9101 and
     * adds rtsp_transport "tcp". The default port gives the bare host and no transport entry.
     */
    @Override
    protected HashMap<String, Object> fetchParams(int timeout) {
        List<HashMap<String, Object>> streams = new ArrayList<>();
        HashMap<String, Object> stream = new HashMap<>();
        stream.put("description", "main");
        stream.put("param", "rtsp://" + this.withPortSuffix(this.host) + "/live1.sdp");
        if (this.port != 9002) {
            stream.put("rtsp_transport", "tcp");
        }
        streams.add(stream);
        return this.errorResult(0, "param", streams);
    }

    /**
     * Reads one setting. Most types send a get command and parse the value at offset 1, after the
     * status byte. Some are answered from cached state (pip_style, rtsp_transport, the feature
     * flags), some from other queries (the Wi-Fi values from status tags, rtmp_enable and
     * p2p_enable from their status), and the set-only actions with "". The tail returns the
     * reply's error, or -5 when no value was read; a type marked "setonly" gets an empty value
     * instead.
     */
    @Override
    protected HashMap<String, Object> queryParam(String type, int timeout) {
        if (type == null) {
            return this.errorResult(-5);
        }

        OtusCommand command = null;
        byte[] commandData = null;
        String value = null;

        if (type.equals("status")) {
            command = this.sendCommand(24, null, 6, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("mode")) {
            command = this.sendCommand(7, null, 5, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("video_fisheye_mode")) {
            command = this.sendCommand(25, null, 7, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("video_resolution")) {
            command = this.sendCommand(26, null, 8, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("video_quality")) {
            return this.errorResult(-2);
        } else if (type.equals("video_stamp")) {
            command = this.sendCommand(28, null, 10, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("video_cyclic")) {
            command = this.sendCommand(29, null, 11, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
                // When cycling is on, the value becomes the loop duration, so callers see e.g. "3
                // min" instead of "on". setParamInternal accepts that same string back.
                if (value.equals("on")) {
                    command = this.sendCommand(30, null, 12, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue("video_loop_record_duration", commandData, 1);
                    }
                }
            }
        } else if (type.equals("video_audio")) {
            command = this.sendCommand(31, null, 13, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("video_wdr")) {
            command = this.sendCommand(32, null, 14, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("video_ev")) {
            command = this.sendCommand(33, null, 15, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("video_motion_det")) {
            command = this.sendCommand(34, null, 16, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("sensor_sensitivity")) {
            command = this.sendCommand(35, null, 17, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("auto_record")) {
            command = this.sendCommand(36, null, 18, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("video_delay_power_off")) {
            command = this.sendCommand(37, null, 19, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("video_timelapse")) {
            command = this.sendCommand(38, null, 20, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
                // Same substitution for time-lapse: "on" is replaced by the interval, e.g. "5
                // sec".
                if (value.equals("on")) {
                    command = this.sendCommand(39, null, 21, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue("video_time_lapse_interval", commandData, 1);
                    }
                }
            }
        } else if (type.equals("photo_fisheye_mode")) {
            command = this.sendCommand(49, null, 23, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("photo_resolution")) {
            command = this.sendCommand(50, null, 24, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("photo_burst")) {
            command = this.sendCommand(51, null, 25, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("photo_quality")) {
            command = this.sendCommand(52, null, 26, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("photo_wdr")) {
            command = this.sendCommand(53, null, 27, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("photo_ev")) {
            command = this.sendCommand(54, null, 28, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("photo_stamp")) {
            command = this.sendCommand(55, null, 29, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("photo_selftimer")) {
            command = this.sendCommand(56, null, 30, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("camera_clock")) {
            command = this.sendCommand(63, null, 31, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("auto_poweroff")) {
            command = this.sendCommand(64, null, 32, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("auto_screen_poweroff")) {
            command = this.sendCommand(65, null, 33, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("language")) {
            command = this.sendCommand(66, null, 34, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("button_sound")) {
            command = this.sendCommand(67, null, 35, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("sensor_rotate")) {
            command = this.sendCommand(68, null, 36, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (type.equals("wifi_ssid")) {
            // The access point SSID and password have no get command here; they are read from the
            // extended status tags, and -2 is returned when the tag is absent.
            HashMap<String, Object> statusResult = this.queryStatusTags(true, timeout);
            Object wifiSsid = statusResult.get("wifi_ssid");
            if (wifiSsid != null) {
                return this.errorResult(0, "type", type, "param", wifiSsid);
            }
            return this.errorResult(-2);
        } else if (type.equals("wifi_password")) {
            HashMap<String, Object> statusResult = this.queryStatusTags(true, timeout);
            Object wifiPassword = statusResult.get("wifi_password");
            if (wifiPassword != null) {
                return this.errorResult(0, "type", type, "param", wifiPassword);
            }
            return this.errorResult(-2);
        } else if (type.equals("wifi")) {
            HashMap<String, Object> statusResult = this.queryStatusTags(true, timeout);
            Object wifi = statusResult.get("wifi");
            if (wifi != null) {
                return this.errorResult(0, "type", type, "param", wifi);
            }
            return this.errorResult(-2);
        } else if (type.equals("battery_level")) {
            command = this.sendCommand(73, null, 41, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        } else if (!type.equals("card_status") && !type.equals("camera_total") && !type.equals("camera_free")) {
            // The set-only actions have nothing to read and always return an empty value.
            if (type.equals("format")) {
                return this.errorResult(0, "type", type, "param", "");
            } else if (type.equals("update_firmware")) {
                return this.errorResult(0, "type", type, "param", "");
            } else if (type.equals("camera_reset")) {
                return this.errorResult(0, "type", type, "param", "");
            } else if (type.equals("light_frequency")) {
                command = this.sendCommand(80, null, 47, timeout);
                if (command.errorCode == 0) {
                    commandData = command.data;
                    value = this.parseTagValue(type, commandData, 1);
                }
            } else if (type.equals("wifi_station")) {
                // Combines the two station reads as "ssid|password", the same form the
                // wifi_station set takes. Without station support an empty value is returned.
                if (this.wifiStationSupported) {
                    HashMap<String, Object> ssidResult = this.queryParam("wifi_station_ssid", timeout);
                    if (!ssidResult.get("errorCode").equals(0)) {
                        return ssidResult;
                    }
                    HashMap<String, Object> passwordResult = this.queryParam("wifi_station_password", timeout);
                    if (!passwordResult.get("errorCode").equals(0)) {
                        return passwordResult;
                    }
                    value = ssidResult.get("param") + "|" + passwordResult.get("param");
                    return this.errorResult(0, "type", type, "param", value);
                }
                return this.errorResult(0, "type", type, "param", "");
            } else if (type.equals("wifi_station_ssid")) {
                if (this.wifiStationSupported) {
                    command = this.sendCommand(98, null, 54, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue(type, commandData, 1);
                    }
                } else {
                    return this.errorResult(0, "type", type, "param", "");
                }
            } else if (type.equals("wifi_station_password")) {
                if (this.wifiStationSupported) {
                    command = this.sendCommand(99, null, 55, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue(type, commandData, 1);
                    }
                } else {
                    return this.errorResult(0, "type", type, "param", "");
                }
            } else if (type.equals("rtmp_stream_id")) {
                command = this.sendCommand(83, null, 50, timeout);
                if (command.errorCode == 0) {
                    commandData = command.data;
                    value = this.parseTagValue(type, commandData, 1);
                }
            } else if (type.equals("rtmp_enable")) {
                if (this.rtmpSupported) {
                    HashMap<String, Object> statusResult = this.queryParam("rtmp_status", timeout);
                    if (!statusResult.get("errorCode").equals(0)) {
                        return statusResult;
                    }
                    // The rtmp_status value "type|status" counts as enabled only when both parts
                    // are active. A service with "connecting" reads "on", while "off|disconnect"
                    // reads "off".
                    String[] statusParts = ((String)statusResult.get("param")).split("\\|");
                    String enableValue = "off";
                    if (!statusParts[0].equals("off") && !statusParts[1].equals("disconnect")) {
                        enableValue = "on";
                    }
                    return this.errorResult(0, "type", type, "param", enableValue);
                }
                return this.errorResult(0, "type", type, "param", "");
            } else if (type.equals("dual_mode")) {
                command = this.sendCommand(87, null, 53, timeout);
                if (command.errorCode == 0) {
                    commandData = command.data;
                    value = this.parseTagValue(type, commandData, 1);
                }
            } else if (type.equals("pip_style")) {
                // Answered from the cache: index 0 or 1 is formatted through the pip_style names,
                // giving "1T1F" or "2T2F".
                return this.errorResult(0, "type", type, "param", this.formatOption(type, this.pipStyleSingle ? 0 : 1));
            } else if (!type.equals("rtmp_stream_id_youtube") && !type.equals("rtmp_stream_id_facebook") && !type.equals("rtmp_stream_id_easylive")) {
                if (type.equals("rtmp_status")) {
                    command = this.sendCommand(92, null, 57, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue(type, commandData, 1);
                    }
                } else if (type.equals("wifi_mode")) {
                    if (this.wifiModeQuerySupported) {
                        command = this.sendCommand(97, null, 58, timeout);
                        if (command.errorCode == 0) {
                            commandData = command.data;
                            value = this.parseTagValue(type, commandData, 1);
                        }
                    } else {
                        // Without the query command, ap mode is assumed when the Wi-Fi gateway
                        // address equals the camera host, and station mode otherwise. An unknown
                        // gateway gives -3.
                        String bssid = this.networkMonitor.getGatewayIp();
                        if (bssid == null) {
                            return this.errorResult(-3);
                        }
                        value = bssid.equals(this.host) ? "ap" : "station";
                        return this.errorResult(0, "type", type, "param", value);
                    }
                } else if (type.equals("bonjour_discovery_name")) {
                    command = this.sendCommand(96, null, 59, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue(type, commandData, 1);
                    }
                } else if (type.equals("p2p_enable")) {
                    HashMap<String, Object> statusResult = this.queryParam("p2p_status", timeout);
                    if (!statusResult.get("errorCode").equals(0)) {
                        return statusResult;
                    }
                    String[] statusParts = ((String)statusResult.get("param")).split("\\|");
                    String enableValue = "off";
                    if (!statusParts[0].equals("off") && !statusParts[1].equals("disconnect")) {
                        enableValue = "on";
                    }
                    return this.errorResult(0, "type", type, "param", enableValue);
                } else if (type.equals("p2p_uid")) {
                    command = this.sendCommand(100, null, 60, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue(type, commandData, 1);
                    }
                } else if (type.equals("p2p_status")) {
                    command = this.sendCommand(103, null, 62, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue(type, commandData, 1);
                    }
                } else if (type.equals("stitching_mode")) {
                    command = this.sendCommand(107, null, 64, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue(type, commandData, 1);
                    }
                } else if (type.equals("rtsp_transport")) {
                    // The transport follows the port, as in fetchParams: a non-default port uses
                    // "tcp" and the default uses "udp".
                    return this.errorResult(0, "type", type, "param", this.port != 9002 ? "tcp" : "udp");
                } else if (type.equals("p2p_domain_otus")) {
                    if (this.p2pDomainV2Supported) {
                        command = this.sendCommand(109, null, 66, timeout);
                        if (command.errorCode == 0) {
                            commandData = command.data;
                            value = this.parseTagValue(type, commandData, 1);
                        }
                    } else {
                        // Older firmware has no query for this domain, so a fixed default is
                        // returned.
                        return this.errorResult(0, "type", type, "param", "relay.p2p-service.example");
                    }
                } else if (type.equals("p2p_domain_otus_china")) {
                    command = this.sendCommand(116, null, 71, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue(type, commandData, 1);
                    }
                } else if (type.equals("push_notification")) {
                    command = this.sendCommand(111, null, 67, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue(type, commandData, 1);
                    }
                } else if (type.equals("device_location")) {
                    command = this.sendCommand(113, null, 68, timeout);
                    if (command.errorCode == 0) {
                        commandData = command.data;
                        value = this.parseTagValue(type, commandData, 1);
                    }
                } else if (type.equals("wifi_online_playback_enable")) {
                    // The four feature answers come from wifiFeatureFlags bits 1, 2, 4 and 8 as
                    // loaded from status tag 42; the default 15 reports all of them on.
                    return this.errorResult(0, "type", type, "param", (this.wifiFeatureFlags & 1) != 0 ? "on" : "off");
                } else if (type.equals("wifi_download_file_enable")) {
                    return this.errorResult(0, "type", type, "param", (this.wifiFeatureFlags & 2) != 0 ? "on" : "off");
                } else if (type.equals("p2p_online_playback_enable")) {
                    return this.errorResult(0, "type", type, "param", (this.wifiFeatureFlags & 4) != 0 ? "on" : "off");
                } else if (type.equals("p2p_download_file_enable")) {
                    return this.errorResult(0, "type", type, "param", (this.wifiFeatureFlags & 8) != 0 ? "on" : "off");
                }
            } else {
                return this.errorResult(0, "type", type, "param", "");
            }
        } else {
            // card_status, camera_total and camera_free share one command whose reply holds the
            // status block. The requested name picks which field parseTagValue reads from it.
            command = this.sendCommand(74, null, 42, timeout);
            if (command.errorCode == 0) {
                commandData = command.data;
                value = this.parseTagValue(type, commandData, 1);
            }
        }

        if (command != null && command.errorCode != 0) {
            return this.errorResult(command.errorCode);
        } else if (commandData == null || value == null) {
            // No value was read. Types recorded as "setonly" during initialization still succeed
            // with an empty value, so the settings list stays complete.
            String permission = this.permissions.get(type);
            if (permission == null || !permission.equals("setonly")) {
                return this.errorResult(-5);
            }
            return this.errorResult(0, "type", type, "param", "");
        } else {
            int error = OtusCameraControl.toErrorCode(commandData[0]);
            if (error != 0) {
                return this.errorResult(error);
            }
            return this.errorResult(0, "type", type, "param", value);
        }
    }
    /**
     * Builds the HTTP URL for a camera path without contacting the camera. The second argument and
     * timeout are not used.
     */
    @Override
    protected HashMap<String, Object> queryParamPair(String key, String value, int timeout) {
        if (key == null) {
            return this.errorResult(-5);
        }
        String url = String.format(Locale.ENGLISH, "http://%s%s", this.withAltPortSuffix(this.host), HttpRequest.urlEncode(key));
        return this.errorResult(0, "param", url);
    }

    /**
     * Sends command 8 with the argument 1, where fetchInfo sends 0. A -4 reply is refined to -15
     * when card_status then reads "removed".
     */
    @Override
    protected HashMap<String, Object> fetchStatus(int timeout) {
        byte[] command = new byte[] { 1 };
        OtusCommand response = this.sendCommand(8, command, 6, timeout);
        if (response.errorCode == 0) {
            int error = OtusCameraControl.toErrorCode(response.data[0]);
            if (error == -4) {
                HashMap<String, Object> cardResult = this.queryParam("card_status", timeout);
                if (cardResult.get("errorCode").equals(0) && cardResult.get("param").equals("removed")) {
                    error = -15;
                }
            }
            return this.errorResult(error);
        }
        return response.toMap();
    }

    /**
     * Describes the options and permission of a setting without contacting the camera. Option
     * lists are built through formatOption so they use the same strings parseTagValue returns, and
     * several depend on capability fields loaded during initialization. Each list ends with ';'.
     * Unknown types give -5.
     */
    @Override
    protected HashMap<String, Object> queryStatus(String type, int timeout) {
        if (type == null) {
            return this.errorResult(-5);
        }
        if (type.equals("status")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "readonly");
        }
        if (type.equals("mode")) {
            String optionStr = "";
            // Bit 1 offers video as value 0 and bit 2 offers photo as value 2; the default 3 gives
            // "video;photo;".
            if ((this.settableFlags & 1) != 0) {
                optionStr = optionStr + this.formatOption(type, 0) + ";";
            }
            if ((this.settableFlags & 2) != 0) {
                optionStr = optionStr + this.formatOption(type, 2) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("video_fisheye_mode")) {
            String optionStr = "";
            // Walks the 16 fisheye values and offers each one whose bit is set. For example, a
            // mask of 5 (bits 0 and 2) offers "single_fisheye;" followed by the value-2 name that
            // dualMode selects.
            for (int i = 0; i < 16; i++) {
                if ((this.videoFisheyeMask & 1 << i) != 0) {
                    optionStr = optionStr + this.formatOption(type, i) + ";";
                }
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("video_resolution")) {
            // The list exists only after the extended status tags were read. Before that,
            // video_resolution gives -5.
            if (this.supportedResolutions != null) {
                String optionStr = "";
                for (int i = 0; i < this.supportedResolutions.length; i++) {
                    if (!this.supportedResolutions[i].equals("")) {
                        optionStr = optionStr + this.supportedResolutions[i] + ";";
                    }
                }
                return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
            }
            return this.errorResult(-5);
        }
        if (type.equals("video_quality")) {
            return this.errorResult(-2);
        }
        if (type.equals("video_stamp")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("video_cyclic")) {
            String optionStr = "";
            if (this.supportedCyclicOptions != null) {
                for (int i = 0; i < this.supportedCyclicOptions.length; i++) {
                    if (!this.supportedCyclicOptions[i].equals("")) {
                        optionStr = optionStr + this.supportedCyclicOptions[i] + ";";
                    }
                }
            } else {
                // Without a camera list, the options are "off;1 min;3 min;5 min;".
                optionStr += this.formatOption("video_loop_record_duration", 0) + ";" +
                           this.formatOption("video_loop_record_duration", 60) + ";" +
                           this.formatOption("video_loop_record_duration", 180) + ";" +
                           this.formatOption("video_loop_record_duration", 300) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("video_audio")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("video_wdr")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("video_ev")) {
            String optionStr = "";
            // Thirteen fixed exposure steps, from "+2.0" down to "-2.0" with "0.0" in the middle;
            // negative steps are formatted through the signed low byte.
            optionStr += this.formatOption(type, 20) + ";" + this.formatOption(type, 17) + ";" +
                       this.formatOption(type, 13) + ";" + this.formatOption(type, 10) + ";" +
                       this.formatOption(type, 7) + ";" + this.formatOption(type, 3) + ";" +
                       this.formatOption(type, 0) + ";" + this.formatOption(type, -3) + ";" +
                       this.formatOption(type, -7) + ";" + this.formatOption(type, -10) + ";" +
                       this.formatOption(type, -13) + ";" + this.formatOption(type, -17) + ";" +
                       this.formatOption(type, -20) + ";";
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("video_motion_det")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("sensor_sensitivity")) {
            String optionStr = "";
            for (int i = 0; i < 5; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("auto_record")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("video_delay_power_off")) {
            String optionStr = "";
            optionStr += this.formatOption(type, 0) + ";" + this.formatOption(type, 3) + ";" +
                       this.formatOption(type, 5) + ";" + this.formatOption(type, 10) + ";";
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("video_timelapse")) {
            String optionStr = "";
            // The time-lapse options are "off;1 sec;2 sec;5 sec;10 sec;30 sec;1 min;", all
            // formatted as intervals.
            optionStr += this.formatOption("video_time_lapse_interval", 0) + ";" +
                       this.formatOption("video_time_lapse_interval", 1) + ";" +
                       this.formatOption("video_time_lapse_interval", 2) + ";" +
                       this.formatOption("video_time_lapse_interval", 5) + ";" +
                       this.formatOption("video_time_lapse_interval", 10) + ";" +
                       this.formatOption("video_time_lapse_interval", 30) + ";" +
                       this.formatOption("video_time_lapse_interval", 60) + ";";
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("photo_fisheye_mode")) {
            String optionStr = "";
            for (int i = 0; i < 16; i++) {
                if ((this.photoFisheyeMask & 1 << i) != 0) {
                    optionStr = optionStr + this.formatOption(type, i) + ";";
                }
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("photo_resolution")) {
            if (this.supportedPhotoResolutions != null) {
                String optionStr = "";
                // Each non-empty entry is offered through formatOption, which reads index i back
                // from supportedPhotoResolutions, so the options are the list itself in the
                // camera's order.
                for (int i = 0; i < this.supportedPhotoResolutions.length; i++) {
                    if (!this.supportedPhotoResolutions[i].equals("")) {
                        optionStr = optionStr + this.formatOption(type, i) + ";";
                    }
                }
                return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
            }
            return this.errorResult(-5);
        }
        if (type.equals("photo_burst")) {
            String optionStr = "";
            // The burst options are "off;3;5;10;", because a count of 1 displays as "off".
            optionStr += this.formatOption(type, 1) + ";" + this.formatOption(type, 3) + ";" +
                       this.formatOption(type, 5) + ";" + this.formatOption(type, 10) + ";";
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("photo_quality")) {
            String optionStr = "";
            // The quality options are "super fine;fine;normal;", the names of the bytes 30, 50 and
            // 70.
            optionStr += this.formatOption(type, 30) + ";" + this.formatOption(type, 50) + ";" +
                       this.formatOption(type, 70) + ";";
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("photo_wdr")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("photo_ev")) {
            String optionStr = "";
            optionStr += this.formatOption(type, 20) + ";" + this.formatOption(type, 17) + ";" +
                       this.formatOption(type, 13) + ";" + this.formatOption(type, 10) + ";" +
                       this.formatOption(type, 7) + ";" + this.formatOption(type, 3) + ";" +
                       this.formatOption(type, 0) + ";" + this.formatOption(type, -3) + ";" +
                       this.formatOption(type, -7) + ";" + this.formatOption(type, -10) + ";" +
                       this.formatOption(type, -13) + ";" + this.formatOption(type, -17) + ";" +
                       this.formatOption(type, -20) + ";";
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("photo_stamp")) {
            String optionStr = "";
            for (int i = 0; i < 3; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("photo_selftimer")) {
            String optionStr = "";
            optionStr += this.formatOption(type, 0) + ";" + this.formatOption(type, 3) + ";" +
                       this.formatOption(type, 5) + ";" + this.formatOption(type, 10) + ";";
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("camera_clock")) {
            return this.errorResult(0, "type", type, "param", "yyyy-MM-dd HH:mm:ss", "permission", "settable");
        }
        if (type.equals("auto_poweroff")) {
            String optionStr = "";
            optionStr += this.formatOption(type, 0) + ";" + this.formatOption(type, 60) + ";" +
                       this.formatOption(type, 180) + ";" + this.formatOption(type, 300) + ";";
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("auto_screen_poweroff")) {
            String optionStr = "";
            optionStr += this.formatOption(type, 0) + ";" + this.formatOption(type, 60) + ";" +
                       this.formatOption(type, 180) + ";" + this.formatOption(type, 300) + ";";
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("language")) {
            if (this.supportedLanguages != null) {
                String optionStr = "";
                for (int i = 0; i < this.supportedLanguages.length; i++) {
                    if (!this.supportedLanguages[i].equals("")) {
                        optionStr = optionStr + this.formatOption(type, i) + ";";
                    }
                }
                return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
            }
            return this.errorResult(-5);
        }
        if (type.equals("button_sound")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("sensor_rotate")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("wifi_ssid")) {
            // Length and character limits are returned as text for the caller to check; nothing
            // here enforces them.
            return this.errorResult(0, "type", type, "param", "", "permission", "settable", "limit_length", "1-16", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
        }
        if (type.equals("wifi_password")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "settable", "limit_length", "8-16", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if (type.equals("wifi")) {
            return this.errorResult(0, "type", type, "param", "ssid|password", "permission", "settable", "limit_length", "1-16|8-16", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if (type.equals("battery_level")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "readonly");
        }
        if (type.equals("card_status")) {
            String optionStr = "";
            for (int i = 0; i < 5; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "readonly");
        }
        if (type.equals("camera_total") || type.equals("camera_free")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "readonly");
        }
        if (type.equals("format")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "setonly");
        }
        if (type.equals("update_firmware")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "setonly");
        }
        if (type.equals("camera_reset")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "setonly");
        }
        if (type.equals("light_frequency")) {
            return this.errorResult(0, "type", type, "param", "50Hz;60Hz;", "permission", "settable");
        }
        if (type.equals("wifi_station")) {
            // For the combined form both limits are joined with '|'. In the legacy form the SSID
            // character set is empty, so the string starts with '|'. The permission is "settable"
            // only when station values can be read back.
            return this.errorResult(0, "type", type, "param", "ssid|password", "permission", this.wifiStationSupported ? "settable" : "setonly", "limit_length", "1-32|8-32", "limit_character", (!this.legacyWifiStation ? " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~" : "") + "|" + " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~", "allow_empty_password", true);
        }
        if (type.equals("wifi_station_ssid")) {
            if (!this.legacyWifiStation) {
                return this.errorResult(0, "type", type, "param", "", "permission", this.wifiStationSupported ? "settable" : "setonly", "limit_length", "1-32", "limit_character", " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
            }
            return this.errorResult(0, "type", type, "param", "", "permission", this.wifiStationSupported ? "settable" : "setonly", "limit_length", "1-32");
        }
        if (type.equals("wifi_station_password")) {
            return this.errorResult(0, "type", type, "param", "", "permission", this.wifiStationSupported ? "settable" : "setonly", "limit_length", "8-32", "limit_character", " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~", "allow_empty_password", true);
        }
        if (type.equals("rtmp_stream_id")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "settable");
        }
        if (type.equals("rtmp_enable")) {
            // Without rtmp status support the switch can only be written, matching the write-only
            // "on" path in setParamInternal.
            return this.rtmpSupported ? this.errorResult(0, "type", type, "param", "off;on;", "permission", "settable") : this.errorResult(0, "type", type, "param", "", "permission", "setonly");
        }
        if (type.equals("pip_style")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("rtmp_stream_id_youtube") || type.equals("rtmp_stream_id_facebook") || type.equals("rtmp_stream_id_easylive")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "setonly");
        }
        if (type.equals("rtmp_status")) {
            return this.errorResult(0, "type", type, "param", "type|status", "permission", "readonly");
        }
        if (type.equals("wifi_mode")) {
            return this.errorResult(0, "type", type, "param", "ap;station;", "permission", "settable");
        }
        if (type.equals("bonjour_discovery_name")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "settable");
        }
        if (type.equals("p2p_enable")) {
            return this.errorResult(0, "type", type, "param", "off;on;", "permission", "settable");
        }
        if (type.equals("p2p_uid")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "settable");
        }
        if (type.equals("p2p_status")) {
            return this.errorResult(0, "type", type, "param", "type|status", "permission", "readonly");
        }
        if (type.equals("stitching_mode")) {
            String optionStr = "";
            for (int i = 0; i < 2; i++) {
                optionStr = optionStr + this.formatOption(type, i) + ";";
            }
            return this.errorResult(0, "type", type, "param", optionStr, "permission", "settable");
        }
        if (type.equals("rtsp_transport")) {
            return this.errorResult(0, "type", type, "param", "tcp;udp;", "permission", "readonly");
        }
        if (type.equals("p2p_domain_otus") || type.equals("p2p_domain_otus_china")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "readonly");
        }
        if (type.equals("push_notification")) {
            return this.errorResult(0, "type", type, "param", "type|phone_token|phone_uuid|baidu_userid", "permission", "settable");
        }
        if (type.equals("device_location")) {
            return this.errorResult(0, "type", type, "param", "global;china;", "permission", "settable");
        }
        if (type.equals("p2p_password")) {
            return this.errorResult(0, "type", type, "param", "", "permission", "setonly", "limit_length", "1-16", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if (type.equals("wifi_online_playback_enable") || type.equals("wifi_download_file_enable") ||
            type.equals("p2p_online_playback_enable") || type.equals("p2p_download_file_enable")) {
            return this.errorResult(0, "type", type, "param", "off;on;", "permission", "readonly");
        }
        return this.errorResult(-5);
    }
    /**
     * Starts a background reconnect when the socket closes. connectLock is published at once so
     * senders wait, then up to three attempts, 500 ms apart, reconnect and wait 2 s each for the
     * handshake. Success pauses the latch, so waiting senders resend on the new session, and
     * cancels the listener. Giving up, or finding a different BSSID, resumes the latch,
     * disconnects and pauses the listener. A latch already done, as after disconnect resumes it,
     * ends the loop early.
     */
    @Override
    public void onClosed() {
        final WaitLatch reconnectLock = new WaitLatch();
        this.connectLock = reconnectLock;
        (new Thread(new Runnable() {
            public void run() {
                for (int attemptsLeft = 3; attemptsLeft != 0; --attemptsLeft) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    WaitLatch handshakeLock = new WaitLatch();
                    OtusCameraControl.this.responseLock = handshakeLock;
                    // Each attempt installs a fresh handshake latch and cancels pending commands,
                    // so old waits end before the socket is reopened.
                    OtusCameraControl.this.commandChannel.cancelAll();

                    if (reconnectLock.isDone()) {
                        OtusCameraControl.this.connectLock = null;
                        return;
                    }

                    // Give up when the phone has moved to another network
                    String currentSsid = OtusCameraControl.this.networkMonitor.getBssid();
                    if (currentSsid != null && !currentSsid.equals(OtusCameraControl.this.connectedSsid)) {
                        break;
                    }

                    if (OtusCameraControl.this.tcpClient.connect(OtusCameraControl.this.host, OtusCameraControl.this.port, 2000)) {
                        // The latch was finished while the socket was connecting, so the new
                        // socket is closed again through disconnect.
                        if (reconnectLock.isDone()) {
                            OtusCameraControl.this.connectLock = null;
                            OtusCameraControl.this.disconnect(15000, false);
                            return;
                        }

                        handshakeLock.awaitTimeout(2000L);
                        OtusCameraControl.this.responseLock = null;

                        // The same success test as in connect: the latch was paused and all three
                        // session ids were refilled by the receiver.
                        if (handshakeLock.isPaused() && OtusCameraControl.this.sessionCode != -1 &&
                            OtusCameraControl.this.sessionId != null && OtusCameraControl.this.sessionToken != null) {

                            OtusCameraControl.this.connectLock = null;
                            reconnectLock.pause();
                            if (OtusCameraControl.this.listener != null) {
                                OtusCameraControl.this.listener.cancel();
                            }
                            return;
                        }
                    } else if (reconnectLock.isDone()) {
                        OtusCameraControl.this.connectLock = null;
                        return;
                    }
                }

                // Reached after three failed attempts or a network change. The latch is resumed so
                // that waiting senders return -3, and then the session is torn down.
                OtusCameraControl.this.connectLock = null;
                reconnectLock.resume();
                OtusCameraControl.this.disconnect(0, false);
                if (OtusCameraControl.this.listener != null) {
                    FileTransferHandler listener = OtusCameraControl.this.listener;
                    OtusCameraControl.this.listener = null;
                    listener.pause();
                }
            }
        })).start();
    }
    @Override
    protected HashMap<String, Object> fetchInfo(int timeout) {
        // Sends command 8 with the argument 0 and returns only the mapped status byte of the
        // reply.
        byte[] command = new byte[]{0};
        OtusCommand response = this.sendCommand(8, command, 6, timeout);
        if (response.errorCode == 0) {
            int error = OtusCameraControl.toErrorCode(response.data[0]);
            return this.errorResult(error);
        }
        return response.toMap();
    }

    /**
     * Sends the folder and file name as two 64-byte zero-padded fields, 128 bytes in all. A file
     * directly under "/vrecord/" sends an empty folder. For example, "/vrecord/DCIM/a.mp4" sends
     * folder "DCIM", and "/vrecord/a.mp4" sends "".
     */
    @Override
    protected HashMap<String, Object> queryInfo(String path, int timeout) {
        if (path == null) {
            return this.errorResult(-5);
        }
        File file = new File(path);
        String folder = file.getParentFile().getName();
        String rootPath = "/vrecord/";
        if (folder.equals(rootPath.replace("/", ""))) {
            folder = "";
        }
        String filename = file.getName();
        byte[] param = new byte[128];
        System.arraycopy(OtusCameraControl.toPaddedBytes(folder, 64), 0, param, 0, 64);
        System.arraycopy(OtusCameraControl.toPaddedBytes(filename, 64), 0, param, 64, 64);
        OtusCommand response = this.sendCommand(71, param, 39, timeout);
        if (response.errorCode == 0) {
            int error = OtusCameraControl.toErrorCode(response.data[0]);
            return this.errorResult(error);
        }
        return response.toMap();
    }

    /**
     * Reuses the status get command and returns the little-endian counter that follows the status
     * byte and the state byte, as text.
     */
    @Override
    protected HashMap<String, Object> fetchData(int timeout) {
        OtusCommand response = this.sendCommand(24, null, 6, timeout);
        if (response.errorCode == 0) {
            byte[] data = response.data;
            int error = OtusCameraControl.toErrorCode(data[0]);
            if (error == 0) {
                int percent = OtusCameraControl.bytesToInt(data, 2, data.length - 2);
                return this.errorResult(0, "param", String.valueOf(percent));
            }
            return this.errorResult(error);
        }
        return response.toMap();
    }

    /**
     * Accepts any non-null config without contacting the camera.
     */
    @Override
    protected HashMap<String, Object> queryData(String config, int timeout) {
        if (config == null) {
            return this.errorResult(-5);
        }
        return this.errorResult(0);
    }

    /**
     * Takes a photo and, for a burst, waits until the camera reports the last one. A burst value
     * other than "off" arms photoBurstLock, and a self-timer adds its seconds to the first wait,
     * e.g. "5 sec" adds 5000 ms. -2 from either query means the setting is unsupported and is
     * skipped. While photoBurstLock is set, a second call gets -13.
     */
    @Override
    protected HashMap<String, Object> fetchConfig(int timeout) {
        int timeoutDelay = 0;
        if (this.photoBurstLock != null) {
            return this.errorResult(-13);
        }
        HashMap<String, Object> burstResult = this.queryParam("photo_burst", timeout);
        if (burstResult.get("errorCode").equals(0)) {
            Object burstValue = burstResult.get("param");
            if (burstValue != null && !burstValue.equals("off")) {
                try {
                    int count = Integer.parseInt(burstValue.toString());
                    if (count > 0) {
                        this.photoBurstLock = new WaitLatch();
                    }
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        } else if (!burstResult.get("errorCode").equals(-2)) {
            return burstResult;
        }

        HashMap<String, Object> selftimerResult = this.queryParam("photo_selftimer", timeout);
        if (selftimerResult.get("errorCode").equals(0)) {
            Object selfValue = selftimerResult.get("param");
            if (selfValue != null && !selfValue.equals("off")) {
                byte[] converted = this.encodeParamValue("photo_selftimer", selfValue.toString());
                if (converted != null) {
                    // The 1-byte seconds form from encodeParamValue turns "5 sec" into 5 and "1
                    // min" into 60, which is multiplied here into milliseconds.
                    timeoutDelay = OtusCameraControl.bytesToInt(converted, 0, converted.length) * 1000;
                }
            }
        } else if (!selftimerResult.get("errorCode").equals(-2)) {
            this.photoBurstLock = null;
            return selftimerResult;
        }

        OtusCommand response = this.sendCommand(40, null, 22, timeout);
        if (response.errorCode == 0) {
            int error = OtusCameraControl.toErrorCode(response.data[0]);
            if (error == 0) {
                // Wait for burst progress notifications until the last photo is reported
                while (this.photoBurstLock != null) {
                    int wait = timeout == -1 ? 15000 : timeout;
                    this.photoBurstLock.awaitTimeout(timeoutDelay + wait);
                    if (this.photoBurstLock.isTimedOut()) {
                        error = -4;
                        break;
                    }
                    if (this.photoBurstLock.isPaused()) {
                        break;
                    }
                    this.photoBurstLock = new WaitLatch();
                    timeoutDelay = 0;
                }
            } else if (error == -4) {
                HashMap<String, Object> cardResult = this.queryParam("card_status", timeout);
                if (cardResult.get("errorCode").equals(0) && cardResult.get("param").equals("removed")) {
                    error = -15;
                }
            }
            // The lock is always cleared before returning, so the next call is not refused with
            // -13.
            this.photoBurstLock = null;
            return this.errorResult(error);
        }
        this.photoBurstLock = null;
        return response.toMap();
    }

    @Override
    protected void setConfig(String config, int timeout) {
        // Passes config to thumbDownloader's cancelTasks; timeout is not used.
        this.thumbDownloader.cancelTasks(null, null, config, true, false);
    }

    @Override
    protected HashMap<String, Object> fetchState(int timeout) {
        return this.errorResult(-2);
    }

    @Override
    protected HashMap<String, Object> fetchNetwork(int timeout) {
        // The command exists only on firmware 106 and later; older firmware gets -2.
        if (this.firmwareVersion >= 106) {
            OtusCommand response = this.sendCommand(105, null, 63, timeout);
            if (response.errorCode == 0) {
                return this.errorResult(OtusCameraControl.toErrorCode(response.data[0]));
            }
            return response.toMap();
        }
        return this.errorResult(-2);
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
     * Releases the wait in notifyListener for events 34 and 59; all other events are ignored.
     */
    @Override
    protected void reset(int eventType) {
        if (eventType == 34 || eventType == 59) {
            if (this.stopLock != null) {
                this.stopLock.resume();
            }
        }
    }
    /**
     * Builds the map from setting name to value for everything this camera exposes: status tags in
     * the folded form and live status first, then optional settings gated by firmwareVersion and
     * the feature flags. It also sets the capability booleans that queries and sets consult, each
     * one before the queries that depend on it. A -2 from an optional query skips that setting,
     * and any other error aborts. Empty strings mark settings that exist but have no readable
     * value.
     */
    protected HashMap<String, Object> getAllSettings(int timeout) {
        HashMap<String, Object> result = this.errorResult(0);

        HashMap<String, Object> statusTags = this.queryStatusTags(false, timeout);
        if (!statusTags.get("errorCode").equals(0)) return statusTags;
        result.putAll(statusTags);

        HashMap<String, Object> cameraStatus = this.getCameraStatus(timeout);
        if (!cameraStatus.get("errorCode").equals(0)) return cameraStatus;
        result.putAll(cameraStatus);

        if (this.firmwareVersion >= 64) {
            HashMap<String, Object> clockResult = this.queryParam("camera_clock", timeout);
            if (clockResult.get("errorCode").equals(0)) {
                result.put("camera_clock", clockResult.get("param"));
            } else if (!clockResult.get("errorCode").equals(-2)) {
                return clockResult;
            }
        }

        if (this.firmwareVersion >= 36) {
            HashMap<String, Object> sensitivityResult = this.queryParam("sensor_sensitivity", timeout);
            if (sensitivityResult.get("errorCode").equals(0)) {
                result.put("sensor_sensitivity", sensitivityResult.get("param"));
            } else if (!sensitivityResult.get("errorCode").equals(-2)) {
                return sensitivityResult;
            }
        }

        // The set-only actions are listed with empty values so they appear in the settings list
        // that initializeCamera builds.
        if (this.firmwareVersion >= 76) result.put("format", "");
        if (this.firmwareVersion >= 77) result.put("update_firmware", "");
        if (this.firmwareVersion >= 78) result.put("camera_reset", "");

        // Both station flags are set before the station values are read below, because queryParam
        // and encodeParamValue pick their command ids and formats from them.
        this.legacyWifiStation = this.firmwareVersion >= 91;
        this.wifiStationSupported = this.firmwareVersion >= 100;

        if (this.firmwareVersion >= 83) {
            result.put("wifi_station", "");
            result.put("wifi_station_ssid", "");
            result.put("wifi_station_password", "");

            if (this.wifiStationSupported) {
                // These reads are not checked for errors: a failed read leaves param null, and the
                // empty placeholder stays.
                Object ssid = this.queryParam("wifi_station_ssid", timeout).get("param");
                if (ssid != null) result.put("wifi_station_ssid", ssid);

                Object password = this.queryParam("wifi_station_password", timeout).get("param");
                if (password != null) result.put("wifi_station_password", password);

                if (ssid != null && password != null) {
                    result.put("wifi_station", ssid + "|" + password);
                }
            }
        }

        boolean rtmpYoutube = (this.rtmpFlags & 1) != 0;
        boolean rtmpEasylive = (this.rtmpFlags & 2) != 0;
        boolean rtmpFacebook = (this.rtmpFlags & 4) != 0;

        if (this.firmwareVersion >= 86 && rtmpYoutube) {
            HashMap<String, Object> streamIdResult = this.queryParam("rtmp_stream_id", timeout);
            if (streamIdResult.get("errorCode").equals(0)) {
                result.put("rtmp_stream_id", streamIdResult.get("param"));
            } else if (!streamIdResult.get("errorCode").equals(-2)) {
                return streamIdResult;
            }
        }

        if (this.firmwareVersion >= 89 && this.dualMode.equals("2s2s")) {
            HashMap<String, Object> pipResult = this.queryParam("pip_style", timeout);
            if (pipResult.get("errorCode").equals(0)) {
                result.put("pip_style", pipResult.get("param"));
            } else if (!pipResult.get("errorCode").equals(-2)) {
                return pipResult;
            }
        }

        if (this.firmwareVersion >= 92) {
            if (rtmpYoutube) result.put("rtmp_stream_id_youtube", "");
            if (rtmpEasylive) result.put("rtmp_stream_id_easylive", "");
            if (rtmpFacebook) result.put("rtmp_stream_id_facebook", "");
        }

        this.rtmpSupported = this.firmwareVersion >= 93;
        if (this.rtmpSupported) {
            HashMap<String, Object> rtmpStatus = this.queryParam("rtmp_status", timeout);
            if (rtmpStatus.get("errorCode").equals(0)) {
                String statusStr = (String)rtmpStatus.get("param");
                result.put("rtmp_status", statusStr);
                String[] parts = statusStr.split("\\|");
                // The enabled state is derived the same way as in queryParam: it is "off" when
                // either the type is "off" or the state is "disconnect".
                String enableState = parts[0].equals("off") || parts[1].equals("disconnect") ? "off" : "on";
                result.put("rtmp_enable", enableState);
            } else {
                if (!rtmpStatus.get("errorCode").equals(-2)) {
                    return rtmpStatus;
                }
                result.put("rtmp_enable", "");
            }
        } else if (this.firmwareVersion >= 86) {
            result.put("rtmp_enable", "");
        }

        // These flags must be set before the wifi_mode query below, which picks between the camera
        // command and the gateway check based on wifiModeQuerySupported.
        this.rtmpV2Supported = this.firmwareVersion >= 94;
        this.wifiModeQuerySupported = this.firmwareVersion >= 98;

        if (this.firmwareVersion >= 95) {
            HashMap<String, Object> wifiMode = this.queryParam("wifi_mode", timeout);
            if (wifiMode.get("errorCode").equals(0)) {
                result.put("wifi_mode", wifiMode.get("param"));
            } else if (!wifiMode.get("errorCode").equals(-2)) {
                return wifiMode;
            }
        }

        if (this.firmwareVersion >= 97) {
            HashMap<String, Object> bonjourName = this.queryParam("bonjour_discovery_name", timeout);
            if (bonjourName.get("errorCode").equals(0)) {
                result.put("bonjour_discovery_name", bonjourName.get("param"));
            } else if (!bonjourName.get("errorCode").equals(-2)) {
                return bonjourName;
            }
        }

        boolean p2pYoutube = (this.p2pFlags & 1) != 0;

        if (this.firmwareVersion >= 102) {
            HashMap<String, Object> p2pUid = this.queryParam("p2p_uid", timeout);
            if (p2pUid.get("errorCode").equals(0)) {
                result.put("p2p_uid", p2pUid.get("param"));
            } else if (!p2pUid.get("errorCode").equals(-2)) {
                return p2pUid;
            }
        }

        if (this.firmwareVersion >= 104 && p2pYoutube) {
            HashMap<String, Object> p2pStatus = this.queryParam("p2p_status", timeout);
            if (p2pStatus.get("errorCode").equals(0)) {
                result.put("p2p_status", p2pStatus.get("param"));
            } else if (!p2pStatus.get("errorCode").equals(-2)) {
                return p2pStatus;
            }
        }

        if (this.firmwareVersion >= 105 && p2pYoutube) {
            HashMap<String, Object> p2pEnable = this.queryParam("p2p_enable", timeout);
            if (p2pEnable.get("errorCode").equals(0)) {
                result.put("p2p_enable", p2pEnable.get("param"));
            } else if (!p2pEnable.get("errorCode").equals(-2)) {
                return p2pEnable;
            }
        }

        if (this.port != 9002) {
            HashMap<String, Object> rtspTransport = this.queryParam("rtsp_transport", timeout);
            if (rtspTransport.get("errorCode").equals(0)) {
                result.put("rtsp_transport", rtspTransport.get("param"));
            } else if (!rtspTransport.get("errorCode").equals(-2)) {
                return rtspTransport;
            }
        }

        // Set before the p2p domain query, which returns a fixed default unless this flag is true.
        this.p2pDomainV2Supported = this.firmwareVersion >= 110;

        if (p2pYoutube) {
            HashMap<String, Object> p2pDomain = this.queryParam("p2p_domain_otus", timeout);
            if (p2pDomain.get("errorCode").equals(0)) {
                result.put("p2p_domain_otus", p2pDomain.get("param"));
            } else if (!p2pDomain.get("errorCode").equals(-2)) {
                return p2pDomain;
            }
        }

        if (this.firmwareVersion >= 112) {
            HashMap<String, Object> pushNotification = this.queryParam("push_notification", timeout);
            if (pushNotification.get("errorCode").equals(0)) {
                result.put("push_notification", pushNotification.get("param"));
            } else if (!pushNotification.get("errorCode").equals(-2)) {
                return pushNotification;
            }
        }

        if (this.firmwareVersion >= 114) {
            HashMap<String, Object> deviceLocation = this.queryParam("device_location", timeout);
            if (deviceLocation.get("errorCode").equals(0)) {
                result.put("device_location", deviceLocation.get("param"));
            } else if (!deviceLocation.get("errorCode").equals(-2)) {
                return deviceLocation;
            }
        }

        if (p2pYoutube && this.firmwareVersion >= 115) {
            result.put("p2p_password", "");
        }

        // Set at the end because no query in this method depends on the long stream-id form.
        // chinaP2pSupported gates the query that follows.
        this.longStreamIdSupported = this.firmwareVersion >= 116;
        this.chinaP2pSupported = this.firmwareVersion >= 117;

        if (p2pYoutube && this.chinaP2pSupported) {
            HashMap<String, Object> p2pDomainChina = this.queryParam("p2p_domain_otus_china", timeout);
            if (p2pDomainChina.get("errorCode").equals(0)) {
                result.put("p2p_domain_otus_china", p2pDomainChina.get("param"));
            } else if (!p2pDomainChina.get("errorCode").equals(-2)) {
                return p2pDomainChina;
            }
        }

        // Only disabled features are listed, each with the value "off"; with the default flags of
        // 15 none of them appear.
        if ((this.wifiFeatureFlags & 1) == 0) {
            result.put("wifi_online_playback_enable", "off");
        }

        if ((this.wifiFeatureFlags & 2) == 0) {
            result.put("wifi_download_file_enable", "off");
        }

        if (p2pYoutube && (this.wifiFeatureFlags & 4) == 0) {
            result.put("p2p_online_playback_enable", "off");
        }

        if (p2pYoutube && (this.wifiFeatureFlags & 8) == 0) {
            result.put("p2p_download_file_enable", "off");
        }

        return result;
    }

    /**
     * Writes 1 with command 2 and returns the mapped status. initializeCamera and the fisheye
     * writes use this to switch camera mode back on.
     */
    protected HashMap<String, Object> enableCameraMode(int timeout) {
        byte[] command = new byte[]{OtusCameraControl.toByte(1)};
        OtusCommand response = this.sendCommand(2, command, 2, timeout);
        if (response.errorCode == 0) {
            int error = OtusCameraControl.toErrorCode(response.data[0]);
            return this.errorResult(error);
        }
        return response.toMap();
    }

    /**
     * Writes 0 with command 2. On success, event 34 is sent and the call blocks until reset()
     * acknowledges it or 15 s pass, before the error is returned.
     */
    protected HashMap<String, Object> disableCameraMode(int timeout) {
        byte[] command = new byte[]{OtusCameraControl.toByte(0)};
        OtusCommand response = this.sendCommand(2, command, 2, timeout);
        if (response.errorCode == 0) {
            int error = OtusCameraControl.toErrorCode(response.data[0]);
            if (error == 0) {
                this.notifyListener(34, null);
            }
            return this.errorResult(error);
        }
        return response.toMap();
    }

    // Frame layout: length(2) | systemID(4) | socketID | type | commandID | data | endID(4)
    private class OtusCommand extends HttpResponse2 {
        public byte[] systemId;
        public byte[] endId;
        /**
         * The whole frame including the length prefix; only the bytes of one frame are kept when
         * extra data arrived.
         */
        public byte[] rawBytes;
        /**
         * Bytes that followed this frame in the same buffer; the receiver parses them as the next
         * frame.
         */
        public byte[] extraBytes;
        public byte socketId;
        public byte type;
        public byte commandId;
        public byte[] data;
        /**
         * The frame length without the 2-byte prefix: 7 header bytes, the data and 4 end bytes, so
         * 11 for a command with no data.
         */
        private int length;

        /**
         * Result that carries only a status, such as -3 or -26 from sendCommandWithRetry, with no
         * frame fields.
         */
        public OtusCommand(int status, Object... args) {
            super(status, args);
        }

        /**
         * Wraps the queue's result. When it is a successful OtusCommand, the parsed fields are
         * taken over as the same array references; otherwise the frame fields stay null and data
         * is null.
         */
        public OtusCommand(HttpResponse2 response) {
            super(response);
            if (response.errorCode == 0 && response instanceof OtusCommand) {
                OtusCommand cmd = (OtusCommand) response;
                this.rawBytes = cmd.rawBytes;
                this.systemId = cmd.systemId;
                this.socketId = cmd.socketId;
                this.type = cmd.type;
                this.commandId = cmd.commandId;
                this.data = cmd.data;
                this.endId = cmd.endId;
                this.length = cmd.length;
            }
        }

        /**
         * Builds an outgoing frame. For example, 1 data byte gives length 12 and a 14-byte frame,
         * with the end id in the last 4 bytes. Null data is sent as no data. The end id is written
         * at the last 4 positions, so system and end ids must be 4 bytes long.
         */
        public OtusCommand(byte[] system, byte socket, byte cmdType, byte cmdId, byte[] cmdData, byte[] end) {
            super(0);
            this.systemId = system;
            this.socketId = socket;
            this.type = cmdType;
            this.commandId = cmdId;
            if (cmdData == null) cmdData = new byte[0];
            this.data = cmdData;
            this.endId = end;
            this.length = 9 + this.data.length + 2;
            this.rawBytes = new byte[this.length + 2];

            byte[] lengthBytes = OtusCameraControl.toBytes(this.length, 2);
            System.arraycopy(lengthBytes, 0, this.rawBytes, 0, lengthBytes.length);
            System.arraycopy(this.systemId, 0, this.rawBytes, 2, this.systemId.length);
            this.rawBytes[6] = this.socketId;
            this.rawBytes[7] = this.type;
            this.rawBytes[8] = this.commandId;
            if (this.data.length > 0) {
                System.arraycopy(this.data, 0, this.rawBytes, 9, this.data.length);
            }
            System.arraycopy(this.endId, 0, this.rawBytes, this.rawBytes.length - 4, this.endId.length);
        }

        /**
         * Parses one frame from received bytes. It throws IllegalArgumentException when fewer
         * bytes than the prefix announces are present, which the receiver treats as a partial
         * frame, or when the announced length is under 11. Bytes past the frame go to extraBytes;
         * for example, a prefix of 12 with 20 bytes gives a 14-byte frame and 6 extra bytes.
         */
        public OtusCommand(byte[] data, int offset, int length) {
            super(0);
            if (length < 2) {
                throw new IllegalArgumentException("byte data can't translate to  otus command");
            }
            this.rawBytes = new byte[length];
            System.arraycopy(data, offset, this.rawBytes, 0, length);
            this.length = OtusCameraControl.bytesToInt(this.rawBytes, 0, 2);

            if (length - 2 < this.length) {
                throw new IllegalArgumentException("byte data can't translate to  otus command");
            }
            if (this.length < 11) {
                throw new IllegalArgumentException("byte data can't translate to  otus command");
            }
            if (length - 2 > this.length) {
                this.extraBytes = new byte[length - (this.length + 2)];
                System.arraycopy(data, offset + this.length + 2, this.extraBytes, 0, this.extraBytes.length);
                this.rawBytes = new byte[this.length + 2];
                System.arraycopy(data, offset, this.rawBytes, 0, this.rawBytes.length);
            }

            this.systemId = new byte[4];
            System.arraycopy(this.rawBytes, 2, this.systemId, 0, 4);
            this.socketId = this.rawBytes[6];
            this.type = this.rawBytes[7];
            this.commandId = this.rawBytes[8];
            this.data = new byte[this.length - 9 - 2];
            if (this.length - 9 - 2 > 0) {
                System.arraycopy(this.rawBytes, 9, this.data, 0, this.length - 9 - 2);
            }
            this.endId = new byte[4];
            // The end id starts at length - 2, which is the total frame size minus 4, so it always
            // takes the last 4 bytes of the frame.
            System.arraycopy(this.rawBytes, this.length - 2, this.endId, 0, 4);
        }

        @Override
        public byte[] getRawBytes() {
            return this.rawBytes;
        }

        public String getSystemId() {
            // The id is shown as trimmed UTF-8 text, and getDeviceInfo returns it in that form.
            return OtusCameraControl.bytesToString(this.systemId, 0, this.systemId.length);
        }

        public int getSocketId() {
            return OtusCameraControl.unsigned(this.socketId);
        }

        public int getType() {
            return OtusCameraControl.unsigned(this.type);
        }

        public int getCommandId() {
            return OtusCameraControl.unsigned(this.commandId);
        }

        public String getEndId() {
            return OtusCameraControl.bytesToString(this.endId, 0, this.endId.length);
        }

        @Override
        public String toString() {
            // Frames built only from a status have no raw bytes and fall back to the parent's
            // text. Parsed frames list every header field and the raw bytes.
            return this.rawBytes == null ? super.toString() : "length: " + this.length + ", systemID: " + this.getSystemId() +
                   ", socketID: " + this.getSocketId() + ", type: " + this.getType() +
                   ", commandID: " + this.getCommandId() + ", endID: " + this.getEndId() +
                   ", sourceByte: " + Arrays.toString(this.rawBytes);
        }
    }
}

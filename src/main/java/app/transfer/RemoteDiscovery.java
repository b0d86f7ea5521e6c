/*
 * Keeps one shared list of network and Bluetooth devices, each a string map identified mainly by
 * its "IP" value, and pushes a copy of it to registered listeners whenever it changes. Registering
 * the first listener takes a multicast lock and starts a loop thread. Each pass of that loop is
 * one round: it prunes devices missing from the previous round, launches a gateway/ARP lookup and
 * five WiFi searches, then waits for them and a timer. Every result is turned into maps and merged
 * on a single handler thread under the devices lock. Removing the last listener clears state and
 * nulls discoveryThread, which the loop and every callback check before acting.
 */
package app.transfer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.device.net.BleDevice;
import app.device.net.BleManager;
import app.device.net.WifiHelper;
import app.wifi.NetworkManager;
import app.wifi.Task;
import brisavio.camera.client.BroadcastDiscovery;
import app.discovery.fusion.FusionBroadcastSearch;
import app.camera.jieli.SsdpSearch;
import app.camera.novatek.NovatekScanner;
import otus.control.OtusScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class RemoteDiscovery {

    /**
     * Created on the first getInstance call and kept afterwards; the private constructor leaves
     * getInstance as the only way in.
     */
    private static RemoteDiscovery instance;

    /**
     * Application context from getInstance, used for the scanners, the BLE manager and the
     * permission check.
     */
    private Context context;
    private WifiHelper wifiHelper;
    /**
     * BLE device objects keyed by the synthetic "ble:" + MAC string that the BLE callback also
     * writes as "IP", so getBleDevice can map a listed device back to its object; resetState does
     * not clear it.
     */
    private HashMap<String, Object> bleDevices;
    /**
     * Synchronized list of external listeners; going from zero to one entry starts scanning, going
     * from one to zero stops it.
     */
    private List<DeviceListener> listeners;
    /**
     * Every map merged with pending true since the current round began; the next round keeps only
     * devices whose IP appears here, then clears it.
     */
    private ArrayList<HashMap<String, String>> pendingResults;
    /**
     * Latest ARP table, IP to MAC, used to fill in "MAC" for devices that arrive without one;
     * replaced whole on each lookup and null until the first one returns.
     */
    private HashMap<String, String> macByIp;
    /**
     * The merged device list, and also the lock that guards pendingResults, macByIp writes, the
     * scanner handles and every change to this list.
     */
    private final ArrayList<HashMap<String, String>> devices = new ArrayList<>();
    /**
     * Current loop thread; the loop and the callbacks compare it with their own thread, so nulling
     * or replacing it makes a stale round stop merging without interrupting it.
     */
    private Thread discoveryThread;
    /**
     * Fan-out listener given to startScanning; it is read when each posted snapshot runs, not when
     * the snapshot is made.
     */
    private DeviceListener listener;
    /**
     * Held from the first addListener to the last removeListener, and only when multicastAllowed
     * is true, so multicast replies to the searches are received.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Checked once in the constructor; a permission granted later does not change it for this
     * instance.
     */
    private boolean multicastAllowed;
    /**
     * Round length in milliseconds: passed to every WiFi search and the ARP lookup, and the
     * shortest time any round waits.
     */
    private int timeoutMs = 2000;
    /**
     * Gateway IP, BSSID and SSID from the previous round; a difference from any non-null previous
     * value counts as a network change that empties the device list.
     */
    private String lastIp;
    private String lastMac;
    private String lastSsid;
    // Bit 1 enables the WiFi scanners, bit 4 enables BLE scanning.
    private int protocolMask = 3;
    /**
     * Within one round primaryScanner is set to the BroadcastDiscovery handle and then the
     * FusionBroadcastSearch one, secondaryScanner to the NovatekScanner handle and then the
     * SsdpSearch one; resetState calls execute on each non-null handle and clears it.
     */
    private Task primaryScanner;
    private Task secondaryScanner;
    private Task tertiaryScanner;
    /**
     * Bound to the "discovery listener" HandlerThread; every mergeDevices call is posted here, so
     * merges run one at a time in posting order.
     */
    private Handler handler;

    /**
     * The class-level lock makes concurrent first calls create a single instance; later calls
     * ignore the context they pass.
     */
    public static RemoteDiscovery getInstance(Context context) {
        synchronized (RemoteDiscovery.class) {
            if (null == instance) {
                // Only the application context is kept, so a passed Activity is not held by this
                // long-lived object.
                instance = new RemoteDiscovery(context.getApplicationContext());
            }
            return instance;
        }
    }

    private RemoteDiscovery(Context ctx) {
        context = ctx;
        listeners = Collections.synchronizedList(new ArrayList<>());
        wifiHelper = WifiHelper.getInstance(context);
        pendingResults = new ArrayList<>();
        bleDevices = new HashMap<>();
        HandlerThread discoveryThread = new HandlerThread("discovery listener");
        discoveryThread.start();
        handler = new Handler(discoveryThread.getLooper(), null);
        multicastAllowed = androidx.core.content.PermissionChecker.checkSelfPermission(ctx, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called from the ARP thread with a fresh table. If that thread's scan is still current, it
     * re-merges the device list into itself with pending false: each entry matches at least itself
     * by IP, so nothing is added, and the only effect is filling "MAC" from the new table for
     * entries that lack one.
     */
    private void storeMacMap(Thread thread, HashMap<String, String> data) {
        synchronized (devices) {
            macByIp = data;
            if (discoveryThread != null && discoveryThread.equals(thread)) {
                mergeDevices(devices, false);
            }
        }
    }

    /**
     * Runs on the loop thread with the devices lock held, and relies on every device map carrying
     * "IP". Drops each device whose IP is absent from allResults, so an empty allResults empties
     * the list. Stepping i and size back after a removal keeps the next element from being
     * skipped: with [A, B, C] and results for A and C, B goes at i = 1, i returns to 0, then moves
     * to 1 where C now sits.
     */
    private void removeStaleDevices(ArrayList<HashMap<String, String>> allResults) {
        int size = devices.size();
        boolean dirty = false;
        for (int i = 0; i < size; i++) {
            HashMap<String, String> item = devices.get(i);
            String ip = item.get("IP");
            boolean stale = true;
            for (HashMap<String, String> result : allResults) {
                if (ip.equals(result.get("IP"))) {
                    stale = false;
                    break;
                }
            }
            if (stale) {
                devices.remove(i);
                size--;
                i--;
                dirty = true;
            }
        }
        if (dirty) {
            // Shallow copy: the list belongs to the listener, but the device maps are shared, so
            // later in-place merges change maps a listener already holds.
            final ArrayList<HashMap<String, String>> snapshot = new ArrayList<>(devices);
            NetworkManager.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDevicesFound(snapshot);
                    }
                }
            });
        }
    }

    /**
     * Posts the work to the handler thread, so search, BLE and ARP threads never change the list
     * directly and merges apply in posting order. With pending true the incoming maps also join
     * pendingResults and count as seen for the next round's stale check; storeMacMap passes false
     * because it only re-merges entries already listed.
     */
    private void mergeDevices(final ArrayList<HashMap<String, String>> incoming, final boolean pending) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean dirty = false;
                synchronized (devices) {
                    if (pending) {
                        pendingResults.addAll(incoming);
                    }
                    for (HashMap<String, String> incomingItem : incoming) {
                        String ip = incomingItem.get("IP");
                        boolean found = false;
                        // A known device matches by IP, or by MAC when either side carries a UID.
                        for (HashMap<String, String> existing : devices) {
                            // The MAC match is tried only when the IPs differ and needs equal
                            // non-null "MAC" values on both maps. Example: existing {IP a, MAC m}
                            // and incoming {IP b, MAC m, UID u} match through the MAC.
                            boolean sameIp = existing.get("IP").equals(ip);
                            boolean incomingHasUid = false;
                            boolean sameUuid = false;
                            if (!sameIp) {
                                incomingHasUid = incomingItem.get("UID") != null;
                                boolean hasUid = incomingHasUid || existing.get("UID") != null;
                                if (hasUid) {
                                    String mac = incomingItem.get("MAC");
                                    if (mac != null) {
                                        String sigMac = existing.get("MAC");
                                        if (sigMac != null && mac.equals(sigMac)) {
                                            sameUuid = true;
                                        }
                                    }
                                }
                            }
                            if (sameIp || sameUuid) {
                                for (Map.Entry<String, String> entry : incomingItem.entrySet()) {
                                    String key = entry.getKey();
                                    String value = entry.getValue();
                                    String sigValue = existing.get(key);
                                    // When the match came through the MAC and the incoming map has
                                    // a UID, its "IP" and "PROTOCOL" are not copied, so in the
                                    // example above UID u is added while the entry keeps IP a.
                                    // Other keys are copied only when missing or different, and
                                    // each copy marks the list dirty.
                                    if (!(incomingHasUid && (key.equals("IP") || key.equals("PROTOCOL")))
                                            && (sigValue == null || !value.equals(sigValue))) {
                                        existing.put(key, value);
                                        dirty = true;
                                    }
                                }
                                // A matched entry that still has no "MAC" takes one from the
                                // latest ARP table, looked up by its own IP.
                                if (!existing.containsKey("MAC") && macByIp != null) {
                                    String sigValue = macByIp.get(existing.get("IP"));
                                    if (sigValue != null) {
                                        existing.put("MAC", sigValue);
                                        dirty = true;
                                    }
                                }
                                // Only the first matching entry is updated; any later entry that
                                // would also match is left alone.
                                found = true;
                                break;
                            }
                        }
                        // An unmatched map gets the same ARP-based MAC fill and is then added
                        // itself, not a copy, so later merges update the very map the search
                        // produced.
                        if (!found) {
                            if (!incomingItem.containsKey("MAC") && macByIp != null) {
                                String sigValue = macByIp.get(incomingItem.get("IP"));
                                if (sigValue != null) {
                                    incomingItem.put("MAC", sigValue);
                                }
                            }
                            devices.add(incomingItem);
                            dirty = true;
                        }
                    }
                    // A snapshot goes out only when a field changed or a device was added; a merge
                    // that brings nothing new sends nothing.
                    if (dirty) {
                        final ArrayList<HashMap<String, String>> snapshot = new ArrayList(devices);
                        NetworkManager.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onDevicesFound(snapshot);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Called by removeListener once the last listener is gone. Emptying both lists makes a later
     * scan start from nothing. Nulling discoveryThread ends the loop at its next condition check,
     * but a loop blocked in await or sleep is not interrupted and finishes that wait first;
     * callbacks that check the thread after this point skip their merge.
     */
    private void resetState() {
        synchronized (devices) {
            pendingResults.clear();
            devices.clear();

            if (discoveryThread != null) {
                discoveryThread = null;
            }
            if (primaryScanner != null) {
                // execute is called on each handle still set, and the field is cleared so a second
                // reset does not call it again.
                primaryScanner.execute();
                primaryScanner = null;
            }
            if (secondaryScanner != null) {
                secondaryScanner.execute();
                secondaryScanner = null;
            }
            if (tertiaryScanner != null) {
                tertiaryScanner.execute();
                tertiaryScanner = null;
            }
            // BLE is stopped under the same mask bit that started it; with the default mask 3, 3 &
            // 4 is 0, so BLE was neither started nor stopped.
            if ((protocolMask & 4) == 4) {
                BleManager.getInstance(context).stop();
            }
        }
    }

    /**
     * Creates the loop thread, which keeps running rounds for as long as discoveryThread is that
     * thread.
     */
    private void startScanning(DeviceListener listener) {
        this.listener = listener;

        discoveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Captured once so every callback built in this run can tell whether its scan is
                // still the current one.
                Thread thread = Thread.currentThread();

                // Returns at once if a reset or a newer scan replaced discoveryThread before this
                // thread began running.
                if (discoveryThread == null || !discoveryThread.equals(thread)) {
                    return;
                }

                // BLE is started once per loop thread, not once per round. Each report becomes a
                // map whose "IP" is "ble:" plus the MAC, so BLE devices go through the same
                // IP-based merge and stale check as WiFi ones.
                if ((protocolMask & 4) == 4) {
                    BleManager.getInstance(context).start(new BleManager.DevicesListener() {
                        @Override
                        public void onDevicesChanged(ArrayList<BleDevice> devices) {
                            ArrayList<HashMap<String, String>> infoList = new ArrayList<>();
                            for (BleDevice bleDevice : devices) {
                                HashMap<String, String> infoItem = new HashMap<>();
                                String key = "ble:" + bleDevice.mac;
                                // Stored under the same string that goes into "IP", which is the
                                // key getBleDevice looks up.
                                RemoteDiscovery.this.bleDevices.put(key, bleDevice);
                                infoItem.put("IP", key);
                                infoItem.put("MAC", bleDevice.mac);
                                infoItem.put("MSG", bleDevice.name);
                                infoItem.put("NAME", bleDevice.name);
                                infoItem.put("PROTOCOL", "BLE");
                                infoList.add(infoItem);
                            }
                            if (discoveryThread != null && discoveryThread.equals(thread)) {
                                mergeDevices(infoList, true);
                            }
                        }
                    });
                }

                while (discoveryThread != null && discoveryThread.equals(thread)) {
                    // The latch is created after the scanners are started. Completions that arrive
                    // before that find null and are left out of the count.
                    final CountDownLatch[] latch = new CountDownLatch[]{null};
                    final List<String> tasks = Collections.synchronizedList(new ArrayList<>());
                    synchronized (devices) {
                        // Uses the previous round's results: a device no search reported during
                        // that round is dropped here, and the list is cleared to collect this
                        // round's. Merges still queued on the handler add to the cleared list and
                        // so count for this round.
                        removeStaleDevices(pendingResults);
                        pendingResults.clear();
                        if ((protocolMask & 4) == 4) {
                            // refresh is requested every round, while start ran once before the
                            // loop.
                            BleManager.getInstance(context).refresh();
                        }
                        // With the default mask 3, 3 & 1 is 1, so the WiFi lookups run every
                        // round.
                        if ((protocolMask & 1) == 1) {
                            // Token for the gateway/ARP thread, added before that thread starts so
                            // its completion always finds something to remove.
                            tasks.add("UNKNOWN");
                            Thread arpMacThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // As a WiFi client, the gateway becomes one device built from
                                    // its IP, BSSID and SSID.
                                    if (wifiHelper.isWifiEnabled()) {
                                        String ip = wifiHelper.getGatewayIp();
                                        String mac = wifiHelper.getBssid();
                                        String ssid = wifiHelper.getSsid();
                                        boolean changed;
                                        if (ip != null) {
                                            // On the first round lastIp is null, so nothing counts
                                            // as changed yet.
                                            changed = (lastIp != null && !lastIp.equals(ip));
                                            lastIp = ip;
                                            ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                            HashMap<String, String> map = new HashMap<>();
                                            map.put("IP", ip);
                                            if (mac != null) {
                                                map.put("MAC", mac);
                                                // A different BSSID counts only when the previous
                                                // value was non-null; a null lastMac followed by any
                                                // value is not a change.
                                                if (!changed && lastMac != null && !lastMac.equals(mac)) {
                                                    changed = true;
                                                }
                                            }
                                            // Stored even when null, so a missing reading resets
                                            // the comparison for the next round; SSID is handled
                                            // the same way.
                                            lastMac = mac;
                                            if (ssid != null) {
                                                map.put("SSID", ssid);
                                                if (!changed && lastSsid != null && !lastSsid.equals(ssid)) {
                                                    changed = true;
                                                }
                                            }
                                            lastSsid = ssid;
                                            map.put("PROTOCOL", "WIFI");
                                            list.add(map);
                                            // The list is emptied without a snapshot of its own;
                                            // if this round is still current, the gateway merge
                                            // just below adds an entry back, marks the list dirty
                                            // and sends the update.
                                            if (changed) {
                                                synchronized (devices) {
                                                    devices.clear();
                                                }
                                            }
                                            if (discoveryThread != null && discoveryThread.equals(thread)) {
                                                mergeDevices(list, true);
                                            }
                                        }
                                        // The ARP lookup runs after the gateway merge and is given
                                        // timeoutMs; its table then drives the MAC fill in
                                        // storeMacMap.
                                        storeMacMap(thread, wifiHelper.getArpTable(true, timeoutMs));
                                    } else if (wifiHelper.isApEnabled()) {
                                        HashMap<String, String> data = wifiHelper.getArpTable(true, timeoutMs);
                                        ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                        for (Map.Entry<String, String> entry : data.entrySet()) {
                                            HashMap<String, String> infoItem = new HashMap<>();
                                            infoItem.put("IP", entry.getKey());
                                            infoItem.put("MAC", entry.getValue());
                                            infoItem.put("PROTOCOL", "WIFI");
                                            list.add(infoItem);
                                        }
                                        if (discoveryThread != null && discoveryThread.equals(thread)) {
                                            mergeDevices(list, true);
                                        }
                                    }
                                    // Removal and countdown share the tasks lock with latch
                                    // creation, so a search finishing before the latch exists is
                                    // only removed and left out of the count, while one finishing
                                    // afterwards counts down once.
                                    synchronized (tasks) {
                                        tasks.remove("UNKNOWN");
                                        if (latch[0] != null) {
                                            latch[0].countDown();
                                        }
                                    }
                                }
                            });
                            arpMacThread.start();
                            tasks.add("AMBA");
                            // Values of the form "name:" + MAC + "|" + message are split; for
                            // example "name:ab:cd|X" gives MAC "AB:CD" and MSG "X". Any other
                            // value is kept whole as MSG.
                            primaryScanner = BroadcastDiscovery.create(context, timeoutMs, new BroadcastDiscovery.Listener() {
                                @Override
                                public void onDeviceFound(HashMap<String, String> data) {
                                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                    for (Map.Entry<String, String> entry : data.entrySet()) {
                                        HashMap<String, String> infoItem = new HashMap<>();
                                        infoItem.put("IP", entry.getKey());
                                        String msg = entry.getValue();
                                        String[] parts = msg.split("\\|");
                                        if (parts.length == 2 && parts[0].contains(":") && parts[0].startsWith("name:")) {
                                            String mac = parts[0].substring(5).toUpperCase();
                                            msg = parts[1];
                                            infoItem.put("MAC", mac);
                                            infoItem.put("MSG", msg);
                                        } else {
                                            infoItem.put("MSG", msg);
                                        }
                                        infoItem.put("TYPE", "AMBA");
                                        infoItem.put("PROTOCOL", "WIFI");
                                        list.add(infoItem);
                                    }
                                    if (discoveryThread != null && discoveryThread.equals(thread)) {
                                        mergeDevices(list, true);
                                    }
                                }

                                @Override
                                public void onStopped() {
                                    synchronized (tasks) {
                                        tasks.remove("AMBA");
                                        if (latch[0] != null) {
                                            latch[0].countDown();
                                        }
                                    }
                                }
                            });
                            tasks.add("NOVATEK");
                            // Expects MAC + "|" + message with a colon in the MAC part; the MAC is
                            // upper-cased, and any other value is kept whole as MSG.
                            secondaryScanner = NovatekScanner.startDiscovery(context, timeoutMs, new NovatekScanner.NovatekScanCallback() {
                                @Override
                                public void onDeviceFound(HashMap<String, String> data) {
                                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                    for (Map.Entry<String, String> entry : data.entrySet()) {
                                        HashMap<String, String> infoItem = new HashMap<>();
                                        infoItem.put("IP", entry.getKey());
                                        String msg = entry.getValue();
                                        String[] parts = msg.split("\\|");
                                        if (parts.length == 2 && parts[0].contains(":")) {
                                            String mac = parts[0].toUpperCase();
                                            msg = parts[1];
                                            infoItem.put("MAC", mac);
                                            infoItem.put("MSG", msg);
                                        } else {
                                            infoItem.put("MSG", msg);
                                        }
                                        infoItem.put("TYPE", "NOVATEK");
                                        infoItem.put("PROTOCOL", "WIFI");
                                        list.add(infoItem);
                                    }
                                    if (discoveryThread != null && discoveryThread.equals(thread)) {
                                        mergeDevices(list, true);
                                    }
                                }

                                @Override
                                public void onFinished() {
                                    synchronized (tasks) {
                                        tasks.remove("NOVATEK");
                                        if (latch[0] != null) {
                                            latch[0].countDown();
                                        }
                                    }
                                }
                            });
                            tasks.add("OTUS");
                            // Unlike the other parsers here, this one keeps the MAC's case as
                            // received.
                            tertiaryScanner = OtusScanner.startDiscovery(context, timeoutMs, new OtusScanner.OtusScanCallback() {
                                @Override
                                public void onDeviceFound(HashMap<String, String> data) {
                                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                    for (Map.Entry<String, String> entry : data.entrySet()) {
                                        HashMap<String, String> infoItem = new HashMap<>();
                                        infoItem.put("IP", entry.getKey());
                                        String msg = entry.getValue();
                                        // "OtusBonjour_" + 17-char MAC + "_" + message
                                        if (msg.startsWith("OtusBonjour_") && msg.length() > 29 && msg.substring(29).startsWith("_")) {
                                            // Fixed offsets from the format above: the prefix is
                                            // 12 characters, the MAC occupies indexes 12 to 28,
                                            // index 29 must be "_", and the message starts at 30;
                                            // the length check makes sure index 29 exists.
                                            msg = msg.substring(12, 29);
                                            String nmsg = entry.getValue().substring(30);
                                            infoItem.put("MAC", msg);
                                            msg = nmsg;
                                        }
                                        infoItem.put("MSG", msg);
                                        infoItem.put("TYPE", "OTUS");
                                        infoItem.put("PROTOCOL", "WIFI");
                                        list.add(infoItem);
                                    }
                                    if (discoveryThread != null && discoveryThread.equals(thread)) {
                                        mergeDevices(list, true);
                                    }
                                }

                                @Override
                                public void onFinished() {
                                    synchronized (tasks) {
                                        tasks.remove("OTUS");
                                        if (latch[0] != null) {
                                            latch[0].countDown();
                                        }
                                    }
                                }
                            });
                            tasks.add("FUSION");
                            // Reassigns primaryScanner, which held the BroadcastDiscovery handle
                            // until here.
                            primaryScanner = FusionBroadcastSearch.create(context, timeoutMs, new FusionBroadcastSearch.Listener() {
                                @Override
                                public void onFound(HashMap<String, String> data) {
                                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                    for (Map.Entry<String, String> entry : data.entrySet()) {
                                        String[] parts = entry.getValue().split("\\|");
                                        // Values need three fields, vendor | MAC | message; only
                                        // vendors "hisilicon" and "multitek" are kept, and any
                                        // other or malformed value is dropped rather than kept as
                                        // MSG.
                                        if (parts.length == 3 && parts[1].contains(":")) {
                                            HashMap<String, String> infoItem = new HashMap<>();
                                            infoItem.put("IP", entry.getKey());
                                            String mac = parts[1].toUpperCase();
                                            String msg = parts[2];
                                            infoItem.put("MAC", mac);
                                            infoItem.put("MSG", msg);
                                            String type;
                                            if (parts[0].equals("hisilicon")) {
                                                type = "HISILICON";
                                            } else if (parts[0].equals("multitek")) {
                                                type = "MULTITEK";
                                            } else {
                                                continue;
                                            }
                                            infoItem.put("TYPE", type);
                                            infoItem.put("PROTOCOL", "WIFI");
                                            list.add(infoItem);
                                        }
                                    }
                                    if (discoveryThread != null && discoveryThread.equals(thread)) {
                                        mergeDevices(list, true);
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    synchronized (tasks) {
                                        tasks.remove("FUSION");
                                        if (latch[0] != null) {
                                            latch[0].countDown();
                                        }
                                    }
                                }
                            });
                            tasks.add("JIELI");
                            // Reassigns secondaryScanner, which held the NovatekScanner handle;
                            // values are parsed the same way as the NovatekScanner ones.
                            secondaryScanner = SsdpSearch.create(context, timeoutMs, new SsdpSearch.Listener() {
                                @Override
                                public void onFound(HashMap<String, String> data) {
                                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                                    for (Map.Entry<String, String> entry : data.entrySet()) {
                                        HashMap<String, String> infoItem = new HashMap<>();
                                        infoItem.put("IP", entry.getKey());
                                        String msg = entry.getValue();
                                        String[] parts = msg.split("\\|");
                                        if (parts.length == 2 && parts[0].contains(":")) {
                                            String mac = parts[0].toUpperCase();
                                            msg = parts[1];
                                            infoItem.put("MAC", mac);
                                            infoItem.put("MSG", msg);
                                        } else {
                                            infoItem.put("MSG", msg);
                                        }
                                        infoItem.put("TYPE", "JIELI");
                                        infoItem.put("PROTOCOL", "WIFI");
                                        list.add(infoItem);
                                    }
                                    if (discoveryThread != null && discoveryThread.equals(thread)) {
                                        mergeDevices(list, true);
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    synchronized (tasks) {
                                        tasks.remove("JIELI");
                                        if (latch[0] != null) {
                                            latch[0].countDown();
                                        }
                                    }
                                }
                            });
                        }
                        // tasks stays empty when bit 1 is off; then no latch is made and the round
                        // falls back to a plain sleep.
                        synchronized (tasks) {
                            if (tasks.size() > 0) {
                                // One count per running search plus one for the timeout below.
                                latch[0] = new CountDownLatch(tasks.size() + 1);
                            }
                        }
                        // Example: six searches with ARP already finished gives tasks size 5 and a
                        // count of 6. await returns only after every counted search has reported
                        // and the timer has fired, so a round lasts at least timeoutMs even when
                        // all searches finish sooner.
                        if (latch[0] != null) {
                            // The timer supplies the extra count; a countDown after the count
                            // reaches zero has no effect.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(timeoutMs);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (latch[0] != null) {
                                        latch[0].countDown();
                                    }
                                }
                            }).start();
                        }
                    }
                    // The wait is outside the devices lock, so merges on the handler keep running
                    // during it; an interrupt is swallowed and the loop just rechecks
                    // discoveryThread.
                    try {
                        if (latch[0] != null) {
                            latch[0].await();
                        } else {
                            Thread.sleep(timeoutMs);
                        }
                    } catch (InterruptedException e) {

                    }
                }
            }
        });

        // discoveryThread is already assigned here, so the new thread's first identity check sees
        // itself.
        discoveryThread.start();
    }

    /**
     * Expects the "ble:"-prefixed string from a BLE device's "IP"; any other key, including a
     * plain WiFi IP, gives null.
     */
    public Object getBleDevice(String ip) {
        return bleDevices.get(ip);
    }

    public void onIdle() {

    }

    /**
     * Synchronized with removeListener so the zero-to-one and one-to-zero transitions cannot
     * interleave. A duplicate non-null listener is rejected with a log; a null one is added and
     * counts toward starting the scan, and the fan-out skips it.
     */
    public synchronized void addListener(final DeviceListener listener) {
        if (null != listener) {
            if (listeners.contains(listener)) {
                Log.e("FNRemoteDiscovery", "This listener is registered");
                return;
            }
        }

        int count = listeners.size();
        listeners.add(listener);

        // Only the first listener starts scanning: the multicast lock is taken when allowed and
        // not already held, then startScanning gets a fan-out that forwards each snapshot to every
        // non-null listener registered at delivery time.
        if (0 == count && 0 != listeners.size()) {
            if (multicastAllowed && multicastLock == null) {
                multicastLock = wifiHelper.getWifiManager().createMulticastLock(RemoteDiscovery.class.getName());
                multicastLock.acquire();
            }
            startScanning(new DeviceListener() {
                @Override
                public void onDevicesFound(ArrayList<HashMap<String, String>> devices) {
                    for (int i = 0; i < listeners.size(); ++i) {
                        DeviceListener registered = listeners.get(i);
                        if (registered != null) {
                            registered.onDevicesFound(devices);
                        }
                    }
                }

            });
        } else if (null != listener) {
            synchronized (devices) {
                if (devices.size() != 0) {
                    final ArrayList<HashMap<String, String>> snapshot = new ArrayList<>(devices);
                    NetworkManager.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDevicesFound(snapshot);
                        }
                    });
                }
            }
        }
    }

    /**
     * Removes one registration; an unknown listener is logged and nothing else changes.
     */
    public synchronized void removeListener(DeviceListener listener) {
        int count = listeners.size();
        boolean result = listeners.remove(listener);

        if (!result) {
            Log.e("FNRemoteDiscovery", "This listener is not registered");
            return;
        }

        // Only the last removal stops everything: the multicast lock is released, then resetState
        // clears the lists and ends the loop.
        if (0 != count && 0 == listeners.size()) {
            if (multicastLock != null) {
                multicastLock.release();
                multicastLock = null;
            }
            resetState();
        }
    }

}

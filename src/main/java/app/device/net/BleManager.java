/*
 * Finds nearby Bluetooth LE devices and keeps a live list that is passed to a DevicesListener
 * whenever it changes. start() checks the adapter and permissions, registers a receiver for
 * adapter on/off broadcasts and posts a message that tries startScanning until a scan runs.
 * Results from the API 21 ScanCallback or the older LeScanCallback both go to onDeviceFound, which
 * interns each device and keeps it in devices with a 10-second expiry timer that every sighting
 * resets. Once BleDevice reports it added, the device moves to pendingDevices, where it no longer
 * expires. The devices monitor guards both collections, and notifyDevices sends a snapshot of
 * both.
 */
package app.device.net;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

public class BleManager {
    private static final String TAG = "FNBleManager";
    private static BleManager instance;

    private Context context = null;
    private BluetoothAdapter adapter;
    /**
     * Devices seen by the scan that are not yet pending, keyed by their interned instance and
     * mapped to their expiry timer; guarded by its own monitor together with pendingDevices.
     */
    private final HashMap<BleDevice, ExpiringItem<BleDevice>> devices = new HashMap<>();
    /**
     * Every device seen since the instance was created, never pruned, so later sightings reuse the
     * first object and keep its name and registered listener.
     */
    private final ArrayList<BleDevice> knownDevices = new ArrayList<BleDevice>();
    /**
     * Devices that BleDevice has reported as added; they stay listed without an expiry timer until
     * onDeviceRemoved or the adapter turns off.
     */
    private final ArrayList<BleDevice> pendingDevices = new ArrayList<>();
    private DevicesListener listener;
    private boolean registered = false;
    /**
     * True between a successful startScanning and stopScanning, so a second start does not issue
     * another scan.
     */
    private boolean scanning = false;

    /**
     * Runs on the main looper and acts only on message 0. A failed start re-posts the message
     * after 1000 ms, so while the scanner is unavailable it keeps retrying once a second until a
     * scan starts or stop removes the message.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 0) {
                return;
            }
            if (!startScanning()) {
                sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    // Device scan callback.
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return;

            ScanRecord record = result.getScanRecord();
            // A null name leaves the stored name unchanged in onDeviceFound.
            String deviceName = record != null ? record.getDeviceName() : null;
            onDeviceFound(result.getDevice(), deviceName);
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                return;

            // The legacy callback delivers only raw advertisement bytes, so the name is parsed
            // from them here.
            onDeviceFound(device, parseDeviceName(scanRecord));
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED : {
                    // The -1 default, used when the extra is missing, matches neither branch and
                    // is ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    if (state == BluetoothAdapter.STATE_ON) {
                        // Posts the start message so the retry loop handles a scanner that is not
                        // ready yet.
                        timeoutHandler.sendEmptyMessage(0);
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        stopScanning();
                        synchronized (devices) {
                            // The listener is told about the emptied list only if something was
                            // listed.
                            if (devices.size() > 0 || pendingDevices.size() > 0) {
                                for (ExpiringItem<BleDevice> item : devices.values()) {
                                    item.cancel();
                                }
                                devices.clear();
                                pendingDevices.clear();
                                notifyDevices();
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    private BleDevice.BleDeviceListener deviceListener = new BleDevice.BleDeviceListener() {
        @Override
        public void onDeviceAdded(BleDevice device) {
            synchronized (devices) {
                // The device leaves the expiring map and its timer is cancelled; because it is now
                // listed through pendingDevices, the combined list is unchanged and no
                // notification is sent.
                ExpiringItem item = devices.remove(device);
                if (item != null)
                    item.cancel();
                pendingDevices.add(device);
            }
        }

        @Override
        public void onDeviceRemoved(BleDevice device) {
            synchronized (devices) {
                // Only a pending device triggers a notification; it is then in neither collection
                // until it is seen again.
                if (pendingDevices.remove(device))
                    notifyDevices();
            }
        }
    };

    private ExpiryListener<BleDevice> expiryListener = new ExpiryListener<BleDevice>() {
        @Override
        public void onExpired(BleDevice device) {
            // Runs on the item's Timer thread, so the listener is called from that thread while
            // the devices lock is held.
            synchronized (devices) {
                devices.remove(device);
                notifyDevices();
            }
        }
    };

    private BleManager(Context context) {
        this.context = context;
        // Below API 18 adapter stays null, so isAvailable and checkPermissions return false and
        // start refuses to run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager mgr = (BluetoothManager) context.getSystemService(
                    Context.BLUETOOTH_SERVICE);
            adapter = mgr.getAdapter();
        }
    }

    // Returns the already known instance equal to dev, registering dev if it is new.
    private BleDevice internDevice(BleDevice dev) {
        synchronized (knownDevices) {
            // Lookup uses BleDevice equality, so the first instance registered for a device wins.
            int i = knownDevices.indexOf(dev);
            if (i != -1)
                return knownDevices.get(i);
            knownDevices.add(dev);
            return dev;
        }
    }

    /**
     * Lazily creates the single instance with the application context so it does not hold an
     * Activity; a null context returns null, and later calls ignore the context they pass.
     */
    public static BleManager getInstance(Context context) {
        if (context == null)
            return null;

        synchronized (WifiHelper.class) {
            if (instance == null)
                instance = new BleManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Walks the advertisement as length-type-data structures, where the length byte counts the
     * type byte plus the data. Example: bytes 05 09 'A' 'B' 'C' 'D' give length 5, type 0x09 and 4
     * data bytes, so the name is "ABCD" and i moves past them. When several name entries occur,
     * the last one wins.
     */
    private String parseDeviceName(byte[] scanRecord) {
        if (scanRecord == null)
            return null;

        int i = 0;
        String deviceName = null;
        try {
            while (i < scanRecord.length) {
                int length = scanRecord[i++] & 0xff;
                // A zero length marks the end of the meaningful data; the rest of the buffer is
                // padding.
                if (length == 0)
                    break;
                length--;
                int type = scanRecord[i++] & 0xff;
                switch (type) {
                    case 0x08 : // Partial Local Name
                    case 0x09 : // Complete Local Name
                        deviceName = new String(scanRecord, i, length);
                        break;
                    case 0x16 : // Service Data
                    case 0xFF : // Manufacturer Specific data
                    default:
                        break;
                }
                // Skips the data of every type, names included, to reach the next length byte.
                i += length;
            }
        } catch (Exception e) {
            return null;
        }
        return deviceName;
    }

    private void onDeviceFound(BluetoothDevice device, String deviceName) {
        synchronized (devices) {
            // The filter uses the system's device name, not the parsed one, so an unnamed device
            // is never listed.
            if (device.getName() == null || device.getAddress() == null)
                return;

            BleDevice bleDev = new BleDevice(context, device);
            boolean change = false;
            // The fresh wrapper is swapped for the interned instance so map keys, listener
            // registration and name updates all apply to one object.
            bleDev = internDevice(bleDev);
            // Only a non-null name that differs from the stored one counts as a change, which
            // notifies even if the device was already listed.
            if (deviceName != null && !bleDev.name.equals(deviceName)) {
                bleDev.name = deviceName;
                change = true;
            }

            // A pending device is already listed and does not expire, so it is not re-added.
            if (pendingDevices.contains(bleDev)) {
                if (change)
                    notifyDevices();
                return;
            }

            ExpiringItem<BleDevice> item = devices.get(bleDev);
            boolean newDev = false;
            // First sighting since the device was last dropped: attach the listener and create a
            // 10,000 ms expiry item.
            if (item == null) {
                bleDev.addListener(deviceListener);
                item = new ExpiringItem<BleDevice>(bleDev, 10000, expiryListener);
                devices.put(bleDev, item);
                newDev = true;
            }

            // Every sighting restarts the 10-second timer, so a device stays listed as long as it
            // is seen at least once every 10 seconds.
            item.reschedule();
            if (newDev || change)
                notifyDevices();
        }
    }

    /**
     * Copies both collections under the lock, expiring devices first and then pending ones, so the
     * listener gets a fresh list. The listener runs on the caller's thread: a scan callback, a
     * Timer thread, the main thread or the caller of refresh.
     */
    private void notifyDevices() {
        ArrayList<BleDevice> allDevices;
        synchronized (devices) {
            allDevices = new ArrayList<>(devices.keySet());
            allDevices.addAll(pendingDevices);
        }

        if (listener != null)
            listener.onDevicesChanged(allDevices);
    }

    /**
     * Returns true only when a new scan was started. It returns false below API 18, when a scan is
     * already running, when the scanner is null, or when the legacy start fails.
     */
    private boolean startScanning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanning)
                return false;
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The scanner is unavailable while Bluetooth is off; retry later.
            if (scanner == null)
                return false;
            scanning = true;
            scanner.startScan(scanCallback);
        } else {
            // scanning takes the result of startLeScan, so a failed start leaves it false.
            if (scanning || !(scanning = adapter.startLeScan(leScanCallback)))
                return false;
        }

        // Classic discovery runs alongside the LE scan and is cancelled in stopScanning.
        adapter.startDiscovery();
        return true;
    }

    private void stopScanning() {
        // Does nothing when no scan was started.
        if (!scanning || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;

        adapter.cancelDiscovery();
        timeoutHandler.removeMessages(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The scanner is null once Bluetooth is off; then only the flag is cleared.
            if (scanner != null)
                scanner.stopScan(scanCallback);
        } else {
            adapter.stopLeScan(leScanCallback);
        }
        scanning = false;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    /**
     * Calls stop first, so calling start again replaces the listener without registering the
     * receiver twice. It returns false, with nothing registered, when checkPermissions fails.
     */
    public boolean start(DevicesListener listener) {
        synchronized (this) {
            if (!checkPermissions())
                return false;

            stop();
            this.listener = listener;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(stateReceiver, filter);

            // The first scan attempt goes through the handler on the main looper instead of
            // running inline.
            timeoutHandler.sendEmptyMessage(0);
            registered = true;
            return true;
        }
    }

    /**
     * Checks in order the adapter, BLUETOOTH and BLUETOOTH_ADMIN, and logs only the first failing
     * reason.
     */
    public boolean checkPermissions() {
        String message;
        if (!isAvailable()) {
            message = "only support more than JELLY_BEAN_MR2";
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            message = "please check BLUETOOTH permission";
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            message = "please check BLUETOOTH_ADMIN permission";
        } else
            return true;

        Log.i(TAG, message);
        return false;
    }

    public void stop() {
        synchronized (this) {
            // Nothing is torn down unless start registered the receiver and the permission check
            // still passes.
            if (!checkPermissions() || !registered)
                return;

            stopScanning();
            timeoutHandler.removeMessages(0);
            context.unregisterReceiver(stateReceiver);

            // Expiring devices are dropped without calling the listener, while pendingDevices and
            // knownDevices are kept.
            synchronized (devices) {
                for (ExpiringItem<BleDevice> item : devices.values())
                    item.cancel();
                devices.clear();
            }
            registered = false;
        }
    }

    /**
     * Sends the current list again without changing it.
     */
    public void refresh() {
        notifyDevices();
    }

    private interface ExpiryListener<T> {
        void onExpired(T item);
    }

    /**
     * Holds a value and calls the listener once after delay ms unless it is rescheduled or
     * cancelled first. Each reschedule starts a new java.util.Timer, whose thread runs the
     * callback.
     */
    private class ExpiringItem<T> {
        public final T value;
        private long delay;
        private ExpiryListener<T> listener;
        private java.util.Timer timer;

        public ExpiringItem(T value, long delay, ExpiryListener<T> listener) {
            this.value = value;
            this.delay = delay;
            this.listener = listener;
        }

        public void reschedule() {
            // Cancelling first keeps at most one timer per item.
            cancel();
            timer = new java.util.Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onExpired(value);
                }
            }, delay);
        }

        public void cancel() {
            java.util.Timer t = timer;
            // Clearing the field before cancelling makes a repeated cancel a no-op.
            timer = null;
            if (t != null)
                t.cancel();
        }
    }

    /**
     * Receives the whole current list on every change, not the difference.
     */
    public interface DevicesListener {
        void onDevicesChanged(ArrayList<BleDevice> devices);
    }
}

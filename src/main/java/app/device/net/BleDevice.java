/*
 * Wraps one BluetoothDevice and turns the asynchronous GATT callbacks into blocking calls. The
 * link state (gatt, connected, servicesReady) and the result of the single operation in flight are
 * all guarded by lock. A caller clears opDone and starts an operation under the lock, then awaitOp
 * waits until a callback calls finishOp, the link drops or the deadline passes. awaitConnected has
 * to succeed first, because the characteristic methods look up their targets in the discovered
 * services. Connection, notify and disconnect listeners run on the thread that delivers the GATT
 * callbacks.
 */
package app.device.net;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One Bluetooth LE camera seen by BleManager, and its GATT link: connect, services and
 * characteristics, notifications, reads and writes, each blocking until the stack answers or the
 * timeout passes. Two devices are equal when their MAC addresses are.
 */
public class BleDevice {

    /** Told when a GATT link to the device comes up (added) or goes down (removed). */
    public interface BleDeviceListener {
        void onDeviceAdded(BleDevice device);
        void onDeviceRemoved(BleDevice device);
    }

    /** Receives characteristic notifications. */
    public interface NotifyListener {
        void onNotify(BleDevice device, UUID uuid, byte[] data);
    }

    /** Told once when an established link drops. */
    public interface DisconnectListener {
        void onBleDisconnected(BleDevice device);
    }

    /**
     * Descriptor that setNotify writes to switch a characteristic's notifications on the remote
     * side; a characteristic without it gets the local switch only.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Public and mutable, set from the device at construction; equals and hashCode do not depend
     * on it.
     */
    public String name;
    public final String mac;

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Guarded by its own monitor rather than by lock, so the connection callback can copy it
     * without holding the link lock.
     */
    private final ArrayList<BleDeviceListener> listeners = new ArrayList<>();
    /**
     * Read once into a local per notification, so the null check and the call use the same
     * reference.
     */
    private NotifyListener notifyListener;
    private DisconnectListener disconnectListener;

    private final Object lock = new Object();
    private BluetoothGatt gatt;
    /**
     * Set only by onConnectionStateChange and cleared by disconnect; awaitOp fails as soon as it
     * reads false.
     */
    private boolean connected = false;
    /**
     * True only after a successful service discovery on the current link; any drop clears it.
     */
    private boolean servicesReady = false;
    /** Result of the one GATT operation in flight: status, and the value read. */
    private boolean opDone;
    /**
     * opStatus and opValue are meaningful only once opDone is true; every operation shares these
     * three fields, so only one operation may be in flight at a time.
     */
    private int opStatus;
    private byte[] opValue;

    public BleDevice(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        this.name = device.getName();
        this.mac = device.getAddress();
    }

    public void addListener(BleDeviceListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void setNotifyListener(NotifyListener listener) {
        this.notifyListener = listener;
    }

    public void setDisconnectListener(DisconnectListener listener) {
        this.disconnectListener = listener;
    }

    public boolean isConnected() {
        synchronized (lock) {
            return connected && servicesReady;
        }
    }

    /**
     * Opens the GATT link, discovers the services and asks for the given MTU; true when all of it
     * finished within the timeout.
     */
    public boolean awaitConnected(int mtu, long timeout) {
        // One deadline covers connecting, discovery and the MTU exchange: with timeout 5000 and
        // services ready after 3000 ms, the MTU reply gets about 2000 ms.
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            // A handle left from a link that is not up is closed so connectGatt starts fresh; a
            // handle whose link is still up is reused.
            if (gatt != null && !connected) {
                gatt.close();
                gatt = null;
            }
            if (gatt == null)
                gatt = device.connectGatt(context, false, callback);
            if (gatt == null)
                return false;
            // lock.wait releases the lock so the callbacks can set servicesReady; the remaining
            // time is recomputed on each turn because wait can wake early. A failed discovery
            // leaves servicesReady false, so the loop runs out the timeout.
            while (!servicesReady) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            // opDone is cleared before requestMtu while the lock is still held, so an onMtuChanged
            // that arrives at once cannot be lost.
            opDone = false;
            // When the stack refuses the MTU request the link is still usable, so this counts as
            // connected.
            if (!gatt.requestMtu(mtu))
                return true;
        }
        // The MTU outcome is ignored; the result depends only on the link and services still being
        // up after the wait. A remainder of zero or less makes awaitOp return at once.
        awaitOp(end - System.currentTimeMillis(), null);
        return isConnected();
    }

    /**
     * gatt is read once into a local so a concurrent disconnect cannot null it mid-loop; the list
     * is empty before discovery or after disconnect.
     */
    public List<UUID> getServices() {
        ArrayList<UUID> uuids = new ArrayList<>();
        BluetoothGatt g = gatt;
        if (g != null) {
            for (BluetoothGattService service : g.getServices())
                uuids.add(service.getUuid());
        }
        return uuids;
    }

    /**
     * Empty when there is no link, discovery has not run, or the service is absent.
     */
    public List<UUID> getCharacteristics(UUID serviceUuid) {
        ArrayList<UUID> uuids = new ArrayList<>();
        BluetoothGatt g = gatt;
        BluetoothGattService service = g != null ? g.getService(serviceUuid) : null;
        if (service != null) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                uuids.add(c.getUuid());
        }
        return uuids;
    }

    /**
     * Null when there is no link, the service is unknown or it lacks the characteristic; every
     * public operation checks this first.
     */
    private BluetoothGattCharacteristic find(UUID serviceUuid, UUID uuid) {
        BluetoothGatt g = gatt;
        BluetoothGattService service = g != null ? g.getService(serviceUuid) : null;
        return service != null ? service.getCharacteristic(uuid) : null;
    }

    /** Waits for the operation started under the lock; false with errorCode[0] set on failure. */
    private boolean awaitOp(long timeout, int[] errorCode) {
        // errorCode is optional, and null or empty arrays are skipped. On timeout or a dropped
        // link it receives GATT_FAILURE, on a failed callback the stack's status, and on
        // interruption nothing.
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            while (!opDone) {
                long left = end - System.currentTimeMillis();
                // Checking connected lets disconnect's notifyAll end the wait early instead of
                // running out the timeout.
                if (left <= 0 || !connected) {
                    if (errorCode != null && errorCode.length > 0)
                        errorCode[0] = BluetoothGatt.GATT_FAILURE;
                    return false;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            if (opStatus != BluetoothGatt.GATT_SUCCESS && errorCode != null && errorCode.length > 0)
                errorCode[0] = opStatus;
            return opStatus == BluetoothGatt.GATT_SUCCESS;
        }
    }

    /** Turns notifications of one characteristic on or off (and writes its client config). */
    public boolean setNotify(UUID serviceUuid, UUID uuid, boolean enable, long timeout, int[] errorCode) {
        BluetoothGattCharacteristic c = find(serviceUuid, uuid);
        // The local switch comes first; if the stack refuses it, no descriptor write is attempted.
        if (c == null || !gatt.setCharacteristicNotification(c, enable))
            return false;
        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
        // Without the config descriptor only the local switch is possible, and that alone counts
        // as success with no wait.
        if (d == null)
            return true;
        synchronized (lock) {
            opDone = false;
            d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(d))
                return false;
        }
        return awaitOp(timeout, errorCode);
    }

    /** Writes the text's bytes; returns them once the write is acknowledged, or null. */
    public byte[] writeCharacteristic(UUID serviceUuid, UUID uuid, String text, long timeout, int[] errorCode) {
        // Encoded with the platform default charset before the lookup; this same array is returned
        // on success, so callers get exactly the bytes sent.
        byte[] data = text.getBytes();
        BluetoothGattCharacteristic c = find(serviceUuid, uuid);
        if (c == null)
            return null;
        synchronized (lock) {
            opDone = false;
            c.setValue(data);
            // A refused start returns null and leaves errorCode untouched, unlike a failure the
            // callback reports.
            if (!gatt.writeCharacteristic(c))
                return null;
        }
        return awaitOp(timeout, errorCode) ? data : null;
    }

    /** Reads a characteristic; null on failure or timeout. */
    public byte[] readCharacteristic(UUID serviceUuid, UUID uuid, long timeout, int[] errorCode) {
        BluetoothGattCharacteristic c = find(serviceUuid, uuid);
        if (c == null)
            return null;
        synchronized (lock) {
            opDone = false;
            // Cleared so that a value left from an earlier read is never returned for this one.
            opValue = null;
            if (!gatt.readCharacteristic(c))
                return null;
        }
        // opValue is read after awaitOp has released the lock, so it holds this read's value only
        // if no other operation has started since.
        return awaitOp(timeout, errorCode) ? opValue : null;
    }

    public void disconnect() {
        BluetoothGatt g;
        // State is cleared and waiters are woken under lock; the GATT calls run after the lock is
        // released.
        synchronized (lock) {
            g = gatt;
            gatt = null;
            connected = false;
            servicesReady = false;
            // Wakes awaitOp, which then fails because connected is false.
            lock.notifyAll();
        }
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    /**
     * Called from every operation callback; status and value are published together with opDone
     * under lock, so a waiter never sees a half-written result.
     */
    private void finishOp(int status, byte[] value) {
        synchronized (lock) {
            opStatus = status;
            opValue = value;
            opDone = true;
            lock.notifyAll();
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean up = newState == BluetoothProfile.STATE_CONNECTED;
            boolean wasConnected;
            synchronized (lock) {
                // wasConnected tells the drop of a live link from a failed attempt; only a drop
                // fires onDeviceRemoved and the disconnect listener, so a connect that never came
                // up notifies nobody.
                wasConnected = connected;
                connected = up;
                if (!up)
                    servicesReady = false;
                lock.notifyAll();
            }
            // Listeners are called on a copy outside both locks, so they may add listeners or call
            // back into this device.
            ArrayList<BleDeviceListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            if (up) {
                // Discovery starts here, and its result arrives in onServicesDiscovered, which
                // awaitConnected waits on; onDeviceAdded is sent before the services are known.
                g.discoverServices();
                for (BleDeviceListener l : copy)
                    l.onDeviceAdded(BleDevice.this);
            } else if (wasConnected) {
                for (BleDeviceListener l : copy)
                    l.onDeviceRemoved(BleDevice.this);
                DisconnectListener dl = disconnectListener;
                if (dl != null)
                    dl.onBleDisconnected(BleDevice.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            synchronized (lock) {
                // A failed discovery sets false, so awaitConnected keeps waiting until its
                // deadline.
                servicesReady = status == BluetoothGatt.GATT_SUCCESS;
                lock.notifyAll();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // Ends the MTU wait in awaitConnected with the reported status; the new mtu value is
            // not kept.
            finishOp(status, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The characteristic's current value becomes opValue, which readCharacteristic returns
            // on success.
            finishOp(status, c.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            finishOp(status, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            finishOp(status, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Notifications bypass the operation state, so they can arrive while a read or write
            // is waiting.
            NotifyListener l = notifyListener;
            if (l != null)
                l.onNotify(BleDevice.this, c.getUuid(), c.getValue());
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof BleDevice))
            return false;
        // Equality is by MAC only; with a null MAC an object equals only itself, and hashCode
        // returns 0 to match.
        return mac != null && mac.equals(((BleDevice) o).mac);
    }

    @Override
    public int hashCode() {
        return mac != null ? mac.hashCode() : 0;
    }

    @Override
    public String toString() {
        return name + " (" + mac + ")";
    }
}

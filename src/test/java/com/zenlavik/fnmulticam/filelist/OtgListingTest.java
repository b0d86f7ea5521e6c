/*
 * Drives the folder screen end to end with a USB stick: the test builds a device with one
 * mass-storage interface and registers it with the shadowed UsbManager. It then checks that
 * CameraScanner reports the stick as a connected OTG camera. Next it opens a FolderFragment on a
 * UsbFile tree built from dynamic proxies, and waits until the page's list shows the stick's
 * media. findList locates the visible ListView under the page. entry builds each file or folder,
 * so no real file system or USB transfer is involved. The page fills its list over several loop
 * turns, so the final check polls through PageHost.idleUntil and draws a frame each round.
 */
package com.zenlavik.fnmulticam.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.github.mjdev.libaums.fs.UsbFile;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * The folder screen's OTG source: an attached USB mass-storage device becomes an OtgHandler, and
 * its folder page lists the media on the stick through the handler. The stick's file system is
 * a small in-memory directory tree (libaums' UsbFile), since no USB transfer runs on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class OtgListingTest {

    @Test
    public void usbStickFolderListsItsMedia() throws Exception {
        // Set before start() so the activity reads the flag at launch, as every test in this set
        // does.
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        // Subclass 6 with protocol 80 (0x50) is the SCSI transparent command set over bulk-only
        // transport, the combination a USB stick reports.
        UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        // One bulk OUT endpoint (0x01) and one bulk IN endpoint (0x81, direction bit set),
        // 512-byte packets each; bulk-only transport needs one of each.
        storage.setEndpoints(new Parcelable[] { new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0, 50);
        config.setInterfaces(new Parcelable[] { storage });
        // The serial reader stub answers getSerial with the same serial for any package name.
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "stick", "1.0",
                new UsbConfiguration[] { config }, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "serial"; }
                });
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The true flag grants the app permission for this device, so the scanner sees it as
        // usable.
        shadowOf(usb).addOrUpdateUsbDevice(stick, true);

        // Exactly one OTG entry is expected for the one attached stick; a second entry would mean
        // the device was counted twice.
        ArrayList<CameraDevice> otg = CameraScanner.getInstance().getOtgCameras();
        assertEquals(1, otg.size());
        CameraDevice device = otg.get(0);
        assertEquals(CameraDevice.CameraType.CAMERA_OTG, device.type);
        assertTrue(device.isConnectedNow());

        // a stick whose root holds just the DCIM folder: the page opens that folder directly
        UsbFile root = entry("", -1, entry("DCIM", -1,
                entry("TRIP_0001.MP4", 4096), entry("SNAP_0002.JPG", 2048), entry("notes.txt", 10)));
        // The stick's device name ties the page to the registered USB device, and the proxy root
        // stands for its file system.
        FolderFragment.newInstance(activity, FolderFragment.SourceType.TYPE_OTG, stick.getDeviceName(), root, device, null, null, false);
        PageHost.frame();
        // top reads the page now on top of the activity, so the frame above must run first for the
        // new fragment to be attached.
        final FolderFragment page = (FolderFragment) CameraHomeTest.top(activity);
        assertNotNull(page);
        // The listing can arrive after several loop turns; each poll draws a frame first so the
        // ListView's count reflects the adapter's newest rows.
        PageHost.idleUntil(() -> {
            PageHost.frame();
            ListView list = findList(page.getView());
            // a date header and the two media files; the text file is left out
            return list != null && list.getCount() == 3 && PageHost.texts(list).contains("TRIP_0001.MP4");
        });
    }

    /**
     * Depth-first search for the first ListView that is actually shown, so a list that is GONE,
     * INVISIBLE or inside a hidden parent is skipped; returns null when none is found.
     */
    private static ListView findList(View root) {
        if (root instanceof ListView && root.isShown()) return (ListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) root).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** A file (length >= 0) or folder (length -1) on the stick. */
    private static UsbFile entry(String name, long length, UsbFile... children) {
        // Every UsbFile method goes through this handler. All entries share one fixed timestamp,
        // so the page puts both media files under a single date header, which is how the count
        // reaches 3. equals and hashCode use identity, so each proxy equals only itself.
        return (UsbFile) Proxy.newProxyInstance(UsbFile.class.getClassLoader(), new Class<?>[] { UsbFile.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "getName": case "toString": return name;
                case "isDirectory": return length < 0;
                case "isRoot": return name.isEmpty();
                case "listFiles": return children;
                // Folders report length 0 rather than their -1 marker.
                case "getLength": return Math.max(length, 0);
                case "lastModified": case "createdAt": case "lastAccessed": return 1700000000000L;
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                // Any other method returns null; a method with a primitive return type that is not
                // listed here would throw when null is unboxed.
                default: return null;
            }
        });
    }
}

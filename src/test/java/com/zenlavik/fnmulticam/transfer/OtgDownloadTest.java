/*
 * Exercises OTG download. A Robolectric UsbDevice with a mass-storage interface is added to the
 * shadow UsbManager, and CameraScanner then lists it as an OtgHandler. That handler's file system
 * and the folder tree FolderFragment shows are replaced by dynamic proxies, so browsing and
 * copying run from memory. The download test checks a file, taps download, and waits for the exact
 * bytes to appear in the DCIM folder. A second test checks that CompletionLatch.complete releases
 * every thread blocked in await, not just one.
 */
package com.zenlavik.fnmulticam.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ListView;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.CameraHomeTest;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.PageHost;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraScanner;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.filelist.FolderFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * Download from a USB stick on the folder screen: the checked file is copied off the stick into
 * its cache, then moved into the app's folder. The stick's file system is a small in-memory tree
 * (libaums' UsbFile), since no USB transfer runs on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class OtgDownloadTest {

    @Test
    public void downloadCopiesTheCheckedFileIntoTheAppFolder() throws Exception {
        // Deleted first, with the cache folder, so a copy left by an earlier run can't satisfy the
        // wait for the file to exist.
        File saved = new File(AppContext.dcimDir, "TRIP_0001.MP4");
        saved.delete();
        FileManager.getInstance().deleteRecursive(new File(AppContext.cacheDir + "cache"));
        PreferenceHelper.putBoolean("first_enter", false);
        MainActivity activity = CameraHomeTest.start();
        UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        // One bulk endpoint per direction; the 0x80 bit of an endpoint address marks
        // device-to-host, so 0x81 is the input and 0x01 the output.
        storage.setEndpoints(new Parcelable[] { new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0, 50);
        config.setInterfaces(new Parcelable[] { storage });
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "stick", "1.0",
                new UsbConfiguration[] { config }, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "serial"; }
                });
        // The true argument grants permission for the device, so no permission request is needed
        // before it is used.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(stick, true);
        // The stick is expected to be the first OTG camera the scanner lists.
        OtgHandler device = (OtgHandler) CameraScanner.getInstance().getOtgCameras().get(0);
        // what connect() opens on a real stick: its first partition's file system
        device.fileSystem = (FileSystem) Proxy.newProxyInstance(FileSystem.class.getClassLoader(),
                new Class<?>[] { FileSystem.class }, (p, m, a) -> m.getName().equals("getChunkSize") ? 4096 : null);

        // an MP4 of one 10-byte "free" box: the app reads the saved clip's boxes, and isoparser
        // never returns from bytes that aren't boxes
        byte[] clip = { 0, 0, 0, 10, 'f', 'r', 'e', 'e', 0, 0 };
        // A root with an empty name holding DCIM, which holds the clip; the empty name is what
        // makes isRoot true.
        UsbFile root = entry("", null, entry("DCIM", null, entry("TRIP_0001.MP4", clip)));
        FolderFragment.newInstance(activity, FolderFragment.SourceType.TYPE_OTG, stick.getDeviceName(), root, device, null, null, false);
        PageHost.frame();
        final FolderFragment page = (FolderFragment) CameraHomeTest.top(activity);
        // Draws a frame on each pass so the list's rows are laid out, and waits until the list
        // showing the clip's name has two rows.
        PageHost.idleUntil(() -> {
            PageHost.frame();
            ListView list = PageHost.list(page.getView(), "TRIP_0001.MP4");
            return list != null && list.getCount() == 2;
        });
        ListView list = PageHost.list(page.getView(), "TRIP_0001.MP4");
        // A long press on position 1 checks the clip's row; the left icon then offers download in
        // a dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        PageHost.frame();
        page.getView().findViewById(IdRes.img_left).performClick();
        PageHost.click(PageHost.dialog(), activity.getString(StringRes.fn_btn_download));

        // Polls until the copy lands, then compares every byte with the clip.
        PageHost.idleUntil(saved::exists);
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void completeWakesEveryWaiter() throws Exception {
        CompletionLatch latch = new CompletionLatch();
        Thread first = new Thread(latch::await), second = new Thread(latch::await);
        first.start();
        second.start();
        // Spins until both threads are blocked in await, so complete() is tested against threads
        // that are really waiting rather than racing their start.
        while (first.getState() != Thread.State.WAITING || second.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        latch.complete();
        // Bounded joins: a thread still blocked after two seconds fails the assert instead of
        // hanging the run.
        first.join(2000);
        second.join(2000);
        assertFalse(first.isAlive() || second.isAlive());
    }

    /** A file (with content) or folder (content null) on the stick. */
    private static UsbFile entry(String name, byte[] content, UsbFile... children) {
        // Each call is answered by method name. A folder has null content and the given children,
        // while a file has content and an empty children array. Lengths come from the content
        // array, and the three timestamps are one constant.
        return (UsbFile) Proxy.newProxyInstance(UsbFile.class.getClassLoader(), new Class<?>[] { UsbFile.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "getName": case "toString": return name;
                case "isDirectory": return content == null;
                case "isRoot": return name.isEmpty();
                case "listFiles": return children;
                case "getLength": return content == null ? 0L : (long) content.length;
                case "read": {
                    ByteBuffer dest = (ByteBuffer) a[1];
                    // a[0] is the file offset and a[1] the destination; copies as many bytes as
                    // fit, capped at what remains past the offset. E.g. the 10-byte clip at offset
                    // 0 into 4096 free bytes copies all 10; at offset 4 into 3 free bytes it
                    // copies bytes 4 to 6.
                    dest.put(content, (int) (long) (Long) a[0], Math.min(dest.remaining(), content.length - (int) (long) (Long) a[0]));
                    return null;
                }
                case "lastModified": case "createdAt": case "lastAccessed": return 1700000000000L;
                // Identity hashCode and equals, so each proxy equals only itself when entries are
                // compared or kept in collections.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                default: return null;
            }
        });
    }
}

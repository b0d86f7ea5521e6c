/*
 * Application subclass whose onCreate records the application context and main thread, creates a
 * main-thread Handler, and fills static screen sizes and storage folder paths for the rest of the
 * app. The static toast, post and run helpers all use appContext and mainHandler, so they work
 * only after onCreate has run. onCreate also initialises the transfer, file, map and preference
 * helpers and copies any bundled font that is not already present into the font folder.
 */
package com.zenlavik.fnmulticam;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import app.device.net.Logger;
import app.transfer.TransferManager;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.widget.ToastHelper;
import com.zenlavik.nv.camera.R;

public class AppContext extends Application {
    private static Application application;
    private static Context appContext;

	private static Thread mainThread;
    private static Handler mainHandler;

    public static int defaultWidth = 720;
    public static int defaultHeight = 1080;

    public static String cacheDir;
    public static String dcimDir;
    public static String editingDir;
    public static String imageDir;
    public static String fontDir;
    public static String recordDir;
    public static String externalRootDir;
    public static String tempDir;
    /** Bundled editing images are read from the "image" asset folder under this prefix. */
    public static final String imageAssetPrefix = "file:///android_asset/image/";

    public static int screenWidth;
    public static int screenHeight;
    public static boolean exitRequested;
    public static boolean reloadRequested;

    /**
     * Looks up the string resource and shows the toast on the main thread, so any thread can call
     * it.
     */
    public static void showToast(int resId, int length) {
        final int resId2 = resId;
        final int length2 = length;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToast(appContext, appContext.getString(resId2), length2).show();
            }
        });
    }

    public static void showToastWithValue(int resId, Integer value, int length) {
        final int resId2 = resId;
        final Integer value2 = value;
        final int length2 = length;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Example: value 3 appends " (3)" to the string, while a null value shows the
                // string alone.
                ToastHelper.showToast(appContext, appContext.getString(resId2) + (value2 != null ? " (" + String.valueOf(value2) + ")": ""), length2).show();
            }
        });
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * With zero delay on the main thread the runnable runs at once, before this returns; otherwise
     * it is queued on the main Handler, so a call with delay 0 from another thread runs later.
     */
    public static void runDelayed(Runnable r, long delay) {
        if (delay == 0 && Thread.currentThread() == mainThread)
            r.run();
        else {
            mainHandler.postDelayed(r, delay);
        }
    }

    public static void showToast(String message, int length) {
        final int length2 = length;
        final String message2 = message;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToast(appContext, message2, length2).show();
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void runOnMainThread(Runnable action) {
        runDelayed(action, 0);
    }

    public static Application getInstance() {
        return application;
    }

	@Override
    public void onCreate() {
        super.onCreate();

        Logger.enabled = AppInfo.debugEnabled;

        application = this;
        appContext = getApplicationContext();
        mainThread = Thread.currentThread();
        // new Handler() binds to the looper of the calling thread, and because this runs on the
        // main thread all posted work runs there.
        mainHandler = new Handler();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        TransferManager.init(this);
        FileManager.init(this);
        MapSettings.getInstance(this);

        File file = Environment.getExternalStorageDirectory();
        // Each path ends with a separator and is null when the storage directory is unavailable.
        cacheDir = file != null ? file.getAbsolutePath() + "/Android/data/" + getPackageName() + "/cache/" : null;
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcimDir = file != null ? file.getAbsolutePath() + "/" + getString(R.string.fn_folder_name) + "/" : null;
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        editingDir = file != null ? file.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator : null;
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        imageDir = file != null ? file.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator + "Image" + File.separator : null;
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        fontDir = file != null ? file.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator + "Fonts" + File.separator : null;
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        recordDir = file != null ? file.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator + "Record" + File.separator : null;

        // Of these folders, only the app folder under DCIM is created here; the font folder is
        // created just below.
        File defaultDCIM = new File(dcimDir);
        if (!defaultDCIM.exists())
            defaultDCIM.mkdirs();
        File defaultEditingDir = new File(editingDir);
        File defaultImageDir = new File(imageDir);
        File defaultFontDir = new File(fontDir);
        File defaultRecordDir = new File(recordDir);
        // The editor reads its fonts from the font folder; they ship as assets.
        defaultFontDir.mkdirs();
        // A font from assets/fonts is copied only if no file of that name exists, so fonts already
        // in the folder are kept; an IOException ends the remaining copies and is only logged.
        try {
            for (String font : getAssets().list("fonts"))
                if (!new File(defaultFontDir, font).exists())
                    try (InputStream in = getAssets().open("fonts/" + font)) {
                        Files.copy(in, new File(defaultFontDir, font).toPath());
                    }
        } catch (IOException e) {
            Logger.error("AppContext", "fonts not copied", e);
        }
        file = Environment.getExternalStorageDirectory();
        externalRootDir = file != null ? file.getAbsolutePath() + "/" : null;
        // tempDir is the root of the external SD card that FileManager finds, or null if it finds
        // none, so FileManager.init above must come first.
        file = FileManager.getInstance().findExternalSdCard();
        tempDir = file != null ? file.getAbsolutePath() + "/" : null;

        PreferenceHelper.init(this);
    }
}

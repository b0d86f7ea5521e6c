/*
 * Application entry point that captures the main thread, a main-thread Handler and the application
 * context in statics. It then derives the storage paths and initializes preferences, transfer,
 * social, map, Realm and image-loading services in that order. The static helpers let any thread
 * post work or toasts onto the UI thread once onCreate has run.
 */
package com.alrivel.doweing;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.zenlavik.fnmapkit.MapManager;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.RealmObserver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.ToastHelper;

import app.api.SocialKit;
import app.transfer.TransferManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;

public class MyApplication extends MultiCamBaseApplication {

    private static Handler mainHandler;
    private static Thread mainThread;
    private static Context appContext;

    public static String cacheDirPath;
    public static String folderPath;

    /**
     * Posts to the UI thread, so it may be called from any thread; the string resource is resolved
     * there through the application context.
     */
    public static void showToast(final int resId, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToast(appContext, appContext.getString(resId), duration).show();
            }
        });
    }

    /**
     * Runs inline only when there is no delay and the caller is already on the main thread. For
     * example, delay 0 from a worker thread, or delay 500 from the main thread, both go through
     * the handler instead.
     */
    public static void runDelayed(Runnable runnable, long delayMills) {
        if (delayMills == 0 && (Thread.currentThread() == mainThread)) {
            runnable.run();
        } else {
            mainHandler.postDelayed(runnable, delayMills);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void runOnUiThread(Runnable runnable) {
        runDelayed(runnable, 0);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        appContext = getApplicationContext();
        mainThread = Thread.currentThread();
        // Created here on the main thread, so the no-argument constructor binds it to the main
        // looper; the handler, thread and context fields stay null until onCreate reaches these
        // lines.
        mainHandler = new Handler();

        File sdDir = Environment.getExternalStorageDirectory();
        // Each path field stays null when its directory is unavailable, so readers must check for
        // null.
        if (sdDir != null)
            cacheDirPath = sdDir.getAbsolutePath() + "/Android/data/" + getPackageName() + "/cache/";

        File folderDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (folderDir != null)
            folderPath = folderDir.getAbsolutePath() + "/" + getString(R.string.folder_name) + "/";

        PreferenceStore.initialize(this);
        TransferManager.init(this);
        SocialKit.init(this);
        MapManager.init(this);

        // configure the local Realm
        Realm.init(this);
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.name("database");
        builder.schemaVersion(1L);
        // A schema change without a migration deletes the local database instead of failing, and
        // the stored data is lost.
        builder.deleteRealmIfMigrationNeeded();
        // Registered before RealmObserver.openRealm is called, so default Realm lookups from then
        // on use this name and schema version.
        Realm.setDefaultConfiguration(builder.build());
        RealmObserver.openRealm();

        ImageLoaderManager.init(this);
    }
}

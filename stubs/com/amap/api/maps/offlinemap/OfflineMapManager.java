// Stand-in for com.amap.api.maps.offlinemap.OfflineMapManager of the AMap 3D map SDK (not served here):
// there is no offline-map server here, so the cities come from cities.csv beside this file, a download
// fills in over about a second, and the downloaded cities are kept for the run.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Lists and downloads offline city maps. The city list, the downloads and the downloaded cities are
 * shared by every manager, as on one phone; each download and removal is reported on the main
 * thread to the listener of every manager still in use.
 */
public class OfflineMapManager {
    private static final File DATA = new File("stubs/com/amap/api/maps/offlinemap/cities.csv");
    private static final int STEP_MS = 250;
    private static ArrayList<OfflineMapCity> cities;
    private static final ArrayList<OfflineMapCity> downloaded = new ArrayList<>();
    /** Percent done of each city code started and not finished, kept across a pause. */
    private static final HashMap<String, Integer> progress = new HashMap<>();
    private static final HashSet<String> running = new HashSet<>();
    private static final ArrayList<WeakReference<OfflineMapManager>> managers = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final OfflineMapDownloadListener listener;

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.listener = listener;
        synchronized (managers) {
            managers.add(new WeakReference<>(this));
        }
    }

    private static synchronized ArrayList<OfflineMapCity> cities() {
        if (cities == null) {
            cities = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(DATA.toPath(), StandardCharsets.UTF_8)) {
                    String[] f = line.split(",");
                    if (!line.startsWith("#") && f.length == 3)
                        cities.add(new OfflineMapCity(f[0].trim(), f[1].trim(), Long.parseLong(f[2].trim())));
                }
            } catch (IOException e) {
                // no data file: no city
            }
        }
        return cities;
    }

    /** The list is ready at once; the listener hears so on the main thread. */
    public void setOnOfflineLoadedListener(final OfflineLoadedListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onVerifyComplete();
            }
        });
    }

    public ArrayList<OfflineMapCity> getOfflineMapCityList() {
        return cities();
    }

    /** A new list of the downloaded cities, as the SDK builds one on each call. */
    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        return new ArrayList<>(downloaded);
    }

    /** The listed city of that name, or null. */
    public OfflineMapCity getItemByCityName(String cityName) {
        for (OfflineMapCity c : cities())
            if (c.getCity().equals(cityName))
                return c;
        return null;
    }

    private static OfflineMapCity byCode(String code) {
        for (OfflineMapCity c : cities())
            if (c.getCode().equals(code))
                return c;
        return null;
    }

    /** Starts (or goes on with) the city's download; a code of no listed city is refused. */
    public void downloadByCityCode(String cityCode) throws AMapException {
        final OfflineMapCity city = byCode(cityCode);
        if (city == null)
            throw new AMapException("no offline map for city code " + cityCode);
        if (downloaded.contains(city) || !running.add(cityCode))
            return;
        if (!progress.containsKey(cityCode))
            progress.put(cityCode, 0);
        main.postDelayed(new Step(city), STEP_MS);
    }

    /** One step of a running download: a quarter more up to 100 %, then the city is downloaded. */
    private static class Step implements Runnable {
        private final OfflineMapCity city;

        Step(OfflineMapCity city) {
            this.city = city;
        }

        @Override
        public void run() {
            if (!running.contains(city.getCode()))
                return; // paused
            int done = progress.get(city.getCode()) + 25;
            if (done <= 100) {
                progress.put(city.getCode(), done);
                report(OfflineMapStatus.LOADING, done, city.getCity());
                main.postDelayed(this, STEP_MS);
            } else {
                progress.remove(city.getCode());
                running.remove(city.getCode());
                downloaded.add(city);
                report(OfflineMapStatus.SUCCESS, 100, city.getCity());
            }
        }
    }

    private static ArrayList<OfflineMapDownloadListener> listeners() {
        ArrayList<OfflineMapDownloadListener> out = new ArrayList<>();
        synchronized (managers) {
            for (Iterator<WeakReference<OfflineMapManager>> it = managers.iterator(); it.hasNext(); ) {
                OfflineMapManager m = it.next().get();
                if (m == null)
                    it.remove();
                else if (m.listener != null)
                    out.add(m.listener);
            }
        }
        return out;
    }

    private static void report(int status, int percent, String cityName) {
        for (OfflineMapDownloadListener l : listeners())
            l.onDownload(status, percent, cityName);
    }

    /** Pauses every running download where it is. */
    public void pause() {
        for (String code : new ArrayList<>(running)) {
            running.remove(code);
            report(OfflineMapStatus.PAUSE, progress.get(code), byCode(code).getCity());
        }
    }

    /** Removes a downloaded city; the listeners hear whether it was there. */
    public void remove(final String cityName) {
        boolean found = false;
        for (Iterator<OfflineMapCity> it = downloaded.iterator(); it.hasNext(); )
            if (it.next().getCity().equals(cityName)) {
                it.remove();
                found = true;
            }
        final boolean success = found;
        main.post(new Runnable() {
            @Override
            public void run() {
                for (OfflineMapDownloadListener l : listeners())
                    l.onRemove(success, cityName, success ? "" : "not downloaded");
            }
        });
    }

    /** This manager's listener hears no more; downloads already started go on. */
    public void destroy() {
        synchronized (managers) {
            for (Iterator<WeakReference<OfflineMapManager>> it = managers.iterator(); it.hasNext(); )
                if (it.next().get() == this)
                    it.remove();
        }
    }

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String downName);

        void onRemove(boolean success, String cityName, String msg);
    }

    public interface OfflineLoadedListener {
        void onVerifyComplete();
    }
}

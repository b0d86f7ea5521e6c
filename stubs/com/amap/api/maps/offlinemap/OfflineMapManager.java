// Stand-in for com.amap.api.maps.offlinemap.OfflineMapManager of the AMap 3D map SDK (not served here):
// there is no offline-map server here, so the city lists are empty and every download is refused.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;

/** Lists and downloads offline city maps. */
public class OfflineMapManager {
    private final ArrayList<OfflineMapCity> cities = new ArrayList<>();
    private final ArrayList<OfflineMapCity> downloaded = new ArrayList<>();

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
    }

    /** The list is ready at once; the listener hears so on the main thread. */
    public void setOnOfflineLoadedListener(final OfflineLoadedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onVerifyComplete();
            }
        });
    }

    public ArrayList<OfflineMapCity> getOfflineMapCityList() {
        return cities;
    }

    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        return downloaded;
    }

    public void downloadByCityCode(String cityCode) throws AMapException {
        throw new AMapException("no offline map for city code " + cityCode);
    }

    public void pause() {
    }

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String downName);

        void onRemove(boolean success, String cityName, String msg);
    }

    public interface OfflineLoadedListener {
        void onVerifyComplete();
    }
}

// Stand-in for com.amap.api.maps.offlinemap.OfflineMapStatus of the AMap 3D map SDK (not served here).
package com.amap.api.maps.offlinemap;

/** The states a city download reports to OfflineMapDownloadListener.onDownload. */
public class OfflineMapStatus {
    public static final int LOADING = 0;
    public static final int PAUSE = 3;
    public static final int SUCCESS = 4;
}

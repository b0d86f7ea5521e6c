// Stand-in for com.amap.api.maps.offlinemap.OfflineMapProvince of the AMap 3D map SDK (not served here).
package com.amap.api.maps.offlinemap;

/** One province of the offline map list. */
public class OfflineMapProvince {
    private final String provinceName;

    public OfflineMapProvince(String provinceName) {
        this.provinceName = provinceName;
    }
}

// Stand-in for com.amap.api.maps.offlinemap.OfflineMapCity of the AMap 3D map SDK (not served here).
package com.amap.api.maps.offlinemap;

/** One city of the offline map list. */
public class OfflineMapCity {
    private final String city;
    private final String code;
    private final long size;

    public OfflineMapCity(String city, String code, long size) {
        this.city = city;
        this.code = code;
        this.size = size;
    }

    public String getCity() {
        return city;
    }

    public String getCode() {
        return code;
    }

    public long getSize() {
        return size;
    }
}

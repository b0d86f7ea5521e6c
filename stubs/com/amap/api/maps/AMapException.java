// Stand-in for com.amap.api.maps.AMapException of the AMap 3D map SDK (not served here).
package com.amap.api.maps;

/** Error of an AMap SDK call. */
public class AMapException extends Exception {

    public AMapException(String message) {
        super(message);
    }
}

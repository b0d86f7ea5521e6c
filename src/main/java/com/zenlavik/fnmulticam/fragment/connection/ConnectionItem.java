/*
 * Holds one row of the connection list: either a section header with a title, or a camera entry
 * with its item type and background drawable.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import com.zenlavik.fnmulticam.camera.CameraDevice;

public class ConnectionItem {
    public enum ItemType {
        TYPE_CONNECTED,
        TYPE_SWITCHABLE,
        TYPE_NOT_FOUND
    }

    public final boolean isHeader;
    public String title;

    public ItemType type;
    public CameraDevice camera;
    public int backgroundRes;

    /**
     * Camera entries leave title null; headers leave type and camera null.
     */
    public ConnectionItem(ItemType type, CameraDevice camera, int backgroundRes) {
        isHeader = false;
        this.type = type;
        this.camera = camera;
        this.backgroundRes = backgroundRes;
    }

    public ConnectionItem(String title) {
        isHeader = true;
        this.title = title;
    }

}

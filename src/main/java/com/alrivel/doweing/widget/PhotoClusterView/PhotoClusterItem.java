/*
 * Holds one photo with its grid span and pixel size, which start at 500×500 with span 1 until the
 * cluster view overwrites them.
 */
package com.alrivel.doweing.widget.PhotoClusterView;

import com.alrivel.doweing.model2.Picture;

public class PhotoClusterItem {
    public int spanCount = 1;
    public int width = 500;
    public int height = 500;
    public Picture photo;

    public PhotoClusterItem(Picture photo) {
        this.photo = photo;
    }
}

/*
 * Pairs a map position and a label with an id and a CachedFile model, so one value carries a
 * marker's data. The constructor sets all four fields, and only the model field is not final.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.model2.CachedFile;

public class MarkerInfo {
    /**
     * A boxed Long, so the constructor accepts a null id.
     */
    private final Long id;
    private final String label;
    private final LatLng2 mapObject;
    private CachedFile model;

    public MarkerInfo(CachedFile model, String label, Long id, LatLng2 mapObject) {
        this.model = model;
        this.label = label;
        this.id = id;
        this.mapObject = mapObject;
    }

    public String getLabel() {
        return label;
    }

    public CachedFile getModel() {
        return model;
    }

    public LatLng2 getMapObject() {
        return mapObject;
    }

    public Long getId() {
        return id;
    }
}

/*
 * Describes a pin to place on a map: its kind, an optional cached file, a point, the owning user
 * item and, for check-in pins, an array of checked ids. Instances come only from the four static
 * factories, because the constructor is private. Each factory fixes the type and passes null for
 * whatever that kind does not use. The constructor stores type, location, time, group and
 * checkedIds.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.UserItem;

/**
 * location, drawing-item, time, point, user, checkedIds
 */
public class MapPin {
    /**
     * Set by whichever factory was used; check it before using location or checkedIds, which are
     * null for some kinds.
     */
    public final MapPinType type;
    public final CachedFile location;

    public final PointModel time;
    public final UserItem group;
    /**
     * Non-null only when supplied to createCheckInPin; the field is not final, so it can be
     * replaced after creation.
     */
    public int[] checkedIds;
    public String title;

    private MapPin(MapPinType type, CachedFile location, DrawingItem url, PointModel time, PullRouteModel point, UserItem group, int[] checkdIds) {
        this.type = type;
        this.location = location;
        this.time = time;
        this.group = group;
        this.checkedIds = checkdIds;
    }

    public static MapPin createAudioGuidePin(PointModel point, CachedFile imgLocation, UserItem group) {
        return new MapPin(MapPinType.TYPE_AUDIO_GUIDE_PIN, imgLocation, null, point, null, group, null);
    }

    public static MapPin createCheckInPin(PointModel point, CachedFile file, UserItem group, int[] checkedIds) {
        return new MapPin(MapPinType.TYPE_CHECK_IN_PIN, file, null, point, null, group, checkedIds);
    }

    /**
     * Speed camera pins carry no file, so location stays null for them.
     */
    public static MapPin createSpeedCamPin(PointModel point, UserItem group) {
        return new MapPin(MapPinType.TYPE_SPEED_CAM_PIN, null, null, point, null, group, null);
    }

    public static MapPin createNormalPin(PointModel point, CachedFile location, UserItem group) {
        return new MapPin(MapPinType.TYPE_NORMAL_PIN, location, null, point, null, group, null);
    }

    public enum MapPinType {TYPE_NORMAL_PIN, TYPE_CHECK_IN_PIN, TYPE_AUDIO_GUIDE_PIN, TYPE_SPEED_CAM_PIN}
}

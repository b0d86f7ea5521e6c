/*
 * Tagged holder for one object shown on a group map: each static factory sets type and fills only
 * the fields that kind uses, leaving the rest null. Callers switch on type to know which of media,
 * pin, route, drawing or post is present, and every factory sets author. Only checkInIndices and
 * title can change after creation.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.UserItem;

public class MapObject {
    public enum ObjectType {
        TYPE_MEDIA, TYPE_DRAWING, TYPE_NORMAL_PIN, TYPE_CHECK_IN_PIN,
        TYPE_AUDIO_GUIDE_PIN, TYPE_SPEED_CAM_PIN, TYPE_POST, TYPE_ROUTE
    }

    public final ObjectType type;
    public final CachedFile media;
    public final PointModel pin;
    public final PullRouteModel route;
    public final DrawingItem drawing;
    public final Post post;
    public final UserItem author;

    /**
     * Non-null only when built by ofCheckInPin with a non-null array; the array is stored as
     * given, not copied, so later changes by the caller show through.
     */
    public int[] checkInIndices;

    /**
     * No factory sets this, so it is null until a caller assigns it.
     */
    public String title;

    private MapObject(ObjectType type, CachedFile media,
                      DrawingItem drawing, PointModel pin, PullRouteModel route,
                      Post post, UserItem author, int[] checkIn) {
        this.type = type;
        this.media = media;
        this.drawing = drawing;
        this.pin = pin;
        this.route = route;
        this.post = post;
        this.author = author;
        this.checkInIndices = checkIn;
    }

    /**
     * pin is null for post, route and drawing objects; only the five media and pin factories set
     * it.
     */
    public static MapObject ofPost(Post post, UserItem author) {
        return new MapObject(ObjectType.TYPE_POST, null, null,
                null, null, post, author, null);
    }

    public static MapObject ofRoute(PullRouteModel route, UserItem author) {
        return new MapObject(ObjectType.TYPE_ROUTE, null, null,
                null, route, null, author, null);
    }

    public static MapObject ofDrawing(DrawingItem drawing, UserItem author) {
        return new MapObject(ObjectType.TYPE_DRAWING, null, drawing,
                null, null, null, author, null);
    }

    /**
     * Takes media before pin, the reverse of the pin factories; the types differ, so a swapped
     * call does not compile.
     */
    public static MapObject ofMedia(CachedFile media, PointModel pin, UserItem author) {
        return new MapObject(ObjectType.TYPE_MEDIA, media, null,
                pin, null, null, author, null);
    }

    public static MapObject ofAudioGuidePin(PointModel pin, CachedFile media, UserItem author) {
        return new MapObject(ObjectType.TYPE_AUDIO_GUIDE_PIN, media, null,
                pin, null, null, author, null);
    }

    public static MapObject ofCheckInPin(PointModel pin, CachedFile media, UserItem author, int[] checkIn) {
        return new MapObject(ObjectType.TYPE_CHECK_IN_PIN, media, null,
                pin, null, null, author, checkIn);
    }

    /**
     * The only pin kind without media, so media stays null and callers must not load a file for
     * it.
     */
    public static MapObject ofSpeedCamPin(PointModel pin, UserItem author) {
        return new MapObject(ObjectType.TYPE_SPEED_CAM_PIN, null, null,
                pin, null, null, author, null);
    }

    public static MapObject ofNormalPin(PointModel pin, CachedFile media, UserItem author) {
        return new MapObject(ObjectType.TYPE_NORMAL_PIN, media, null,
                pin, null, null, author, null);
    }
}

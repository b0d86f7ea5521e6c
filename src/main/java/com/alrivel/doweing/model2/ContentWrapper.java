/*
 * Pairs a content section type with a value, so that mixed content such as audio, routes,
 * drawings, points, text and nested arrays can travel in one list. Each factory sets the type that
 * matches the value it stores. ofError wraps an ErrorDetail that holds the failing section and id.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.enums.ContentSection;

import java.util.ArrayList;

public class ContentWrapper {
    private ContentSection type;
    private Object value;

    private ContentWrapper(ContentSection type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static ContentWrapper ofAudio(AudioItem audio) {
        return new ContentWrapper(ContentSection.AUDIO, audio);
    }

    public static ContentWrapper ofRoute(PullRouteModel route) {
        return new ContentWrapper(ContentSection.ROUTE, route);
    }

    public static ContentWrapper ofDrawing(DrawingItem drawing) {
        return new ContentWrapper(ContentSection.DRAWING, drawing);
    }

    public static ContentWrapper ofVideo(VideoItem video) {
        return new ContentWrapper(ContentSection.VIDEO, video);
    }

    /**
     * The wrapper's type is ERROR, and the section passed in is kept inside the ErrorDetail.
     */
    public static ContentWrapper ofError(ContentSection section, Long pid) {
        return new ContentWrapper(ContentSection.ERROR, ErrorDetail.of(section, pid));
    }

    public static ContentWrapper ofPicture(Picture picture) {
        return new ContentWrapper(ContentSection.PICTURE, picture);
    }

    public static ContentWrapper ofPoint(PointModel point) {
        return new ContentWrapper(ContentSection.POINT, point);
    }

    public static ContentWrapper ofBody(String body) {
        return new ContentWrapper(ContentSection.BODY, body);
    }

    public static ContentWrapper ofArray(ArrayList<ContentWrapper> array) {
        return new ContentWrapper(ContentSection.ARRAY, array);
    }

    public static ContentWrapper ofTitle(String title) {
        return new ContentWrapper(ContentSection.TITLE, title);
    }


    public ContentSection getType() {
        return type;
    }

    /**
     * Unchecked cast: the caller picks T from getType, and a mismatch shows up as a
     * ClassCastException where the result is assigned.
     */
    public <T> T getValue() {
        return (T) value;
    }
}

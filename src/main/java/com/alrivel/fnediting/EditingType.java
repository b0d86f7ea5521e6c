/*
 * Two-valued switch telling an editing project which kind of output to produce.
 */
package com.alrivel.fnediting;

/**
 * What an editing project exports: a video (clips, music, overlays) or a single photo with
 * overlays.
 */
public enum EditingType {
    VIDEO_EDITING,
    PHOTO_EDITING
}

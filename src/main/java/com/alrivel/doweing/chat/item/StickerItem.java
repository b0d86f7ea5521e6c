/*
 * Immutable value; the keyboard creates one per sticker tap with the path unchanged.
 */
package com.alrivel.doweing.chat.item;

/**
 * One sticker of the chat keyboard, as the path of its image file.
 */
public class StickerItem {
    private final String path;

    public StickerItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}

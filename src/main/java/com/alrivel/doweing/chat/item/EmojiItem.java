/*
 * Immutable value that stores the inserted text exactly as passed.
 */
package com.alrivel.doweing.chat.item;

/**
 * One emoji of the chat keyboard, as the text it inserts.
 */
public class EmojiItem {
    private final String text;

    public EmojiItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

/*
 * One static edit, applied in place to the EditText's Editable.
 */
package com.alrivel.doweing.chat.util;

import android.text.Editable;
import android.widget.EditText;

/**
 * Text edits for the chat keyboard that keep emoji whole.
 */
public class EmojiHelper {

    /**
     * Deletes the selection, or the one character (a whole surrogate pair for an emoji) before
     * the cursor.
     */
    public static void backspace(EditText editText) {
        Editable text = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // No selection (-1) counts as a cursor at the end of the text.
        if (start < 0 || end < 0) {
            start = end = text.length();
        }
        // A selection may run backwards, hence min and max.
        if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
            return;
        }
        if (start == 0) {
            return;
        }
        // E.g. "a" plus a two-char emoji with the cursor at 3 gives from 1, so both chars go.
        int from = Character.offsetByCodePoints(text, start, -1);
        text.delete(from, start);
    }
}

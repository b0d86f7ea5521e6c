package com.alrivel.doweing.callback;

/**
 * Notified with the new width and height after a size change.
 */
public interface SizeListener {
    /**
     * WHC's size changed.
     * @param width  WHC's width.
     * @param height WHC's height.
     */
    void onSizeChanged(int width, int height);
}

/*
 * Form row payload for a cached media clip, with start, end, mute, loop and visibility settings.
 */
package com.alrivel.doweing.detector.form.row;

import com.alrivel.doweing.model2.CachedFile;

public class VoiceRow extends FormRowData {
    public CachedFile media;

    public int start = 0;
    public int end = 0;
    public boolean muted = false;
    public boolean looping = false;
    public boolean visible = true;

    public VoiceRow(CachedFile media) {
        this.media = media;
    }
}

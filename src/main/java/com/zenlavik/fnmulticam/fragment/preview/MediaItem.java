/*
 * Wraps a single FileInfo in a public, mutable media field.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.file.FileInfo;

public class MediaItem {
    public FileInfo media;

    public MediaItem(FileInfo mediaItem) {
        this.media = mediaItem;
    }
}

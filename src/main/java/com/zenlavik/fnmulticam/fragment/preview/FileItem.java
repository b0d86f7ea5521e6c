/*
 * One row of the preview file list: the title constructor marks a header and sets only title,
 * while the other sets media and position and leaves isHeader false.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.file.FileInfo;

public class FileItem {
    public final boolean isHeader;
    public FileInfo media;
    public int position;
    public String title;

    public FileItem(FileInfo media, int position) {
        this.isHeader = false;
        this.media = media;
        this.position = position;
    }

    public FileItem(String title) {
        this.isHeader = true;
        this.title = title;
    }
}

/*
 * Holds one group's display rows beside its files; the pager adapter builds one page from each
 * group's items.
 */
package com.zenlavik.fnmulticam.filelist;

import com.zenlavik.fnmulticam.file.FileInfo;

import java.util.ArrayList;

public class FileGroup {
    public ArrayList<FileItem> items;
    public ArrayList<FileInfo> files;

    public FileGroup(ArrayList<FileItem> items, ArrayList<FileInfo> files) {
        this.items = items;
        this.files = files;
    }
}

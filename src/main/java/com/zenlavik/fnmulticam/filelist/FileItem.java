/*
 * Holds one grid entry in one of three forms fixed by the constructor used: a header with
 * headerText, a file row wrapping a FileInfo, or a placeholder action with kind, label and icon.
 * FileGridAdapter chooses the row layout from isHeader and isPlaceholder.
 */
package com.zenlavik.fnmulticam.filelist;

import com.zenlavik.fnmulticam.file.FileInfo;

/**
 * Single header, action or file Item of Grid View
 *
 */
public class FileItem {

    public final boolean isHeader;
    public final boolean isPlaceholder;
    public String headerText;
    
    public FileInfo file;
    public FolderFragment.ExtensionAction kind;
    public String label;
    public int iconRes;
    /**
     * Read by FileGridAdapter.getView to pick the row background.
     */
    public boolean selected = false;
    
    public FileItem(String headerText) {
        this.isHeader = true;
        this.isPlaceholder = false;
        this.headerText = headerText;
    }
    
    public FileItem(FileInfo file) {
        this.isHeader = false;
        this.isPlaceholder = false;
        this.file = file;
    }

    public FileItem(FolderFragment.ExtensionAction kind, String label, int iconRes) {
        this.isHeader = false;
        this.isPlaceholder = true;
        this.kind = kind;
        this.label = label;
        this.iconRes = iconRes;
    }
}

/*
 * Holds one optional title; toString prints a null title as empty, for example "title : ".
 */
package com.zenlavik.fnmulticam.stream.item;

public class TitleEntry {
    private String title = null;

    public TitleEntry() { }
    public TitleEntry(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "title : "+(title != null ? title : "");
    }
}

/*
 * Holds one optional title, used for BroadcastInfo's privacy choices; toString prints a null title
 * as empty.
 */
package com.zenlavik.fnmulticam.stream.item;

public class TitledItem {
    private String title = null;

    public TitledItem() { }

    public TitledItem(String title) {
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

/*
 * Pairs an int id, 0 by default, with an optional title; BroadcastInfo keeps these as category
 * choices, and toString prints each on its own line.
 */
package com.zenlavik.fnmulticam.stream.item;

public class VideoSummary {
    private int id = 0;
    private String title = null;

    public VideoSummary() { }

    public VideoSummary(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "id : "+id+"\ntitle : "+(title != null ? title : "");
    }
}

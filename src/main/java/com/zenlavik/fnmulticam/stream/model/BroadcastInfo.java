/*
 * Mutable bean for one live broadcast. It holds the broadcast id, RTMP link, title, description,
 * play URL and degrees flag, plus three choice lists with a separate int setting for privacy,
 * category and resolution. The setters keep the caller's lists themselves, so later changes to
 * those lists show through the getters. Nothing here checks the int settings against the lists.
 */
package com.zenlavik.fnmulticam.stream.model;

import com.zenlavik.fnmulticam.stream.item.TitleEntry;
import com.zenlavik.fnmulticam.stream.item.TitledItem;
import com.zenlavik.fnmulticam.stream.item.VideoSummary;

import java.util.ArrayList;

public class BroadcastInfo {
    /**
     * All three lists stay null until their setters run, so callers must handle null.
     */
    private ArrayList<TitledItem> privacyItems = null;
    private ArrayList<TitleEntry> resolutionItems = null;
    private ArrayList<VideoSummary> categoryItems = null;

    private String broadcastId = null;
    private String rtmpLink = null;
    private String title = null;
    private String description = null;

    /**
     * These int settings start at 0 and are stored apart from the lists.
     */
    private int privacy = 0;
    private int category = 0;
    private int resolution = 0;

    /**
     * Defaults to false, and toString prints it as true or false.
     */
    private boolean degrees = false;
    private String playUrl = null;

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setCategoryItems(ArrayList<VideoSummary> categoryItems) {
        this.categoryItems = categoryItems;
    }

    public void setDegrees(boolean degrees) {
        this.degrees = degrees;
    }

    public int getCategory() {
        return category;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrivacyItems(ArrayList<TitledItem> privacyItems) {
        this.privacyItems = privacyItems;
    }

    public ArrayList<VideoSummary> getCategoryItems() {
        return categoryItems;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setResolutionItems(ArrayList<TitleEntry> resolutionItems) {
        this.resolutionItems = resolutionItems;
    }

    public void setRtmpLink(String rtmpLink) {
        this.rtmpLink = rtmpLink;
    }

    public boolean isDegrees() {
        return degrees;
    }

    public String getDescription() {
        return description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public int getPrivacy() {
        return privacy;
    }

    public ArrayList<TitledItem> getPrivacyItems() {
        return privacyItems;
    }

    public int getResolution() {
        return resolution;
    }

    public ArrayList<TitleEntry> getResolutionItems() {
        return resolutionItems;
    }

    public String getRtmpLink() {
        return rtmpLink;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Prints only the scalar fields, one per line, with null strings printed as empty; the three
     * lists are left out.
     */
    @Override
    public String toString() {
        return "BroadcastId : "+(broadcastId != null ? broadcastId : "")+
                "\nRtmpLink : "+(rtmpLink != null ? rtmpLink : "")+
                "\nTitle : "+(title != null ? title : "")+
                "\nDescription : "+(description != null ? description : "")+
                "\nPrivacy : "+privacy +"\nCategory : "+category+
                "\nResolution : "+resolution+"\nDegrees : "+degrees+"\nPlayUrl : "
                +(playUrl != null ? playUrl : "");
    }
}

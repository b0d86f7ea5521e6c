/*
 * Pairs an AudioCategory with a string key and a selected flag that can be changed, for use by the
 * category adapters. No title text is stored. getTitle resolves the key to a string resource id
 * through getTitleResId on every call. A null key, or one outside the matched set, gets
 * R.string.channel_type_all.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.AudioCategory;

public class ChannelCategory {

    /**
     * The wrapped AudioCategory, returned as it is by getChannel.
     */
    private AudioCategory channel;

    /**
     * Public and the only input to getTitle, so changing it changes the displayed title.
     */
    public String key;
    private boolean selected;

    public ChannelCategory(AudioCategory channel, String key, String title, boolean selected) {
        this.channel = channel;
        this.key = key;
        this.selected = selected;
    }

    /**
     * Returns this so a call can be chained, e.g. new ChannelCategory(c, "Food", null,
     * false).setSelected(true).
     */
    public ChannelCategory setSelected(boolean selected){
        this.selected = selected;
        return this;
    }

    public AudioCategory getChannel(){
        return channel;
    }

    /**
     * Returns a resource id, not text. The adapters pass it to TextView.setText(int), which loads
     * the localized string.
     */
    public int getTitle(){
        return ChannelCategory.getTitleResId(key);
    }

    public boolean isSelected(){
        return selected;
    }

    /**
     * Matching is exact and case-sensitive: "Food" gives R.string.title_food, while "food" falls
     * through to the fallback.
     */
    public static int getTitleResId(String channelId){
        if( channelId != null ) {
            if (channelId.equals("Traffic"))
                return R.string.title_traffic;
            else if (channelId.equals("Outdoor"))
                return R.string.title_outdoor;
            else if (channelId.equals("Travel"))
                return R.string.title_travel;
            else if (channelId.equals("Sports"))
                return R.string.title_sports;
            else if (channelId.equals("Events"))
                return R.string.title_events;
            else if (channelId.equals("Food"))
                return R.string.title_food;
            else if (channelId.equals("Befriend"))
                return R.string.title_befriend;
            else if (channelId.equals("Environment"))
                return R.string.title_environment;
            else if (channelId.equals("News"))
                return R.string.title_news;
            else if (channelId.equals("Service"))
                return R.string.title_service;
            else if (channelId.equals("Games"))
                return R.string.title_games;
            else if (channelId.equals("Tech"))
                return R.string.title_tech;
            else if (channelId.equals("Shopping"))
                return R.string.title_shopping;
        }
        // Reached when the key is null or matches none of the branches above.
        return R.string.channel_type_all;

    }
}

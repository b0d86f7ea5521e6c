/*
 * Turns a Message2 into a bulletin announcement: the message constructor splits the content into
 * title and body, dates it as yyyy-MM-dd from the created time and clears the placeholder flag,
 * which stays set for the empty no-argument instance.
 */
package com.alrivel.doweing.bulletin;

import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.util.TimeFormatter;

public class Announcement {
    private Message2 source;
    private AnnouncementType type;
    private String title;
    private String body;
    private String dateText;
    private long modifiedTime;
    private long createdTime;
    private boolean placeholder = true;

    public Announcement() {
    }

    public Announcement(Message2 source) {
        // Limit 2 splits at the first newline only: "Hi\nA\nB" gives title "Hi" and body "A\nB";
        // with no newline the body is empty.
        String[] split = source.getContent().split("\n", 2);

        this.source = source;
        this.title = split[0];
        this.body = split.length > 1 ? split[1] : "";
        this.type = AnnouncementType.OFFICIAL;
        this.dateText = TimeFormatter.formatMillis(this.source.getCreatedAt(), "yyyy-MM-dd");
        this.createdTime = this.source.getCreatedAt();
        // Modified time starts equal to created time.
        this.modifiedTime = this.source.getCreatedAt();

        this.placeholder = false;
    }

    public static String typeLabel(AnnouncementType type) {
        // Any other value, including null, gets the fixed fallback label.
        if (type == AnnouncementType.OFFICIAL)
            return "";
        else
            return "未知公告";
    }

    public AnnouncementType getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public String getDateText() {
        return dateText;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public Message2 getSource() {
        return source;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public enum AnnouncementType {
        OFFICIAL,
    }
}

package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a section of a book. The page bounds are boxed and may be null when unknown.
 * Nothing here checks that startPage is at most endPage.
 */
public class Section extends RealmObject {

    @PrimaryKey
    @RealmField("id")
    private long sectionId;
    @RealmField("userId")
    private Long startPage;
    @RealmField("groupId")
    private Long endPage;
    @RealmField("isAnnouncement")
    private boolean hidden;

    private String title;
    private String subtitle;
    private String summary;

    private Long updatedAt;
    @RealmField("createdTime")
    private long duration;
    @RealmField("updatedTime")
    private long elapsed;
    private int level;

    private Book book;
    /**
     * These links start null and are filled only through their setters.
     */
    private Session tag;
    private Receipt profile;
    private Bookmark bookmark;
    private Highlight highlight;
    private Driver progress;


    /**
     * Realm needs this public no-argument constructor.
     */
    public Section() {
    }

    /**
     * The related objects are not parameters, so every link is null after this constructor runs.
     */
    public Section(long sectionId, Long startPage, Long endPage, boolean hidden, String title, String subtitle, String summary, Long updatedAt, long duration, long elapsed, int level) {
        this.sectionId = sectionId;
        this.startPage = startPage;
        this.endPage = endPage;
        this.hidden = hidden;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.updatedAt = updatedAt;
        this.duration = duration;
        this.elapsed = elapsed;
        this.level = level;
    }

    public long getSectionId() {
        return sectionId;
    }

    public Long getStartPage() {
        return startPage;
    }

    public void setStartPage(Long startPage) {
        this.startPage = startPage;
    }

    public Long getEndPage() {
        return endPage;
    }

    public void setEndPage(Long endPage) {
        this.endPage = endPage;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Duration has no setter and is fixed at construction. Elapsed can change, and nothing here
     * keeps it within duration.
     */
    public long getDuration() {
        return duration;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * Level is stored as given with no bounds check.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public Session getTag() {
        return tag;
    }

    public void setTag(Session tag) {
        this.tag = tag;
    }

    public Bookmark getBookmark() {
        return bookmark;
    }

    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    public Highlight getHighlight() {
        return highlight;
    }

    public void setHighlight(Highlight highlight) {
        this.highlight = highlight;
    }

    public Driver getProgress() {
        return progress;
    }

    public void setProgress(Driver progress) {
        this.progress = progress;
    }

    public Receipt getProfile() {
        return profile;
    }

    public void setProfile(Receipt profile) {
        this.profile = profile;
    }
}

/*
 * Maps one group row to Realm. It holds scalar columns with getters and setters, a primary-key id,
 * a list of tag ids, four to-one links to settings, environment, category and cover-picture
 * records, and seven backlink sets that Realm fills from records pointing at this group. Nothing
 * here checks or derives a value: what the constructor or a setter receives is what gets stored.
 * The id has no setter, and the no-argument constructor leaves every field at its default,
 * including a null tag list.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;
import io.realm.RealmResults;

/**
 * Realm model for a group (model2's Group reads it): isbn holds the short name, coverPath the
 * description, lastPosition the created time and totalPages the updated time; the Long fields from
 * rating to wordCount are sync watermarks. The result sets are the records that link to this group.
 */
public class Book extends RealmObject {

    /**
     * Primary key stored under the column name id. Realm requires it to be unique across all
     * Books, and with no setter it stays as constructed.
     */
    @PrimaryKey
    @RealmField("id")
    private long bookId;
    @RealmField("categoryId")
    private Long categoryId;

    @RealmField("type")
    private String type;
    @RealmField("name")
    private String name;
    private String isbn;
    private String coverPath;
    @RealmField("status")
    private String status;

    /**
     * Primitive longs, so a created or updated time that was never given reads as 0 rather than
     * null, unlike the boxed Long fields below.
     */
    private long lastPosition;
    private long totalPages;
    private boolean downloaded;

    private boolean favorite;
    private boolean archived;
    /**
     * rating is not a constructor parameter, so a new Book has null here until setMessagesTime
     * runs. The other Long fields in this block come from the constructor.
     */
    private Long rating;
    @RealmField("ownerUserId")
    private Long ownerUserId;
    private Long progress;
    private Long syncedAt;

    private Long fileSize;
    private Long pageCount;
    private Long wordCount;

    /**
     * Holds plain Long ids rather than links, and has no setter. Tags change only through the list
     * that getTagIds returns.
     */
    private RealmList<Long> tagIds;

    /**
     * To-one links. Neither constructor sets them, so each stays null until its setter runs.
     */
    private ReadingProgress readingProgress;
    private Station settings;
    private Group theme;
    private Highlight selectedHighlight;

    /**
     * Backlinks are read-only and must be final. Realm fills them only for a managed Book, so the
     * null here is what an unmanaged Book keeps. Annotation, Section and Highlight reach this
     * group through their field named book.
     */
    @LinkingObjects("book")
    private final RealmResults<Annotation> annotations = null;
    @LinkingObjects("book")
    private final RealmResults<Section> sections = null;
    @LinkingObjects("origin")
    private final RealmResults<Trip> chapters = null;
    @LinkingObjects("origin")
    private final RealmResults<Vehicle> pages = null;
    @LinkingObjects("target")
    private final RealmResults<Measurement> comments = null;
    @LinkingObjects("origin")
    private final RealmResults<Leg> notes = null;
    @LinkingObjects("book")
    private final RealmResults<Highlight> highlights = null;

    public Book() {
    }

    /**
     * Argument order differs from field order. status comes tenth, after downloaded, and
     * ownerUserId comes before the five Long times, so positional callers must follow this list
     * exactly.
     */
    public Book(
            long bookId,
            Long categoryId,
            String type,
            String name,
            String isbn,
            String coverPath,
            long lastPosition,
            long totalPages,
            boolean downloaded,
            String status,
            boolean favorite,
            boolean archived,
            Long ownerUserId,
            Long progress,
            Long syncedAt,
            Long fileSize,
            Long pageCount,
            Long wordCount
    ) {
        this.bookId = bookId;
        this.categoryId = categoryId;
        this.type = type;
        this.name = name;
        this.isbn = isbn;
        this.coverPath = coverPath;
        this.lastPosition = lastPosition;
        this.totalPages = totalPages;
        this.downloaded = downloaded;
        this.status = status;
        this.favorite = favorite;
        this.archived = archived;
        this.ownerUserId = ownerUserId;
        this.progress = progress;
        this.syncedAt = syncedAt;
        this.fileSize = fileSize;
        this.pageCount = pageCount;
        this.wordCount = wordCount;

        // Only this constructor creates the tag list. A Book built this way starts with an empty
        // list, while one built with the no-argument constructor returns null from getTagIds.
        this.tagIds = new RealmList<>();
    }

    // ----- Getters & Setters -----

    public long getBookId() {
        return bookId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return isbn;
    }

    public void setShortName(String isbn) {
        this.isbn = isbn;
    }

    public String getDescription() {
        return coverPath;
    }

    public void setDescription(String coverPath) {
        this.coverPath = coverPath;
    }

    /**
     * There is no setter for the created time, so it keeps the value given at construction.
     */
    public long getCreatedAt() {
        return lastPosition;
    }

    public long getUpdatedAt() {
        return totalPages;
    }

    public void setUpdatedAt(long totalPages) {
        this.totalPages = totalPages;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * These watermark accessors take and return a boxed Long, so a missing value comes back as
     * null. Unboxing it into a long without a check throws NullPointerException.
     */
    public Long getMessagesTime() {
        return rating;
    }

    public void setMessagesTime(Long rating) {
        this.rating = rating;
    }

    public Long getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(Long ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public Long getPointsTime() {
        return progress;
    }

    public void setPointsTime(Long progress) {
        this.progress = progress;
    }

    public Long getRoutesTime() {
        return syncedAt;
    }

    public void setRoutesTime(Long syncedAt) {
        this.syncedAt = syncedAt;
    }

    public Long getDrawingsTime() {
        return fileSize;
    }

    public void setDrawingsTime(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getPostsTime() {
        return pageCount;
    }

    public void setPostsTime(Long pageCount) {
        this.pageCount = pageCount;
    }

    public Long getPicturesTime() {
        return wordCount;
    }

    public void setPicturesTime(Long wordCount) {
        this.wordCount = wordCount;
    }

    /**
     * On a managed Book, changes made through this list must run inside a Realm write transaction.
     */
    public RealmList<Long> getTagIds() {
        return tagIds;
    }

    public ReadingProgress getLocationSettings() {
        return readingProgress;
    }

    public void setLocationSettings(ReadingProgress readingProgress) {
        this.readingProgress = readingProgress;
    }

    public Station getEnvironment() {
        return settings;
    }

    public void setEnvironment(Station settings) {
        this.settings = settings;
    }

    public Group getCategory() {
        return theme;
    }

    public void setCategory(Group theme) {
        this.theme = theme;
    }

    public Highlight getCoverPhoto() {
        return selectedHighlight;
    }

    public void setCoverPhoto(Highlight selectedHighlight) {
        this.selectedHighlight = selectedHighlight;
    }

    /**
     * Backlink getters. On a Book not managed by Realm each returns null, so check before
     * iterating. For example, getMemberships lists every Annotation whose book is this group.
     */
    public RealmResults<Annotation> getMemberships() {
        return annotations;
    }

    public RealmResults<Section> getMessages() {
        return sections;
    }

    public RealmResults<Trip> getPoints() {
        return chapters;
    }

    public RealmResults<Vehicle> getRoutes() {
        return pages;
    }

    public RealmResults<Measurement> getDrawings() {
        return comments;
    }

    public RealmResults<Leg> getPosts() {
        return notes;
    }

    public RealmResults<Highlight> getPictures() {
        return highlights;
    }
}

package com.alrivel.doweing.model3;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;
import io.realm.RealmResults;

/**
 * Realm model for a book. The boxed Long fields may be null, meaning the value is unknown. The
 * primitive fields default to 0 or false.
 */
public class Book extends RealmObject {

    @PrimaryKey
    @RealmField("id")
    private long bookId;
    @RealmField("categoryId")
    private Long serverId;

    @RealmField("type")
    private String title;
    @RealmField("name")
    private String author;
    private String isbn;
    private String coverPath;
    @RealmField("status")
    private String language;

    private long lastPosition;
    private long totalPages;
    private boolean downloaded;

    private boolean favorite;
    private boolean archived;
    private Long rating;
    @RealmField("ownerUserId")
    private Long lastOpened;
    private Long progress;
    private Long syncedAt;

    private Long fileSize;
    private Long pageCount;
    private Long wordCount;

    private RealmList<Long> tagIds;

    private ReadingProgress readingProgress;
    private Station settings;
    private Group theme;
    private Highlight selectedHighlight;

    /**
     * These result sets start as null and are never assigned in this class. Callers must check for
     * null before iterating.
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

    /**
     * Realm needs this public no-argument constructor. It leaves tagIds null, unlike the full
     * constructor.
     */
    public Book() {
    }

    /**
     * Rating, the related objects and the result sets are not parameters, so they start null.
     */
    public Book(
            long bookId,
            Long serverId,
            String title,
            String author,
            String isbn,
            String coverPath,
            long lastPosition,
            long totalPages,
            boolean downloaded,
            String language,
            boolean favorite,
            boolean archived,
            Long lastOpened,
            Long progress,
            Long syncedAt,
            Long fileSize,
            Long pageCount,
            Long wordCount
    ) {
        this.bookId = bookId;
        this.serverId = serverId;
        this.title = title;
        this.author = author;
        this.isbn = isbn;
        this.coverPath = coverPath;
        this.lastPosition = lastPosition;
        this.totalPages = totalPages;
        this.downloaded = downloaded;
        this.language = language;
        this.favorite = favorite;
        this.archived = archived;
        this.lastOpened = lastOpened;
        this.progress = progress;
        this.syncedAt = syncedAt;
        this.fileSize = fileSize;
        this.pageCount = pageCount;
        this.wordCount = wordCount;

        // The tag list is created only here. Code that builds a Book through the no-argument
        // constructor gets a null list.
        this.tagIds = new RealmList<>();
    }

    // ----- Getters & Setters -----

    public long getBookId() {
        return bookId;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    /**
     * There is no setter for lastPosition, so it keeps the value given at construction. Reading
     * position updates go through ReadingProgress instead.
     */
    public long getLastPosition() {
        return lastPosition;
    }

    public long getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(long totalPages) {
        this.totalPages = totalPages;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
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

    public Long getRating() {
        return rating;
    }

    public void setRating(Long rating) {
        this.rating = rating;
    }

    public Long getLastOpened() {
        return lastOpened;
    }

    public void setLastOpened(Long lastOpened) {
        this.lastOpened = lastOpened;
    }

    public Long getProgress() {
        return progress;
    }

    public void setProgress(Long progress) {
        this.progress = progress;
    }

    public Long getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(Long syncedAt) {
        this.syncedAt = syncedAt;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getPageCount() {
        return pageCount;
    }

    public void setPageCount(Long pageCount) {
        this.pageCount = pageCount;
    }

    public Long getWordCount() {
        return wordCount;
    }

    public void setWordCount(Long wordCount) {
        this.wordCount = wordCount;
    }

    /**
     * The live list is returned, not a copy. Adding or removing ids changes the stored book and
     * must happen inside a write transaction.
     */
    public RealmList<Long> getTagIds() {
        return tagIds;
    }

    public ReadingProgress getReadingProgress() {
        return readingProgress;
    }

    public void setReadingProgress(ReadingProgress readingProgress) {
        this.readingProgress = readingProgress;
    }

    public Station getSettings() {
        return settings;
    }

    public void setSettings(Station settings) {
        this.settings = settings;
    }

    public Group getTheme() {
        return theme;
    }

    public void setTheme(Group theme) {
        this.theme = theme;
    }

    public Highlight getSelectedHighlight() {
        return selectedHighlight;
    }

    public void setSelectedHighlight(Highlight selectedHighlight) {
        this.selectedHighlight = selectedHighlight;
    }

    /**
     * This may return null, since the field is never filled in this class.
     */
    public RealmResults<Annotation> getAnnotations() {
        return annotations;
    }

    public RealmResults<Section> getSections() {
        return sections;
    }

    public RealmResults<Trip> getChapters() {
        return chapters;
    }

    public RealmResults<Vehicle> getPages() {
        return pages;
    }

    public RealmResults<Measurement> getComments() {
        return comments;
    }

    public RealmResults<Leg> getNotes() {
        return notes;
    }

    public RealmResults<Highlight> getHighlights() {
        return highlights;
    }
}

package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a note attached to a book. Position and scale are boxed, so null means the value
 * was not set, not 0.
 */
public class Annotation extends RealmObject {

    @PrimaryKey
    @RealmField("id")
    private String quote;
    private String note;
    private boolean pinned;
    private Double positionX;
    private Double positionY;
    private Float scale;

    @RealmField("parentGroup")
    private Book book;
    @RealmField("parentUser")
    private Driver progress;

    /**
     * Realm needs this public no-argument constructor.
     */
    public Annotation() {
    }

    /**
     * The book and progress links are not set here. They stay null until setBook or setProgress is
     * called.
     */
    public Annotation(String quote, String note, boolean pinned, Double positionX, Double positionY, Float scale) {
        this.quote = quote;
        this.note = note;
        this.pinned = pinned;
        this.positionX = positionX;
        this.positionY = positionY;
        this.scale = scale;
    }

    /**
     * The quote has no setter, so it is fixed at construction.
     */
    public String getQuote() {
        return quote;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public Double getPositionX() {
        return positionX;
    }

    public void setPositionX(Double positionX) {
        this.positionX = positionX;
    }

    public Double getPositionY() {
        return positionY;
    }

    public void setPositionY(Double positionY) {
        this.positionY = positionY;
    }

    public Float getScale() {
        return scale;
    }

    public void setScale(Float scale) {
        this.scale = scale;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public Driver getProgress() {
        return progress;
    }

    public void setProgress(Driver progress) {
        this.progress = progress;
    }
}

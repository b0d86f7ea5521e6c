/*
 * Text entry that is either plain (TYPE_STRING) or tied to a time (TYPE_DATE), with mutable
 * visibility and selection flags whose setters return the instance so calls can be chained.
 */
package com.alrivel.doweing.fragment.group.adapter;

public class DatedNote {
    public enum ValueType {TYPE_STRING, TYPE_DATE}

    private ValueType type = ValueType.TYPE_STRING;
    private final String text;
    private long timestamp;
    private long date;
    private boolean selected;
    private boolean visible;

    public DatedNote(String text, boolean visible, boolean selected) {
        this.type = ValueType.TYPE_STRING;
        this.text = text;
        this.visible = visible;
        this.selected = selected;
    }

    /**
     * Only this constructor sets timestamp and date; a TYPE_STRING note keeps both at 0, so
     * getNextDay on it returns 86400000.
     */
    public DatedNote(String text, long timestamp, long date, boolean visible, boolean selected) {
        this.type = ValueType.TYPE_DATE;
        this.timestamp = timestamp;
        this.date = date;
        this.text = text;
        this.visible = visible;
        this.selected = selected;
    }

    // the stored date moved forward by one day (24 hours in milliseconds)
    public long getNextDay() {
        // Example: a date of 1000 ms yields 86401000; the result is not rounded to a day boundary,
        // and this is the only accessor that exposes the date field.
        return date + 86400000L;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ValueType getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public DatedNote setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public DatedNote setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }
}

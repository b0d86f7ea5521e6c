/*
 * Carries ownership, time-range, LatLngBounds2 bounds and keyword criteria. The nested Builder
 * collects them through chained setters and checks the time range as soon as it is set. build()
 * then passes the current values, unchanged, to the private constructor.
 */
package com.alrivel.doweing.query;

import com.zenlavik.fnmapkit.model.LatLngBounds2;

/**
 * Unset fields stay null, and the arrays are kept uncopied.
 */
public class ItemFilter {

    private Boolean own;
    /**
     * When set, it holds {start, end} with end >= start, as enforced by Builder.setTimeRange.
     */
    private long[] timeRange;
    private LatLngBounds2 bounds;
    private String[] keywords;

    private ItemFilter(Boolean own, long[] timeRange,
                       LatLngBounds2 bounds, String[] keywords) {
        this.own = own;
        this.timeRange = timeRange;
        this.bounds = bounds;
        this.keywords = keywords;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public LatLngBounds2 getBounds() {
        return bounds;
    }

    public long[] getTimeRange() {
        return timeRange;
    }

    public Boolean getOwn() {
        return own;
    }


    public static class Builder {

        private Boolean own;
        private long[] timeRange;
        private LatLngBounds2 bounds;
        private String[] keywords;

        public Builder setBounds(LatLngBounds2 bounds) {
            this.bounds = bounds;

            return this;
        }

        public Builder setOwn(Boolean own) {
            this.own = own;

            return this;
        }

        /**
         * Passing null clears any earlier range. Otherwise the array must have exactly two
         * elements and end must not come before start: {100, 50} throws IllegalArgumentException,
         * while {100, 100} is accepted as a zero-length range.
         */
        public Builder setTimeRange(long[] timeRange) {
            if (timeRange != null) {
                if(timeRange.length != 2){
                    throw new IllegalArgumentException("timeRange.length != 2");
                }
                if(timeRange[1] < timeRange[0]){
                    throw new IllegalArgumentException("endTime < startTime");
                }
            }

            this.timeRange = timeRange;

            return this;
        }

        /**
         * Empty or null keywords are stored as null, so a built filter never holds a zero-length
         * keywords array.
         */
        public Builder setKeywords(String... keywords) {
            this.keywords = keywords != null && keywords.length > 0 ? keywords : null;

            return this;
        }

        /**
         * Bounds are checked neither here nor in setBounds, so they pass through as given.
         */
        public ItemFilter build() {

            return new ItemFilter(own, timeRange, bounds, keywords);
        }
    }



}

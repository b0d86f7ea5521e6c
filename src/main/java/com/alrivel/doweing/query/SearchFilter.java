/*
 * Instances come only from the nested Builder, whose chained setters may be called in any order
 * before build() passes the current values to the private constructor. The time range is validated
 * when it is set, not at build time. Display is carried through without interpretation.
 */
package com.alrivel.doweing.query;

/**
 * Combines own, display, time-range and keyword criteria; unset fields are null, and the arrays are
 * kept by reference.
 */
public class SearchFilter {

    private Boolean own;
    private Boolean display;
    /**
     * Non-null only as a two-element {start, end} array with end >= start.
     */
    private long[] timeRange;
    private String[] keywords;


    private SearchFilter(Boolean own, Boolean display, long[] timeRange, String[] keywords) {
        this.own = own;
        this.display = display;
        this.timeRange = timeRange;
        this.keywords = keywords;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public long[] getTimeRange() {
        return timeRange;
    }

    public Boolean getDisplay() {
        return display;
    }

    public Boolean getOwn() {
        return own;
    }


    public static class Builder {

        private Boolean own;
        private Boolean display;
        private long[] timeRange;
        private String[] keywords;

        public Builder setDisplay(Boolean display) {
            this.display = display;

            return this;
        }

        /**
         * Empty varargs collapse to null, matching the other filters' treatment of keywords.
         */
        public Builder setKeywords(String... keywords) {
            this.keywords = keywords != null && keywords.length > 0 ? keywords : null;

            return this;
        }

        /**
         * A null argument removes any earlier range. A wrong length or a reversed order, such as
         * {200, 100}, throws IllegalArgumentException and keeps the prior value.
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
         * Building twice from one builder gives two filters that share the same array references.
         */
        public SearchFilter build() {

            return new SearchFilter(own, display, timeRange, keywords);
        }

        public Builder setOwn(Boolean own) {
            this.own = own;

            return this;
        }
    }



}

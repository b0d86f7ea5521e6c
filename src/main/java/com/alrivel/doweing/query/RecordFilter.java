/*
 * Holds ownership, time-range and keyword criteria built through the nested Builder. Unset fields
 * stay null, and both arrays are stored without copying. The Builder's setters chain, and build()
 * hands their current values to the private constructor.
 */
package com.alrivel.doweing.query;

public class RecordFilter {

    private Boolean own;
    /**
     * When non-null, a two-element {start, end} array with end >= start, checked by
     * Builder.setTimeRange.
     */
    private long[] timeRange;
    private String[] keywords;

    private RecordFilter(Boolean own, long[] timeRange, String[] keywords) {
        this.own = own;
        this.timeRange = timeRange;
        this.keywords = keywords;
    }

    public String[] getKeywords() {
        return keywords;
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
        private String[] keywords;

        public Builder setOwn(Boolean own) {
            this.own = own;

            return this;
        }

        /**
         * An invalid array throws IllegalArgumentException and leaves the previously set range in
         * place, because the assignment comes only after both checks pass.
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
         * Zero-length or null keywords become null, so "no keywords" reads the same as "not set".
         */
        public Builder setKeywords(String... keywords) {
            this.keywords = keywords != null && keywords.length > 0 ? keywords : null;

            return this;
        }

        public RecordFilter build() {

            return new RecordFilter(own, timeRange, keywords);
        }
    }



}

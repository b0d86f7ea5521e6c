/*
 * Holds ownership, display and time-range criteria, built through the nested Builder with chained
 * setters, and unset fields stay null. Only the time range is checked, when it is set, and build()
 * passes all values unchanged to the private constructor.
 */
package com.alrivel.doweing.query;

public class TimeRangeFilter {

    private Boolean own;
    private Boolean display;
    private long[] timeRange;


    private TimeRangeFilter(Boolean own, Boolean display, long[] timeRange) {
        this.own = own;
        this.display = display;
        this.timeRange = timeRange;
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

        public Builder setDisplay(Boolean display) {
            this.display = display;

            return this;
        }

        /**
         * Null clears the range. Otherwise exactly two elements are required with end >= start, so
         * {5, 5} passes and {5, 4} throws IllegalArgumentException.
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



        public TimeRangeFilter build() {

            return new TimeRangeFilter(own, display, timeRange);
        }

        public Builder setOwn(Boolean own) {
            this.own = own;

            return this;
        }
    }



}

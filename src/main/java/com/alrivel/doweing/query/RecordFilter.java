package com.alrivel.doweing.query;

/**
 * Holds visibility, time and id criteria; unset fields are null, and the arrays are shared with
 * the caller.
 */
public class RecordFilter {

    private Boolean includeHidden;
    private long[] timeRange;
    private String[] ids;

    private RecordFilter(Boolean includeHidden, long[] timeRange, String[] ids) {
        this.includeHidden = includeHidden;
        this.timeRange = timeRange;
        this.ids = ids;
    }

    public String[] getIds() {
        return ids;
    }

    public long[] getTimeRange() {
        return timeRange;
    }

    public Boolean getIncludeHidden() {
        return includeHidden;
    }


    public static class Builder {

        private Boolean includeHidden;
        private long[] timeRange;
        private String[] ids;

        public Builder setIncludeHidden(Boolean includeHidden) {
            this.includeHidden = includeHidden;

            return this;
        }

        /**
         * Only non-null ranges are checked, requiring exactly two entries with end >= start, e.g.
         * {0, 0} passes and {3, 1} throws.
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
         * Zero-length or null ids become null, so "no ids" reads the same as "not set".
         */
        public Builder setIds(String... ids) {
            this.ids = ids != null && ids.length > 0 ? ids : null;

            return this;
        }

        /**
         * The builder stays reusable; each build call shares its current arrays with the new
         * filter.
         */
        public RecordFilter build() {

            return new RecordFilter(includeHidden, timeRange, ids);
        }
    }



}

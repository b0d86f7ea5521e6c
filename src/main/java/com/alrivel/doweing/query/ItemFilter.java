package com.alrivel.doweing.query;

import com.zenlavik.fnmapkit.model.LatLngBounds2;

/**
 * The sourceType field is typed as LatLngBounds2. Unset fields stay null, and the arrays are kept
 * uncopied.
 */
public class ItemFilter {

    private Boolean includeHidden;
    private long[] timeRange;
    private LatLngBounds2 sourceType;
    private String[] ids;

    private ItemFilter(Boolean includeHidden, long[] timeRange,
                       LatLngBounds2 sourceType, String[] ids) {
        this.includeHidden = includeHidden;
        this.timeRange = timeRange;
        this.sourceType = sourceType;
        this.ids = ids;
    }

    public String[] getIds() {
        return ids;
    }

    /**
     * Returns the LatLngBounds2 given to the builder, or null if none was set.
     */
    public LatLngBounds2 getSourceType() {
        return sourceType;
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
        private LatLngBounds2 sourceType;
        private String[] ids;

        public Builder setSourceType(LatLngBounds2 sourceType) {
            this.sourceType = sourceType;

            return this;
        }

        public Builder setIncludeHidden(Boolean includeHidden) {
            this.includeHidden = includeHidden;

            return this;
        }

        /**
         * Null clears the range. A non-null array must have length 2 and end >= start; {10, 20}
         * passes, {20, 10} and {1, 2, 3} throw IllegalArgumentException.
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
         * Empty or null ids are stored as null, so a built filter never holds a zero-length ids
         * array.
         */
        public Builder setIds(String... ids) {
            this.ids = ids != null && ids.length > 0 ? ids : null;

            return this;
        }

        /**
         * No cross-field checks are made; any combination of set and unset fields is accepted.
         */
        public ItemFilter build() {

            return new ItemFilter(includeHidden, timeRange, sourceType, ids);
        }
    }



}

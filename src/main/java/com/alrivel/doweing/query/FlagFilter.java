package com.alrivel.doweing.query;

/**
 * Only announcement has a builder setter, so includeHidden is always null in built instances.
 */
public class FlagFilter {

    private Boolean includeHidden;
    private Boolean announcement;


    private FlagFilter(Boolean includeHidden, Boolean announcement) {
        this.includeHidden = includeHidden;
        this.announcement = announcement;
    }

    /**
     * Boxed Boolean; null means the setter was never called.
     */
    public Boolean getAnnouncement() {
        return announcement;
    }

    public Boolean getIncludeHidden() {
        return includeHidden;
    }


    public static class Builder {

        private Boolean includeHidden;
        private Boolean announcement;

        public Builder setAnnouncement(Boolean announcement) {
            this.announcement = announcement;

            return this;
        }



        /**
         * includeHidden is never assigned in this builder, so it is passed as null.
         */
        public FlagFilter build() {

            return new FlagFilter(includeHidden, announcement);
        }


    }



}

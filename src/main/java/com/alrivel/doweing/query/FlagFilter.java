package com.alrivel.doweing.query;

/**
 * Only announcement has a builder setter, so own is always null in built instances.
 */
public class FlagFilter {

    private Boolean own;
    private Boolean announcement;


    private FlagFilter(Boolean own, Boolean announcement) {
        this.own = own;
        this.announcement = announcement;
    }

    /**
     * Boxed Boolean; null means the setter was never called.
     */
    public Boolean getAnnouncement() {
        return announcement;
    }

    public Boolean getOwn() {
        return own;
    }


    public static class Builder {

        private Boolean own;
        private Boolean announcement;

        public Builder setAnnouncement(Boolean announcement) {
            this.announcement = announcement;

            return this;
        }



        /**
         * own is never assigned in this builder, so it is passed as null.
         */
        public FlagFilter build() {

            return new FlagFilter(own, announcement);
        }


    }



}

package com.alrivel.doweing.query;

/**
 * Only includeDeleted has a builder setter, so includeHidden is always null in built instances.
 */
public class FlagFilter {

    private Boolean includeHidden;
    private Boolean includeDeleted;


    private FlagFilter(Boolean includeHidden, Boolean includeDeleted) {
        this.includeHidden = includeHidden;
        this.includeDeleted = includeDeleted;
    }

    /**
     * Boxed Boolean; null means the setter was never called.
     */
    public Boolean getIncludeDeleted() {
        return includeDeleted;
    }

    public Boolean getIncludeHidden() {
        return includeHidden;
    }


    public static class Builder {

        private Boolean includeHidden;
        private Boolean includeDeleted;

        public Builder setIncludeDeleted(Boolean includeDeleted) {
            this.includeDeleted = includeDeleted;

            return this;
        }



        /**
         * includeHidden is never assigned in this builder, so it is passed as null.
         */
        public FlagFilter build() {

            return new FlagFilter(includeHidden, includeDeleted);
        }


    }



}

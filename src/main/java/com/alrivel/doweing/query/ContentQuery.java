package com.alrivel.doweing.query;

import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.enums.Visibility;

/**
 * The sort order is typed as AudioCategory. A null field means the setter was never called or got
 * empty input.
 */
public class ContentQuery {

    private Boolean includeHidden;
    private Visibility[] visibilities;
    private AudioCategory sortOrder;
    private String[] ids;

    private ContentQuery(Boolean includeHidden, Visibility[] visibilities,
                         AudioCategory sortOrder, String[] ids) {
        this.includeHidden = includeHidden;
        this.visibilities = visibilities;
        this.sortOrder = sortOrder;
        this.ids = ids;
    }

    /**
     * Holds whatever AudioCategory the builder was given; null if never set.
     */
    public AudioCategory getSortOrder() {
        return sortOrder;
    }

    public Visibility[] getVisibilities() {
        return visibilities;
    }

    public String[] getIds() {
        return ids;
    }

    public Boolean getIncludeHidden() {
        return includeHidden;
    }


    public static class Builder {

        private Boolean includeHidden;
        private Visibility[] visibilities;
        private AudioCategory sortOrder;
        private String[] ids;

        public Builder setSortOrder(AudioCategory sortOrder) {
            this.sortOrder = sortOrder;

            return this;
        }

        public Builder setIncludeHidden(Boolean includeHidden) {
            this.includeHidden = includeHidden;

            return this;
        }

        /**
         * An empty or null varargs call is stored as null, so "no visibilities" and "unset" look
         * the same to the reader.
         */
        public Builder setVisibilities(Visibility... visibilities) {
            this.visibilities = visibilities != null && visibilities.length > 0 ? visibilities : null;

            return this;
        }

        /**
         * Empty or null ids collapse to null, so a zero-length array never reaches the built
         * query.
         */
        public Builder setIds(String... ids) {
            this.ids = ids != null && ids.length > 0 ? ids : null;

            return this;
        }

        /**
         * The arrays are passed on without copying; later changes to the caller's arrays show
         * through the query.
         */
        public ContentQuery build() {

            return new ContentQuery(includeHidden, visibilities, sortOrder, ids);
        }
    }



}

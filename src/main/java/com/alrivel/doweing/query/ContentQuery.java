/*
 * Holds search criteria for ownership, visibility levels, an audio category and keywords, created
 * only through the nested Builder. The Builder's setters chain and may run in any order, and
 * build() passes the builder's current values to the private constructor. The query exposes only
 * getters, so its fields cannot be reassigned after build(), but the arrays it returns are the
 * same ones the caller passed in.
 */
package com.alrivel.doweing.query;

import com.alrivel.doweing.model2.AudioCategory;
import com.alrivel.doweing.enums.Visibility;

/**
 * A null field means the setter was never called or got
 * empty input.
 */
public class ContentQuery {

    private Boolean own;
    private Visibility[] visibilities;
    private AudioCategory category;
    private String[] keywords;

    /**
     * Private, so instances come only from Builder.build().
     */
    private ContentQuery(Boolean own, Visibility[] visibilities,
                         AudioCategory category, String[] keywords) {
        this.own = own;
        this.visibilities = visibilities;
        this.category = category;
        this.keywords = keywords;
    }

    public AudioCategory getCategory() {
        return category;
    }

    public Visibility[] getVisibilities() {
        return visibilities;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public Boolean getOwn() {
        return own;
    }


    public static class Builder {

        private Boolean own;
        private Visibility[] visibilities;
        private AudioCategory category;
        private String[] keywords;

        public Builder setCategory(AudioCategory category) {
            this.category = category;

            return this;
        }

        public Builder setOwn(Boolean own) {
            this.own = own;

            return this;
        }

        /**
         * Works like setKeywords: calling setVisibilities() with no arguments stores null, not an
         * empty array.
         */
        public Builder setVisibilities(Visibility... visibilities) {
            this.visibilities = visibilities != null && visibilities.length > 0 ? visibilities : null;

            return this;
        }

        /**
         * Empty or null keywords collapse to null, so a zero-length array never reaches the built
         * query.
         */
        public Builder setKeywords(String... keywords) {
            this.keywords = keywords != null && keywords.length > 0 ? keywords : null;

            return this;
        }

        /**
         * The builder can be reused, and each call makes a new query that holds the same array
         * references.
         */
        public ContentQuery build() {

            return new ContentQuery(own, visibilities, category, keywords);
        }
    }



}

/*
 * Holds a content section and an id, with no setters. It is built only through of, which
 * ContentWrapper.ofError uses to describe content that failed.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.enums.ContentSection;

public class ErrorDetail {
    private ContentSection type;
    private Long code;

    static ErrorDetail of(ContentSection type, Long code) {
        return new ErrorDetail(type, code);
    }

    private ErrorDetail(ContentSection type, Long code) {
        this.type = type;
        this.code = code;
    }

    public Long getCode() {
        return code;
    }

    public ContentSection getType() {
        return type;
    }
}

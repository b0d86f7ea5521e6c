/*
 * Generic over a Group subtype T; its one callback delivers an ApiError, that group and a Post.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Post;

/**
 * 群組與貼文的回呼介面。
 */
public interface ModelAttachmentConsumer<T extends Group> {
    void onDataReady(ApiError error, T group, Post model);
}

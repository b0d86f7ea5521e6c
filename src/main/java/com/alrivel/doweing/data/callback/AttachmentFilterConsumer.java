/*
 * A single callback that delivers an ApiError, a Post as the source and a CommentItem, all in one
 * call.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.Post;

/**
 * 貼文與留言項目的回呼介面。
 */
public interface AttachmentFilterConsumer {
    void onDataReady(ApiError error, Post src, CommentItem model);
}

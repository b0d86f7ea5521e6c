/*
 * A single callback that delivers an ApiError, a PointModel as the source and a CommentItem, in
 * that order.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.PointModel;

/**
 * 節點模型與留言項目的回呼介面。
 */
public interface LinkAttachmentConsumer {
    void onDataReady(ApiError error, PointModel src, CommentItem model);
}

/*
 * Generic over a Group subtype T; its one callback delivers an ApiError, that group and a single
 * DrawingItem.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Group;

/**
 * 群組與圖形模型的回呼介面。
 */
public interface ModelRequestConsumer<T extends Group> {
    void onDataReady(ApiError error, T group, DrawingItem model);
}

/*
 * A single callback that delivers an ApiError, a PointModel as the source and a Picture, in that
 * order.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Picture;

/**
 * 節點模型與圖片的回呼介面。
 */
public interface LinkRecordConsumer {
    void onDataReady(ApiError error, PointModel src, Picture model);
}

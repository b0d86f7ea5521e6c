/*
 * A single callback that delivers an ApiError, a PointModel as the source and an AudioItem, in
 * that order.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.PointModel;

/**
 * 節點模型與音訊項目的回呼介面。
 */
public interface LinkAttachmentEventConsumer {
    void onDataReady(ApiError error, PointModel src, AudioItem model);
}

/*
 * Declares one callback that receives an ApiError together with a DrawingItem.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.DrawingItem;

/**
 * 圖形模型的回呼介面。
 */
public interface LinkEventConsumer {
    void onDataReady(ApiError error, DrawingItem model);
}

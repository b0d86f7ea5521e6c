/*
 * Declares one callback that receives an ApiError and a PointModel named src.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.PointModel;

/**
 * 節點模型的回呼介面。
 */
public interface LinkSimpleConsumer {
    void onDataReady(ApiError error, PointModel src);
}

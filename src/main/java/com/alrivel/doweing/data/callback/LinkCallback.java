/*
 * Declares one callback that passes an ApiError together with a PointModel to implementers.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.PointModel;

/**
 * 節點模型的回呼介面。
 */
public interface LinkCallback {
    void onDataReady(ApiError error, PointModel extra);
}

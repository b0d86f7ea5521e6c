/*
 * Declares one callback that receives an ApiError together with a PullRouteModel.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.PullRouteModel;

/**
 * 路線模型的回呼介面。
 */
public interface EventConsumer {
    void onDataReady(ApiError error, PullRouteModel model);
}

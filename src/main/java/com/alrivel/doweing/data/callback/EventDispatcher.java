/*
 * Has the same parameter list as EventConsumer: one method taking an ApiError and a
 * PullRouteModel.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.PullRouteModel;

/**
 * 路線模型的回呼介面。
 */
public interface EventDispatcher {
    void onDataReady(ApiError error, PullRouteModel extra);
}

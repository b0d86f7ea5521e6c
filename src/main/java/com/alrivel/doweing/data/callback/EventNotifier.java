/*
 * One notification method that hands implementers an ApiError and a PullRouteModel together.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.PullRouteModel;

/**
 * 路線模型通知介面。
 */
public interface EventNotifier {
    void onDataReady(ApiError error, PullRouteModel extra);
}

/*
 * Generic over a Group subtype T; its one callback delivers an ApiError, that group and a single
 * PullRouteModel.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.PullRouteModel;

/**
 * 群組與路線模型的回呼介面。
 */
public interface ModelEventConsumer<T extends Group> {
    void onDataReady(ApiError error, T group, PullRouteModel model);
}

/*
 * Generic over a Group subtype T; its one callback delivers an ApiError, that group and a single
 * PointModel.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.PointModel;

/**
 * 群組與節點模型的回呼介面。
 */
public interface ModelSecondaryConsumer<T extends Group> {
    void onDataReady(ApiError error, T group, PointModel model);
}

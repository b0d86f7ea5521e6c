/*
 * Generic over a Group subtype T; its one callback delivers an ApiError, that group and an
 * ArrayList of PointModel.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.PointModel;
import java.util.ArrayList;

/**
 * 群組與節點模型集合的回呼介面。
 */
public interface ModelBatchConsumer<T extends Group> {
    void onDataReady(ApiError error, T group, ArrayList<PointModel> list);
}

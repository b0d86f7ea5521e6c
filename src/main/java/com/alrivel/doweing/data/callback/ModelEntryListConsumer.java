/*
 * Generic over a Group subtype T; its one callback delivers an ApiError, that group and an
 * ArrayList of PullRouteModel.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.PullRouteModel;
import java.util.ArrayList;

/**
 * 群組與路線模型集合的回呼介面。
 */
public interface ModelEntryListConsumer<T extends Group> {
    void onDataReady(ApiError error, T group, ArrayList<PullRouteModel> list);
}

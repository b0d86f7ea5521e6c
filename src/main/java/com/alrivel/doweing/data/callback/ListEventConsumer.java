/*
 * Generic over a UserItem subtype T; its one callback supplies an ApiError, that user and an
 * ArrayList of PullRouteModel.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.UserItem;
import java.util.ArrayList;

/**
 * 使用者項目與路線模型集合的回呼介面。
 */
public interface ListEventConsumer<T extends UserItem> {
    void onDataReady(ApiError error, T user, ArrayList<PullRouteModel> models);
}

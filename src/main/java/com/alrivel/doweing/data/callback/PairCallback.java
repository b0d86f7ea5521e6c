/*
 * Takes two type parameters, a Group subtype and then a UserItem subtype, which are delivered
 * after an ApiError in that order.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.UserItem;

/**
 * 群組與使用者項目配對的回呼介面。
 */
public interface PairCallback<T1 extends Group, T2 extends UserItem> {
    void onDataReady(ApiError error, T1 extra, T2 model);
}

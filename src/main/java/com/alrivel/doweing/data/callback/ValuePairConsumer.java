/*
 * Takes two type parameters, a UserItem subtype and then a Group subtype, which are delivered
 * after an ApiError in that order.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.UserItem;

/**
 * 使用者項目與群組配對的回呼介面。
 */
public interface ValuePairConsumer<T1 extends UserItem, T2 extends Group> {
    void onDataReady(ApiError error, T1 extra, T2 model);
}

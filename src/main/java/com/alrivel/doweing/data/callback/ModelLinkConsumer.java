/*
 * Generic over a UserItem subtype T; its callback passes an ApiError, that user and a Group that
 * is not generic.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.UserItem;

/**
 * 使用者項目與群組配對的回呼介面。
 */
public interface ModelLinkConsumer<T extends UserItem> {
    void onDataReady(ApiError error, T user, Group model);
}

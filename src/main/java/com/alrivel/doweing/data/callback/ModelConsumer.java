/*
 * Generic over a UserItem subtype T; its one callback passes an ApiError and that user item.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.UserItem;

/**
 * 使用者項目的回呼介面。
 */
public interface ModelConsumer<T extends UserItem> {
    void onDataReady(ApiError error, T model);
}

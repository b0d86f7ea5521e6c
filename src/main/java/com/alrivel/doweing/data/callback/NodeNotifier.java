/*
 * Generic over a UserItem subtype T; its one notification method passes an ApiError and that item.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.UserItem;

/**
 * 使用者項目通知介面。
 */
public interface NodeNotifier<T extends UserItem> {
    void onDataReady(ApiError error, T extra);
}

/*
 * Generic over a Group subtype T; its one callback passes an ApiError and that group.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;

/**
 * 群組的回呼介面。
 */
public interface ModelCallback<T extends Group> {
    void onDataReady(ApiError error, T extra);
}

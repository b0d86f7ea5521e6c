/*
 * Generic over a Group subtype T; its one callback delivers an ApiError, that group and a
 * Message2.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Message2;

/**
 * 群組與訊息的回呼介面。
 */
public interface ModelItemConsumer<T extends Group> {
    void onDataReady(ApiError error, T group, Message2 item);
}

/*
 * One callback method that receives an ApiError and a Message2, here named item.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Message2;

/**
 * 訊息的回呼介面。
 */
public interface ItemConsumer {
    void onDataReady(ApiError error, Message2 item);
}

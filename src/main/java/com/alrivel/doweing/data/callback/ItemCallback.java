/*
 * Declares one callback that hands implementers an ApiError together with a Message2.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Message2;

/**
 * 訊息的回呼介面。
 */
public interface ItemCallback {
    void onDataReady(ApiError error, Message2 model);
}

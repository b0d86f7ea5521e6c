/*
 * Declares one callback method that receives an ApiError and a Post together in one call.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Post;

/**
 * 貼文的回呼介面。
 */
public interface AttachmentCallback {
    void onDataReady(ApiError error, Post model);
}

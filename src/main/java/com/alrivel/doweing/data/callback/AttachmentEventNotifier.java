/*
 * A single callback method that delivers an ApiError along with a Post, named extra, to
 * implementers.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Post;

/**
 * 貼文通知介面。
 */
public interface AttachmentEventNotifier {
    void onDataReady(ApiError error, Post extra);
}

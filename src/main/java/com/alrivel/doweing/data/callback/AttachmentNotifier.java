/*
 * One callback method that passes an ApiError together with a Post to implementers.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Post;

public interface AttachmentNotifier {
    void onDataReady(ApiError error, Post extra);
}

/*
 * Generic over a Group subtype T; its one callback delivers an ApiError, that group and an
 * ArrayList of Post.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Post;
import java.util.ArrayList;

/**
 * 群組與貼文集合的回呼介面。
 */
public interface ModelAttachmentListConsumer<T extends Group> {
    void onDataReady(ApiError error, T group, ArrayList<Post> list);
}

/*
 * Generic over a Group subtype T; its one callback delivers an ApiError, that group and an
 * ArrayList of Message2.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Message2;
import java.util.ArrayList;

/**
 * 群組與訊息集合的回呼介面。
 */
public interface ModelListConsumer<T extends Group> {
    void onDataReady(ApiError error, T group, ArrayList<Message2> list);
}

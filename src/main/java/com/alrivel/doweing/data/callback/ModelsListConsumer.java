/*
 * Not generic; its one callback passes an ApiError and an ArrayList of the base Group type.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import java.util.ArrayList;

/**
 * 群組集合的回呼介面。
 */
public interface ModelsListConsumer {
    void onDataReady(ApiError error, ArrayList<Group> models);
}

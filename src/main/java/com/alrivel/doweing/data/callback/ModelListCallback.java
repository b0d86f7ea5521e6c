/*
 * Generic over a Group subtype T; its callback passes an ApiError, that group as model and an
 * ArrayList of DrawingItem.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Group;
import java.util.ArrayList;

/**
 * 群組與圖形模型集合的回呼介面。
 */
public interface ModelListCallback<T extends Group> {
    void onDataReady(ApiError error, T model, ArrayList<DrawingItem> extra);
}

/*
 * One notification method that takes an ApiError, a PointModel source and a Picture, in that
 * order.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;

/**
 * 節點模型與圖片通知介面。
 */
public interface LinkRecordNotifier {
    void onDataReady(ApiError error, PointModel src, Picture model);
}

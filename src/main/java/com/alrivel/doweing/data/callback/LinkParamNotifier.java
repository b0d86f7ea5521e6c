/*
 * One notification method that takes an ApiError, a PointModel source and a VideoItem, in that
 * order.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.VideoItem;

/**
 * 節點模型與影片項目通知介面。
 */
public interface LinkParamNotifier {
    void onDataReady(ApiError error, PointModel src, VideoItem model);
}

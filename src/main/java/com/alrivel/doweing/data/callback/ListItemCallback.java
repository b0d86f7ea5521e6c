/*
 * Declares one callback that receives an ApiError and an ArrayList of AudioCategory, with the
 * parameter named files.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.AudioCategory;
import java.util.ArrayList;

/**
 * 音訊分類集合的回呼介面。
 */
public interface ListItemCallback {
    void onDataReady(ApiError error, ArrayList<AudioCategory> files);
}

/*
 * Declares one callback that receives an ApiError and an ArrayList of CachedFile, with the
 * parameter named files.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.CachedFile;
import java.util.ArrayList;

/**
 * 檔案集合的回呼介面。
 */
public interface ListKeyCallback {
    void onDataReady(ApiError error, ArrayList<CachedFile> files);
}

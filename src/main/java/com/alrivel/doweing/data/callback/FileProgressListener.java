package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.CachedFile;
import java.io.File;

/**
 * 檔案進度監聽介面。
 */
public interface FileProgressListener {
    /**
     * 檔案存取進度。
     *
     * @param percent 完成百分比
     */
    void onProgress(int percent);

    /**
     * 檔案就緒。
     *
     * @param error 錯誤
     * @param file  檔案位置
     * @param cf    快取檔案資訊
     */
    void onFileReady(ApiError error, File file, CachedFile cf);
}

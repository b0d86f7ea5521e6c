/*
 * Not generic; its one callback passes an ApiError and an ArrayList of the base UserItem type.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.UserItem;
import java.util.ArrayList;

/**
 * 使用者項目集合的回呼介面。
 */
public interface NodeListConsumer {
    void onDataReady(ApiError error, ArrayList<UserItem> model);
}

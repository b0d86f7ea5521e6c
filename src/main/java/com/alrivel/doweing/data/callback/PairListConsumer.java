/*
 * Generic over a Group subtype and a UserItem subtype; its callback passes an ApiError, the group
 * and an ArrayList of the second type.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.UserItem;
import java.util.ArrayList;

/**
 * 群組與使用者項目集合的回呼介面。
 */
public interface PairListConsumer<T1 extends Group, T2 extends UserItem> {
    void onDataReady(ApiError error, T1 extra, ArrayList<T2> models);
}

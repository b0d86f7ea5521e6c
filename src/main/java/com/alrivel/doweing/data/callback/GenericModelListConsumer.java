/*
 * Generic over a UserItem subtype T; its one callback passes an ApiError, that user and an
 * ArrayList of Group.
 */
package com.alrivel.doweing.data.callback;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.UserItem;
import java.util.ArrayList;

/**
 * 使用者項目與群組集合的回呼介面。
 */
public interface GenericModelListConsumer<T extends UserItem> {
    void onDataReady(ApiError error, T user, ArrayList<Group> models);
}

package com.alrivel.doweing.model2;

import app.api.UserApi;
import app.api.model.PagedList;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.query.ContentQuery;

/**
 * Handles the group list page; own comes from the request.
 */
final class PullUserGroupsCallback<E extends UserItem> implements UserApi.GroupListCallback {

  final E user;
  final ContentQuery filter;
  final GenericModelListConsumer<E> listener;
  final boolean own;
  final long userId;
  final int size;

  PullUserGroupsCallback(E user, ContentQuery filter, GenericModelListConsumer<E> listener, boolean own, long userId, int size) {
    this.user = user;
    this.filter = filter;
    this.listener = listener;
    this.own = own;
    this.userId = userId;
    this.size = size;
  }

  @Override
  public void onResult(boolean success, PagedList<app.api.model.Group> socialGroups, app.api.model.ApiError socialError) {

    if (success) {

      int pageCount = socialGroups.count;
      int totalCount = socialGroups.total;

      // Repeats the request once sized to the reported total. For example, total 130 with count
      // 100 requests size 130. Each group still includes only its newest message.
      if (totalCount == pageCount || size >= totalCount) {

        // attempt to insert/update the user in background thread then update collections in main thread
        RealmWorkerThread task = new RealmWorkerThread(new PullUserGroupsTask<>(this, socialGroups));
        task.start();

      } else {

        UserRemote.static_pullUserGroupsPage(user, filter, totalCount, listener);
      }

    } else {

      ApiError apiError = ApiError.fromResponse(socialError);
      // On failure the list argument is null.
      listener.onDataReady(apiError, user, null);
    }
  }
}

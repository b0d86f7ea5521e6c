package com.alrivel.doweing.model2;

import app.api.UserApi;
import app.api.model.User;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ListEventConsumer;
import com.alrivel.doweing.query.SearchFilter;

/**
 * Handles one page of the user's routes.
 */
final class PullUserRoutesCallback<E extends UserItem> implements UserApi.UserGetCallback {

  final E user;
  final SearchFilter filter;
  final ListEventConsumer<E> listener;
  final Long lastModified;
  final long userId;
  final int size;

  PullUserRoutesCallback(E user, SearchFilter filter, ListEventConsumer<E> listener, Long lastModified, long userId, int size) {
    this.user = user;
    this.filter = filter;
    this.listener = listener;
    this.lastModified = lastModified;
    this.userId = userId;
    this.size = size;
  }

  @Override
  public void onResult(boolean success, User socialUser, app.api.model.ApiError socialError) {

    if (success) {

      int pageCount = socialUser.routes.count;
      int totalCount = socialUser.routes.total;

      // Repeats the request once sized to the reported total. For example, total 140 with count
      // 100 requests size 140.
      if (totalCount == pageCount || size >= totalCount) {

        // attempt to insert/update the user in background thread then update collections in main thread
        RealmWorkerThread task = new RealmWorkerThread(new PullUserRoutesTask<>(this, socialUser));
        task.start();

      } else {

        UserRemote.static_pullUserRoutesPage(user, filter, totalCount, listener);
      }

    } else {

      ApiError apiError = ApiError.fromResponse(socialError);
      // On failure the list argument is null.
      listener.onDataReady(apiError, user, null);
    }
  }
}

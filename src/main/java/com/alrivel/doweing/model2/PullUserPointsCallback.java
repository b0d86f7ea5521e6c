package com.alrivel.doweing.model2;

import app.api.UserApi;
import app.api.model.User;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.GenericSecondaryListConsumer;
import com.alrivel.doweing.query.ItemFilter;

/**
 * Handles one page of the user's points.
 */
final class PullUserPointsCallback<E extends UserItem> implements UserApi.UserGetCallback {

  final E user;
  final ItemFilter filter;
  final GenericSecondaryListConsumer<E> listener;
  final Long createdTime;
  final long userId;
  final int size;

  PullUserPointsCallback(E user, ItemFilter filter, GenericSecondaryListConsumer<E> listener, Long createdTime, long userId, int size) {
    this.user = user;
    this.filter = filter;
    this.listener = listener;
    this.createdTime = createdTime;
    this.userId = userId;
    this.size = size;
  }

  @Override
  public void onResult(boolean success, User socialUser, app.api.model.ApiError socialError) {

    if (success) {

      int pageCount = socialUser.points.count;
      int totalCount = socialUser.points.total;

      // A short page is requested once more sized to the total. For example, total 250 with count
      // 100 requests again with size 250; a page that size is used as returned.
      if (totalCount == pageCount || size >= totalCount) {

        // attempt to insert/update the user in background thread then update collections in main thread
        RealmWorkerThread task = new RealmWorkerThread(new PullUserPointsTask<>(this, socialUser));
        task.start();

      } else {

        UserRemote.static_pullUserPointsPage(user, filter, totalCount, listener);
      }

    } else {

      ApiError apiError = ApiError.fromResponse(socialError);
      // On failure the list argument is null.
      listener.onDataReady(apiError, user, null);
    }
  }
}

package com.alrivel.doweing.model2;

import app.api.UserApi;
import app.api.model.User;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.GenericListConsumer;
import com.alrivel.doweing.query.TimeRangeFilter;

/**
 * Handles one page of the user's drawings.
 */
final class PullUserDrawingsCallback<E extends UserItem> implements UserApi.UserGetCallback {

  final E user;
  final TimeRangeFilter filter;
  final GenericListConsumer<E> listener;
  final Long oldestCursor;
  final long userId;
  final int size;

  PullUserDrawingsCallback(E user, TimeRangeFilter filter, GenericListConsumer<E> listener, Long oldestCursor, long userId, int size) {
    this.user = user;
    this.filter = filter;
    this.listener = listener;
    this.oldestCursor = oldestCursor;
    this.userId = userId;
    this.size = size;
  }

  @Override
  public void onResult(boolean success, User socialUser, app.api.model.ApiError socialError) {

    if (success) {

      int pageCount = socialUser.drawings.count;
      int totalCount = socialUser.drawings.total;

      // A short page is requested once more with the reported total as its size. For example,
      // total 120 with count 100 gives a size of 120; a page that size is used as returned.
      if (totalCount == pageCount || size >= totalCount) {

        // attempt to insert/update the user in background thread then update collections in main thread
        RealmWorkerThread task = new RealmWorkerThread(new PullUserDrawingsTask<>(this, socialUser));
        task.start();

      } else {

        UserRemote.static_pullUserDrawingsPage(user, filter, totalCount, listener);
      }

    } else {

      ApiError apiError = ApiError.fromResponse(socialError);
      // On failure the list argument is null.
      listener.onDataReady(apiError, user, null);
    }
  }
}

/*
 * Receives the server's user record requested by UserRemote.pullUser. On success a PullUserTask on
 * a new RealmWorkerThread applies the record to the local user and posts PullUserNotifier. On
 * failure the listener gets the converted ApiError and a null user.
 */
package com.alrivel.doweing.model2;

import app.api.UserApi;
import app.api.model.User;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.NodeNotifier;

final class PullUserCallback<E extends UserItem> implements UserApi.UserGetCallback {

  final E user;
  final NodeNotifier<E> listener;
  final boolean own;

  PullUserCallback(E user, boolean own, NodeNotifier<E> listener) {
    this.user = user;
    this.own = own;
    this.listener = listener;
  }

  @Override
  public void onResult(boolean success, User socialUser, app.api.model.ApiError socialError) {

    if (success) {

      // attempt to insert/update the user in background thread then update collections in main thread
      RealmWorkerThread task = new RealmWorkerThread(new PullUserTask<>(this, socialUser));
      task.start();

    } else {

      ApiError apiError = ApiError.fromResponse(socialError);
      listener.onDataReady(apiError, null);
    }
  }
}

/*
 * Receives the server's reply to the profile update sent by UserRemote.pushUser. On success a
 * PushUserTask on a new RealmWorkerThread writes the returned user into the local one and posts
 * PushUserNotifier. On failure the listener gets the converted ApiError and a null user.
 */
package com.alrivel.doweing.model2;

import app.api.UserApi;
import app.api.model.User;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelConsumer;

final class PushUserCallback<E extends UserItem> implements UserApi.UserUpdateCallback {

  final E user;
  final boolean own;
  final ModelConsumer<E> listener;

  PushUserCallback(E user, boolean own, ModelConsumer<E> listener) {
    this.user = user;
    this.own = own;
    this.listener = listener;
  }

  @Override
  public void onResult(boolean success, User socialUser, app.api.model.ApiError socialError) {

    if (success) {

      // attempt to insert/update the user in background thread then update collections in main thread
      RealmWorkerThread task = new RealmWorkerThread(new PushUserTask<>(this, socialUser));
      task.start();

    } else {

      ApiError apiError = ApiError.fromResponse(socialError);
      listener.onDataReady(apiError, null);
    }
  }
}

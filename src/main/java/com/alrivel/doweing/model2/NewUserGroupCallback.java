/*
 * Receives the result of the create-group request sent by UserRemote.newUserGroup. On success it
 * gives the server's group to a NewUserGroupTask on a new RealmWorkerThread, which stores it
 * locally with the user as OWNER. On failure the listener gets the converted ApiError, the user
 * and a null group straight away.
 */
package com.alrivel.doweing.model2;

import app.api.GroupApi2;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelLinkConsumer;

final class NewUserGroupCallback implements GroupApi2.CreateGroupCallback {

  final UserItem user;
  final long userId;
  final ModelLinkConsumer listener;

  NewUserGroupCallback(UserItem user, long userId, ModelLinkConsumer listener) {
    this.user = user;
    this.userId = userId;
    this.listener = listener;
  }


  @Override
  public void onResult(boolean success, app.api.model.Group socialGroup, app.api.model.ApiError socialError) {

    if (success) {

      // attempt to insert/update the group in background thread then update collections in main thread
      RealmWorkerThread task = new RealmWorkerThread(new NewUserGroupTask(this, socialGroup));
      task.start();

    } else {

      ApiError apiError = ApiError.fromResponse(socialError);
      listener.onDataReady(apiError, user, null);
    }
  }
}

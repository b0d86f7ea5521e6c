/*
 * Receives the server's answer to the add request sent by UserRemote.joinUserGroup. On success it
 * passes the JSON result to a JoinUserGroupTask on a new RealmWorkerThread, which applies any
 * returned role and posts JoinUserGroupNotifier. On failure the listener gets the converted
 * ApiError, the user and a null group right away, with no thread started.
 */
package com.alrivel.doweing.model2;

import app.api.GroupApi2;
import app.api.model.JsonResult;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ValuePairConsumer;

final class JoinUserGroupCallback implements GroupApi2.AddUserCallback {

  final Group group;
  final UserItem user;
  final long userId;
  final ValuePairConsumer listener;

  JoinUserGroupCallback(Group group, UserItem user, long userId, ValuePairConsumer listener) {
    this.group = group;
    this.user = user;
    this.userId = userId;
    this.listener = listener;
  }


  @Override
  public void onResult(boolean success, JsonResult json, app.api.model.ApiError socialError) {

    if (success) {

      // attempt to insert/update the role in background thread then update collections in main thread
      RealmWorkerThread task = new RealmWorkerThread(new JoinUserGroupTask(this, json));
      task.start();

    } else {

      ApiError apiError = ApiError.fromResponse(socialError);
      listener.onDataReady(apiError, user, null);
    }
  }
}

/*
 * Handles pushUser on the RealmWorkerThread: it applies the server's returned user to the local
 * user with the own flag computed in UserRemote, then posts PushUserNotifier.
 */
package com.alrivel.doweing.model2;

import app.api.model.User;
import com.alrivel.doweing.util.Tracker;

final class PushUserTask<E extends UserItem> extends RealmThreadTask {

  final PushUserCallback<E> callback;
  final User socialUser;

  PushUserTask(PushUserCallback<E> callback, User socialUser) {
    this.callback = callback;
    this.socialUser = socialUser;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    callback.user.updateFromSocial(socialUser, null, callback.own, false);

    post(new PushUserNotifier<>(this, event));
  }
}

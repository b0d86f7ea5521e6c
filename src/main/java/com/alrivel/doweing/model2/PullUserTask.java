/*
 * Handles pullUser on the RealmWorkerThread: it applies the server user to the local user with the
 * own flag computed in UserRemote, then posts PullUserNotifier, with no syncImmediately call in
 * between.
 */
package com.alrivel.doweing.model2;

import app.api.model.User;
import com.alrivel.doweing.util.Tracker;

final class PullUserTask<E extends UserItem> extends RealmThreadTask {

  final PullUserCallback<E> callback;
  final User socialUser;

  PullUserTask(PullUserCallback<E> callback, User socialUser) {
    this.callback = callback;
    this.socialUser = socialUser;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    callback.user.updateFromSocial(socialUser, null, callback.own, false);

    post(new PullUserNotifier<>(this, event));
  }
}

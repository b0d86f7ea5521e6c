/*
 * Runs once a complete routes page arrives. It merges the received routes into the user using the
 * routes cursor read before the request, syncs, then reads the routes through the caller's filter
 * and posts them in a PullUserRoutesNotifier.
 */
package com.alrivel.doweing.model2;

import app.api.model.User;
import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class PullUserRoutesTask<E extends UserItem> extends RealmThreadTask {

  final PullUserRoutesCallback<E> callback;
  final User socialUser;

  PullUserRoutesTask(PullUserRoutesCallback<E> callback, User socialUser) {
    this.callback = callback;
    this.socialUser = socialUser;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    callback.user.mergeRoutes(socialUser.routes, callback.lastModified);
    syncImmediately();

    ArrayList<PullRouteModel> cachedPullRoutes = callback.user.getRoutes(callback.filter);

    post(new PullUserRoutesNotifier(this, event, cachedPullRoutes));
  }
}

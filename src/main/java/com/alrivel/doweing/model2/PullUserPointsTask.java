/*
 * Runs once a complete points page arrives. It merges the received points into the user using the
 * points cursor read before the request, syncs, then reads the points through the caller's filter
 * and posts them in a PullUserPointsNotifier.
 */
package com.alrivel.doweing.model2;

import app.api.model.User;
import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class PullUserPointsTask<E extends UserItem> extends RealmThreadTask {

  final PullUserPointsCallback<E> callback;
  final User socialUser;

  PullUserPointsTask(PullUserPointsCallback<E> callback, User socialUser) {
    this.callback = callback;
    this.socialUser = socialUser;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    callback.user.mergePoints(socialUser.points, callback.createdTime);
    syncImmediately();

    ArrayList<PointModel> cachedPoints = callback.user.getPoints(callback.filter);

    post(new PullUserPointsNotifier(this, event, cachedPoints));
  }
}

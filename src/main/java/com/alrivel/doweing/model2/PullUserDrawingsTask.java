/*
 * Runs after a complete drawings page arrives. It merges the received drawings into the user using
 * the cursor read before the request, syncs, then reads back the user's drawings through the
 * caller's filter and posts them in a PullUserDrawingsNotifier.
 */
package com.alrivel.doweing.model2;

import app.api.model.User;
import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class PullUserDrawingsTask<E extends UserItem> extends RealmThreadTask {

  final PullUserDrawingsCallback<E> callback;
  final User socialUser;

  PullUserDrawingsTask(PullUserDrawingsCallback<E> callback, User socialUser) {
    this.callback = callback;
    this.socialUser = socialUser;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    callback.user.mergeDrawings(socialUser.drawings, callback.oldestCursor);
    syncImmediately();

    ArrayList<DrawingItem> cachedDrawings = callback.user.getDrawings(callback.filter);

    post(new PullUserDrawingsNotifier(this, event, cachedDrawings));
  }
}

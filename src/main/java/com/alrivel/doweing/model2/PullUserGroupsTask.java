/*
 * Runs once the full group list arrives. It merges the server groups into the user, passing
 * whether this is the own user, syncs, then reads the groups through the caller's query and posts
 * them in a PullUserGroupsNotifier.
 */
package com.alrivel.doweing.model2;

import app.api.model.PagedList;
import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class PullUserGroupsTask<E extends UserItem> extends RealmThreadTask {

  final PullUserGroupsCallback<E> callback;
  final PagedList<app.api.model.Group> groups;

  PullUserGroupsTask(PullUserGroupsCallback<E> callback, PagedList<app.api.model.Group> groups) {
    this.callback = callback;
    this.groups = groups;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    callback.user.mergeGroups(groups, callback.own);
    syncImmediately();

    ArrayList<Group> cachedGroups = callback.user.getGroups(callback.filter);

    post(new PullUserGroupsNotifier(this, event, cachedGroups));
  }
}

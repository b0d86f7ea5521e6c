package com.alrivel.doweing.model2;

import app.api.model.PagedList;
import app.social.sdk.api.model.SocialGroup;
import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

/**
 * Merges the fetched groups; own is passed through to the merge.
 */
final class PullUserGroupsTask<E extends UserItem> extends RealmThreadTask {

  final PullUserGroupsCallback<E> callback;
  final PagedList<SocialGroup> groups;

  PullUserGroupsTask(PullUserGroupsCallback<E> callback, PagedList<SocialGroup> groups) {
    this.callback = callback;
    this.groups = groups;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    callback.user.mergeGroups(groups, callback.own);
    // Synced before reading so the filtered groups include the merge.
    syncImmediately();

    ArrayList<Group> cachedGroups = callback.user.getGroups(callback.filter);

    post(new PullUserGroupsNotifier(this, event, cachedGroups));
  }
}

/*
 * Runnable posted by PullUserGroupsTask: it records the tracker event with the group count,
 * resyncs realtime subscriptions when the user is the own user, and gives the listener the user
 * and the filtered group list.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class PullUserGroupsNotifier implements Runnable {

  final PullUserGroupsTask task;
  final Tracker.Event event;
  final ArrayList list;

  PullUserGroupsNotifier(PullUserGroupsTask task, Tracker.Event event, ArrayList list) {
    this.task = task;
    this.event = event;
    this.list = list;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "pullUserGroups: userId: " + task.callback.userId + ", groupsSize: " + list.size());

    if (task.callback.user.isOwn()) {

      RealtimeGroupManager.getInstance().syncSubscriptions();
    }

    task.callback.listener.onDataReady(null, task.callback.user, list);
  }
}

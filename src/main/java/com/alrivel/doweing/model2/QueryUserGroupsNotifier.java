/*
 * Runnable posted by QueryUserGroupsTask: it records the tracker event with the user id and group
 * count, then gives the listener the user and the locally read groups with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;
import java.util.ArrayList;

final class QueryUserGroupsNotifier implements Runnable {

  final QueryUserGroupsTask task;
  final Tracker.Event event;
  final ArrayList list;

  QueryUserGroupsNotifier(QueryUserGroupsTask task, Tracker.Event event, ArrayList list) {
    this.task = task;
    this.event = event;
    this.list = list;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "queryUserGroups: userId: " + task.userId + ", groupsSize: " + list.size());

    task.listener.onDataReady(null, task.user, list);
  }
}

/*
 * Runnable posted by NewUserGroupTask: it records the tracker event, resyncs realtime
 * subscriptions for the own user, and passes the user and the locally stored group to the
 * listener.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

final class NewUserGroupNotifier implements Runnable {

  final NewUserGroupTask task;
  final Tracker.Event event;
  /**
   * The local Group built by the task, carried separately because the task's own group field holds
   * the server model.
   */
  final Group group;

  NewUserGroupNotifier(NewUserGroupTask task, Tracker.Event event, Group group) {
    this.task = task;
    this.event = event;
    this.group = group;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "newUserGroup: userId: " + task.callback.userId + ", group: " + group);

    if (task.callback.user.isOwn()) {

      RealtimeGroupManager.getInstance().syncSubscriptions();
    }

    task.callback.listener.onDataReady(null, task.callback.user, group);
  }
}

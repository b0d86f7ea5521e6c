/*
 * Runnable that JoinUserGroupTask posts as the last step of the join flow. It records the tracker
 * event, resyncs realtime group subscriptions only when the user is the own user, then hands the
 * listener the user and group with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

final class JoinUserGroupNotifier implements Runnable {

  final JoinUserGroupTask task;
  final Tracker.Event event;

  JoinUserGroupNotifier(JoinUserGroupTask task, Tracker.Event event) {
    this.task = task;
    this.event = event;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "joinUserGroup: userId: " + task.callback.userId + ", group: " + task.callback.group);

    if (task.callback.user.isOwn()) {

      RealtimeGroupManager.getInstance().syncSubscriptions();
    }

    task.callback.listener.onDataReady(null, task.callback.user, task.callback.group);
  }
}

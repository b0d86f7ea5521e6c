/*
 * Runnable posted by QuitUserGroupTask as the last step of leaving a group. It records the tracker
 * event, resyncs realtime subscriptions only for the own user, then passes the listener the user
 * and group with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

final class QuitUserGroupNotifier implements Runnable {

  final QuitUserGroupTask task;
  final Tracker.Event event;

  QuitUserGroupNotifier(QuitUserGroupTask task, Tracker.Event event) {
    this.task = task;
    this.event = event;
  }

  @Override
  public void run() {

    event.record(UserRemote.LOG_TAG, "quitUserGroup: userId: " + task.callback.userId + ", group: " + task.callback.group);

    if (task.callback.user.isOwn()) {

      RealtimeGroupManager.getInstance().syncSubscriptions();
    }

    task.callback.listener.onDataReady(null, task.callback.user, task.callback.group);
  }
}

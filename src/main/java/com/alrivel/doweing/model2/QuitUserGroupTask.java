package com.alrivel.doweing.model2;

import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.util.Tracker;

/**
 * Clears the user's role in the cached group without reading the server reply.
 */
final class QuitUserGroupTask extends RealmThreadTask {

  final QuitUserGroupCallback callback;

  QuitUserGroupTask(QuitUserGroupCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    // The result of updateRole decides whether the realm is synced.
    boolean changeAvailable = callback.group.updateRole(callback.user, MemberRole2.EMPTY);

    // important! sync the realm about existing group's new role
    if (changeAvailable) {

      syncImmediately();

      // realm of the user has been updated about a new role
      callback.user.refresh();
    }


    post(new QuitUserGroupNotifier(this, event));
  }
}

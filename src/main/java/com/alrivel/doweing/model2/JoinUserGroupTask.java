package com.alrivel.doweing.model2;

import app.api.model.JsonResult;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.util.Tracker;

/**
 * Updates the cached membership role from the server reply.
 */
final class JoinUserGroupTask extends RealmThreadTask {

  final JoinUserGroupCallback callback;
  final JsonResult json;

  JoinUserGroupTask(JoinUserGroupCallback callback, JsonResult json) {
    this.callback = callback;
    this.json = json;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    boolean changeAvailable = false;
    // Without a "role" key the cache is left alone, but success is still reported.
    if (json.json.has("role")) {

      MemberRole2 role = MemberRole2.fromValue(json.json.optString("role", null));

      // Only a true result from updateRole leads to a sync.
      changeAvailable = callback.group.updateRole(callback.user, role);
    }

    // important! sync the realm about existing group's new role
    if (changeAvailable) {

      syncImmediately();

      // realm of the user has been updated about a new role
      callback.user.refresh();
    }


    post(new JoinUserGroupNotifier(this, event));
  }
}

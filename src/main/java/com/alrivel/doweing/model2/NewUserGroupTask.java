/*
 * Handles group creation on the RealmWorkerThread: it stores the server's group locally, sets the
 * creating user's role to OWNER, and posts NewUserGroupNotifier with the stored Group.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.util.Tracker;

final class NewUserGroupTask extends RealmThreadTask {

  final NewUserGroupCallback callback;
  final app.api.model.Group group;

  NewUserGroupTask(NewUserGroupCallback callback, app.api.model.Group group) {
    this.callback = callback;
    this.group = group;
  }

  @Override
  public void run() {

    Tracker.Event event = Tracker.newEvent();

    // Looks the group up by its server id first, so a group that is already stored is updated in
    // place rather than created again.
    Group localGroup = Group.findById(group.id, callback.user);

    if (localGroup != null) {

      localGroup.syncFrom(group, callback.user, null, null, false, false);

    } else {

      localGroup = Group.createFromSocial(group, callback.user, null, null, false, false);
    }

    // important! sync the realm about the new/modified group's role
    if (localGroup.updateRole(callback.user, MemberRole2.OWNER)) {

      syncImmediately();

      // realm of the user has been updated about a new role
      callback.user.refresh();
    }


    Group finalGroup = localGroup;

    post(new NewUserGroupNotifier(this, event, finalGroup));
  }
}

/*
 * Worker task that writes a location onto a group member's local record, then posts a Notifier so
 * registered dispatchers hear of it. It returns quietly when the group is not stored or the user
 * record cannot hold a location.
 */
package com.alrivel.doweing.model2;

class PublishTask extends RealmThreadTask {
    final RealtimeGroupManager manager;
    final long groupId;
    final long userId;
    final GeoLocation location;

    PublishTask(RealtimeGroupManager manager, long groupId, long userId, GeoLocation location) {
        this.manager = manager;
        this.groupId = groupId;
        this.userId = userId;
        this.location = location;
    }

    @Override
    public void run() {
        Group group = Group.findById(groupId, null);

        if (group == null) {
            return;
        }

        UserItem user = UserItem.findByIdWithGroup(userId, group);

        if (user instanceof com.alrivel.doweing.model2.UserLocation) {
            // The id passed on comes from the stored record, not from the constructor's userId
            // field.
            final long userId = user.getUserId();

            UserLocation item = (UserLocation) user;
            item.setLocation(location);

            post(new Notifier(this, userId));
        }
    }
}

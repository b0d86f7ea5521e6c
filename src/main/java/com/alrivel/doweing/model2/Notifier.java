/*
 * Runnable that sends one location update to every dispatcher on the task's manager, using the
 * task's group and location with the user id it was built with.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.events.filter.EventDispatcher;

class Notifier implements Runnable {
    final PublishTask task;
    final long userId;

    Notifier(PublishTask task, long userId) {
        this.task = task;
        this.userId = userId;
    }

    @Override
    public void run() {
        for (EventDispatcher listener : task.manager.listeners) {
            listener.dispatchEvent(task.groupId, userId, task.location);
        }
    }
}

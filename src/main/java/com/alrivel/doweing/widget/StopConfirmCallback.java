/*
 * Finishes the dialog-driven stop-all flow. Once check-ins are stopped and isOn is true, it
 * fetches the current user's groups and, on a RealmWorkerThread, turns off every enabled
 * GroupLocation before posting the finish callback. When isOn is false, the finish callback runs
 * at once. Its nested types mirror StopQueryCallback and StopSharingTask, which the popup's
 * stop-all path uses.
 */
package com.alrivel.doweing.widget;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.callback.SwitchListener;

import java.util.ArrayList;

class StopConfirmCallback implements SwitchListener {
    private final StopConfirmListener confirmListener;

    StopConfirmCallback(StopConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onToggle(boolean isOn, final Runnable finishCallback) {
        if (isOn) {
            // The user is reached through the chain of owners back to the action bar's session.
            // With no user, no query is made.
            UserItem user = confirmListener.clickListener.owner.session.getEnvironment();
            if (user != null)
                UserRemote.queryUserGroups(user, null, new GroupsQueryCallback(this, finishCallback));
        } else {
            finishCallback.run();
        }
    }

    /**
     * The listener argument is ignored; only onDone is kept. On an error it runs onDone and
     * returns.
     */
    private static class GroupsQueryCallback implements GenericModelListConsumer<UserItem> {
        private final Runnable onDone;

        GroupsQueryCallback(StopConfirmCallback listener, Runnable onDone) {
            this.onDone = onDone;
        }

        @Override
        public void onDataReady(ApiError error, UserItem user, ArrayList<Group> models) {
            if (error != null) {
                onDone.run();
                return;
            }
            new RealmWorkerThread(new StopTask(this, models)).start();
        }

        /**
         * Runs on the worker thread started in onDataReady, holding the raw list fetched for the
         * user.
         */
        private static class StopTask extends RealmThreadTask {
            private final GroupsQueryCallback owner;
            private final ArrayList groups;

            StopTask(GroupsQueryCallback owner, ArrayList groups) {
                this.owner = owner;
                this.groups = groups;
            }

            @Override
            public void run() {
                for (Group group : (ArrayList<Group>) groups) {
                    if (group instanceof GroupLocation) {
                        GroupLocation location = (GroupLocation) group;
                        // Only enabled groups are written, so groups that are already disabled
                        // stay untouched.
                        if (location.isEnabled())
                            location.setEnabled(false);
                    }
                }

                // onDone goes to post only after every group has been visited.
                post(owner.onDone);
            }
        }
    }
}

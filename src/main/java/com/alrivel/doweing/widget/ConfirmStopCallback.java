/*
 * Reacts to the result of stopping all check-ins from the popup. When isOn is true and a user
 * environment exists, it fetches that user's groups and hands them to StopQueryCallback, which
 * later runs finishCallback. When isOn is false, it runs finishCallback at once.
 */
package com.alrivel.doweing.widget;

import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.callback.SwitchListener;

class ConfirmStopCallback implements SwitchListener {
    private final ShareActionListener listener;

    ConfirmStopCallback(ShareActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onToggle(boolean isOn, final Runnable finishCallback) {
        if (isOn) {
            UserItem user = listener.owner.session.getEnvironment();
            if (user != null)
                UserRemote.queryUserGroups(user, null, new StopQueryCallback(this, finishCallback));
        } else {
            finishCallback.run();
        }
    }
}

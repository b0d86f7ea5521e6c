/*
 * Turns the actions pressed on a point check-in notification into a check-in. "later" only
 * dismisses the notification. "check_in" dismisses it and then runs a chain of asynchronous
 * lookups: the point by pin id, then the point's group, then the user, each answered by a nested
 * callback that keeps what the earlier steps fetched. The chain ends in handleCheckIn, which
 * validates the point and checks connectivity before posting a check-in comment. On success it
 * checks connectivity again and posts a text message to the group. All state travels through the
 * callback fields rather than through the receiver.
 */
package com.alrivel.doweing.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.data.callback.LinkAttachmentConsumer;
import com.alrivel.doweing.data.callback.LinkSimpleConsumer;
import com.alrivel.doweing.data.callback.ModelItemConsumer;
import com.alrivel.doweing.data.callback.ModelSingleConsumer;
import com.alrivel.doweing.data.callback.NodeNotifier;
import com.alrivel.doweing.enums.EventType;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ToastHelper;

public class AppNotificationReceiver extends BroadcastReceiver {
    public static final String TAG = AppNotificationReceiver.class.getSimpleName();

    private NotificationHelper notificationHelper;

    public AppNotificationReceiver() {
        notificationHelper = NotificationHelper.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Action Check
        String action = intent.getAction();
        if (action == null) return;
        // Notification ID
        int notificationId = intent.getIntExtra("notification_id", 0);

        if (action.equals("later")) {
            Logger.debug(TAG, "Action Later: notification_id = " + notificationId);
            // Dismiss notification
            notificationHelper.cancel(notificationId);

        } else if (action.equals("check_in")) {
            Logger.debug(TAG, "Action Check-In: notification_id = " + notificationId);
            // Dismiss notification
            notificationHelper.cancel(notificationId);
            // Fetch IDs
            long pinId = intent.getLongExtra("pin_id", -1L);
            long userId = intent.getLongExtra("user_id", -1L);

            // The -1 values are the getLongExtra defaults for missing extras; the user gets a
            // failure toast instead of the lookup chain. An id of 0 is not rejected here.
            if (pinId == -1 || userId == -1) {
                ToastHelper.showToast(context, context.getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT).show();
                return;
            }

            // Results arrive asynchronously through CheckInCallback, then PinUserCallback, then
            // CheckInResultCallback, which finally calls handleCheckIn with everything fetched.
            PointManager.queryPoint(pinId, new CheckInCallback(this, userId, context));
        }

    }

    /**
     * Checks run in a fixed order so the user sees a single toast: already checked in, then
     * outside the valid period, then out of range. Range and period are computed first but only
     * matter after the already-checked-in test passes. Only a point that passes all three reaches
     * the connectivity check.
     */
    final void handleCheckIn(Context context, Group group, PointModel point, UserItem user) {
        Tracker.start();
        // Precondition Check
        if (point == null) {
            return;
        }

        // Condition Check
        boolean isInRange = SpeedCamManager.isInRange(point);
        boolean isInPeriod = SpeedCamManager.isWithinValidPeriod(point);

        // Feedback
        if (SpeedCamManager.hasPinWithId(point, user.getUserId())) {
            ToastHelper.showToast(context, context.getString(R.string.title_checked_in), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isInPeriod) {
            ToastHelper.showToast(context, context.getString(R.string.point_checkin_card_not_in_period), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isInRange) {
            ToastHelper.showToast(context, context.getString(R.string.point_checkin_card_not_in_range), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check Connectivity
        ConnectionReceiver.checkConnectivity(context, new NetworkCheckCallback(this, point, context, user, group));
    }

    /**
     * First link of the lookup chain; it keeps the user id and context for the later steps and
     * receives the point.
     */
    class CheckInCallback implements LinkSimpleConsumer {
        final long userId;
        final Context context;
        final AppNotificationReceiver receiver;

        CheckInCallback(AppNotificationReceiver receiver, long userId, Context context) {
            this.receiver = receiver;
            this.userId = userId;
            this.context = context;
        }

        @Override
        public void onDataReady(ApiError error, PointModel object) {
            // A lookup error ends the chain with no toast; the notification was already dismissed.
            if (error != null) {
                return;
            }
            // The group is looked up from the point's own group id, not from an intent extra.
            GroupApi.queryGroup(object.getGroupId(), new PinUserCallback(this, object));
        }

        class PinUserCallback implements ModelSingleConsumer<Group> {
            final PointModel pointModel;
            final CheckInCallback checkInCallback;

            PinUserCallback(CheckInCallback checkInCallback, PointModel pointModel) {
                this.checkInCallback = checkInCallback;
                this.pointModel = pointModel;
            }

            @Override
            public void onDataReady(ApiError error, Group object) {
                if (error != null) {
                    return;
                }
                // The user id comes from the outer callback, which took it from the intent extra.
                UserRemote.queryUser(checkInCallback.userId, new CheckInResultCallback(this, object));
            }

            class CheckInResultCallback implements NodeNotifier {
                final PinUserCallback pinUserCallback;
                final Group group;

                CheckInResultCallback(PinUserCallback pinUserCallback, Group group) {
                    this.pinUserCallback = pinUserCallback;
                    this.group = group;
                }

                @Override
                public void onDataReady(ApiError error, UserItem object) {
                    if (error != null) {
                        return;
                    }
                    PinUserCallback pinUser = pinUserCallback;
                    CheckInCallback checkIn = pinUser.checkInCallback;
                    // Hands the group, point and user fetched by the three steps to the receiver's
                    // validation.
                    checkIn.receiver.handleCheckIn(checkIn.context, group, pinUser.pointModel, object);
                }
            }
        }
    }

    class NetworkCheckCallback implements ConnectionReceiver.ConnectionListener {

        final PointModel pointModel;
        final Context context;
        final UserItem userItem;
        final Group group;

        NetworkCheckCallback(AppNotificationReceiver receiver,
                             PointModel point,
                             Context context, UserItem user, Group group) {
            this.pointModel = point;
            this.context = context;
            this.userItem = user;
            this.group = group;
        }

        @Override
        public void onConnectionChecked(boolean connected) {
            // When connected, builds the comment parameters from the first entry of
            // CheckInComment.METHODS and posts them as a new comment on the point; the result goes
            // to ManualCheckInResultListener.
            if (connected) {
                // New Check-In Comment
                String comment = CheckInComment.buildCheckInParams(CheckInComment.METHODS[0]);
                // Create check-in
                PointManager.newPointComment(pointModel, comment, new ManualCheckInResultListener(this));

            } else {
                ToastHelper.showToast(context, context.getString(R.string.msg_no_network), Toast.LENGTH_SHORT).show();

            }
        }

        class ManualCheckInResultListener implements LinkAttachmentConsumer {

            final NetworkCheckCallback networkCheckCallback;

            ManualCheckInResultListener(NetworkCheckCallback networkCheckCallback) {
                this.networkCheckCallback = networkCheckCallback;
            }

            @Override
            public void onDataReady(ApiError error, PointModel parentObj, CommentItem object) {
                Tracker.start();
                // Success is the absence of an error; the returned point, not the stored one,
                // supplies the title and id for the message.
                if (error == null) {
                    ToastHelper.showToast(networkCheckCallback.context, networkCheckCallback.context.getString(R.string.msg_manual_check_in_success), Toast.LENGTH_SHORT).show();

                    // Send Message
                    StringBuilder messageBuilder = new StringBuilder(networkCheckCallback.userItem.getDisplayName())
                            .append(" 在「").append(parentObj.getTitle()).append("」")
                            .append("手動簽到").append(" [").append(parentObj.getId()).append("]");
                    // The message joins the user's display name, the point title in corner
                    // brackets, a fixed phrase and the point id in square brackets; for name
                    // "Amy", title "Park" and id 42 it is "Amy 在「Park」手動簽到 [42]". Connectivity is
                    // checked again before sending.
                    ConnectionReceiver.checkConnectivity(networkCheckCallback.context, new SendMessageCallback(this, messageBuilder));

                } else {
                    ToastHelper.showToast(networkCheckCallback.context, networkCheckCallback.context.getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT).show();

                }
            }

            class SendMessageCallback implements ConnectionReceiver.ConnectionListener {
                final StringBuilder messageBuilder;
                final ManualCheckInResultListener listener;

                SendMessageCallback(ManualCheckInResultListener listener, StringBuilder messageBuilder) {
                    this.listener = listener;
                    this.messageBuilder = messageBuilder;
                }

                @Override
                public void onConnectionChecked(boolean connected) {
                    if (connected) {
                        // Sent as a TEXT event to the group kept by NetworkCheckCallback; the
                        // response callback is empty, so the outcome is not used.
                        GroupApi.newGroupMessage(listener.networkCheckCallback.group,
                                false, EventType.TEXT, messageBuilder.toString(),
                                null, new ModelItemConsumer<Group>() {
                                    @Override
                                    public void onDataReady(ApiError error, Group groupItem, Message2 messageItem) {

                                    }
                                });
                    }
                }
            }

        }
    }
}

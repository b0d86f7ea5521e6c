/*
 * Pairs a button label with the PendingIntent that NotificationHelper adds as a notification
 * action.
 */
package com.alrivel.doweing.notification;

import android.app.PendingIntent;

public class NotificationAction {
    String label;
    PendingIntent intent;

    public NotificationAction(String label, PendingIntent intent) {
        this.label = label;
        this.intent = intent;
    }
}

/*
 * Shows the Notification carried in an incoming broadcast through NotificationManagerCompat,
 * unless an earlier receiver in an ordered broadcast has changed the result code.
 */
package com.cyvetix.pdfmerge.receivers;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class NetworkNotificationReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {

    // Make sure the receiver hasn't been aborted
    if (getResultCode() != Activity.RESULT_OK) return;

    // Used as the notification id, defaulting to 0 when the extra is missing; a repeated id
    // replaces the notification already shown.
    int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
    Notification notification = intent.getParcelableExtra("NOTIFICATION");

    if (notification != null) {
      NotificationManagerCompat mng = NotificationManagerCompat.from(context);
      mng.notify(requestCode, notification);
    }
  }
}

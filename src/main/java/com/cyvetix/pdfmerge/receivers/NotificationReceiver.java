/*
 * Shows the Notification carried in a broadcast through the platform NotificationManager, first
 * registering a high-importance channel on Android O and later; any exception is caught and logged
 * to Crashlytics instead of escaping the receiver.
 */
package com.cyvetix.pdfmerge.receivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class NotificationReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {

    Fabric.with(context, new Crashlytics());

    try {
      // Make sure the receiver hasn't been aborted
      if (getResultCode() != Activity.RESULT_OK) return;

      int requestCode = intent.getIntExtra("REQUEST_CODE", 0);

      // A missing or unparcelable extra yields null, and then nothing is posted.
      Notification notification = intent.getParcelableExtra("NOTIFICATION");

      if (notification != null) {
        NotificationManager mng =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // The channel id and its visible name are both Conversions; creating a channel whose id
          // already exists leaves the existing channel in place, so repeating this on every
          // broadcast is harmless.
          NotificationChannel notificationChannel =
              new NotificationChannel("Conversions", "Conversions",
                  NotificationManager.IMPORTANCE_HIGH);
          if (mng != null) {
            mng.createNotificationChannel(notificationChannel);
          }
        }

        if (mng != null) mng.notify(requestCode, notification);
      }
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }
}

/*
 * Handles Firebase Cloud Messaging traffic for server-side merge tasks: a refreshed token is kept
 * in AppPreferences, and each data message is matched by its taskId to an OutputFile held in
 * AppState. On SUCCEED the entry gets the result URL and its new status, and merge durations are
 * logged. The entry is then stored through AppPreferences, a UI refresh broadcast goes out and
 * RetryScheduler schedules the download. On FAILED, a denied storage permission or a missing file
 * name, the entry gets status 5, the in-process flag is cleared and a failure notification is sent
 * as an ordered broadcast. Outcomes are logged to both Answers and Firebase Analytics under
 * parallel event names.
 */
package com.cyvetix.pdfmerge.services;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyvetix.pdfmerge.R;
import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.FileUtils;
import com.cyvetix.pdfmerge.model.OutputFile;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.conversion.RetryScheduler;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * The token goes to the server when a merge task is registered (UploadHelper).
   */
  @Override public void onNewToken(String token) {
    new AppPreferences(this).setFToken(token);
  }

  @Override public void onMessageReceived(RemoteMessage remoteMessage) {

    // Only data payloads are processed; a message with an empty data map is ignored.
    if (remoteMessage.getData().size() > 0) {
      handleMergeResult(remoteMessage.getData());
    }
  }

  /**
   * Reads result, status and taskId from the data map, finds the tracked OutputFile and branches
   * on the status; a taskId that matches no entry leaves everything untouched and logs nothing.
   */
  private void handleMergeResult(Map<String, String> message) {

    Fabric.with(this,new Crashlytics());

    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

    int status;

    // The data map carries the result (the merged file's URL), status and taskId entries
    String url = message.get("result");
    String statusName = message.get("status");

    // Any status name other than SUCCEED, FAILED included, maps to 5; SUCCEED maps to 3.
    status = (statusName.equals("SUCCEED")) ? 3 : 5;

    String taskId = message.get("taskId");

    // The list belongs to the shared AppState instance, so changes made to the matched entry below
    // are also seen through that list.
    ArrayList<OutputFile> outputFileList = AppState.getInstance(this).getOutputFiles();

    OutputFile outputFile = null;
    int index = 0;

    // The loop does not stop at the first match: if two entries share the taskId, the later one
    // and its position are used, and that position is later reused as the notification request
    // code.
    for (int i = 0; i < outputFileList.size(); i++) {
      if (outputFileList.get(i).getTaskId().equals(taskId)) {
        outputFile = outputFileList.get(i);
        index = i;
      }
    }

    if (outputFile != null) {

      AppPreferences preferences = new AppPreferences(this);

      // The server-output success event is logged once to the general Merges event and, for
      // subscribers, again to the paid event.
      if (statusName.equals("SUCCEED")) {

        Answers.getInstance()
            .logCustom(new CustomEvent("Merges").putCustomAttribute("Server output", "Success"));

        mFirebaseAnalytics.logEvent("A_Merges",
            FileUtils.buildBundle("Server_Output", "Success", null, null));

        if (preferences.isUserSubscribed()) {

          Answers.getInstance().logCustom(
              new CustomEvent("Merges Paid").putCustomAttribute("Server output", "Success"));

          mFirebaseAnalytics.logEvent("A_Merges_Paid",
              FileUtils.buildBundle("Server_Output", "Success", null, null));
        }

        // Runtime storage permission only exists from Android M onward, so older devices go to the
        // equivalent branch further down without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

          if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              == PackageManager.PERMISSION_GRANTED) {

            String name = outputFile.getName();

            // A null name is handled like unavailable storage: the else branch fails the entry
            // instead of scheduling a download.
            if (name != null) {

              // status is always 3 here, because this branch is only reached on SUCCEED; both
              // values are set before updateOutputFile so the stored entry carries them.
              outputFile.setFileUrl(url);
              outputFile.setStatus(status);

              long finishTime = System.currentTimeMillis();

              // The timing copy is looked up in preferences by extraInfo rather than by taskId; if
              // nothing matches, no duration is logged and downloadStartedAt is left unchanged.
              OutputFile item = FileUtils.findItemById(outputFile.getExtraInfo(),
                  preferences.getOutputFiles());

              if (item != null) {

                if (preferences.isUserSubscribed()) {

                  // Subscribers get the duration in whole seconds: a start 90,500 ms before
                  // finishTime logs 90, because integer division truncates.
                  Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute(
                      "Merge time paid (sec)",
                      (finishTime - item.getConversionStartedAt()) / 1000));

                  Bundle bundle = new Bundle();
                  bundle.putLong("Merge_time_paid", (finishTime - item.getConversionStartedAt()) / 1000);
                  mFirebaseAnalytics.logEvent("A_Time_Frames", bundle);

                  outputFile.setDownloadStartedAt(System.currentTimeMillis());
                } else {

                  // Free users get whole minutes instead: the same 90,500 ms gives 1, and anything
                  // under 60,000 ms gives 0.
                  Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute(
                      "Merge time free (min)",
                      (finishTime - item.getConversionStartedAt()) / 60000));

                  Bundle bundle = new Bundle();
                  bundle.putLong("Merge_time_free", (finishTime - item.getConversionStartedAt()) / 60000);
                  mFirebaseAnalytics.logEvent("A_Time_Frames", bundle);

                  outputFile.setDownloadStartedAt(System.currentTimeMillis());
                }
              }

              // The entry is stored before the refresh broadcast goes out, so any receiver of that
              // broadcast that reloads preferences finds the updated entry.
              preferences.updateOutputFile(outputFile);

              // Only receivers holding the com.cyvetix.pdfmerge.PRIVATE permission get this
              // broadcast.
              sendBroadcast(new Intent("com.cyvetix.pdfmerge.ACTION_REFRESH_UI"),
                  "com.cyvetix.pdfmerge.PRIVATE");

              // The download is not started here; it is handed to RetryScheduler as scheduled
              // work.
              new RetryScheduler(this).scheduleDownloadWork();
            } else {
              // onMessageReceived runs off the main thread, so the Toast is posted to a Handler on
              // the main looper.
              new Handler(getMainLooper()).post(new Runnable() {
                @Override public void run() {
                  Toast.makeText(MyFirebaseMessagingService.this,
                      getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                }
              });
              Notification notification = FileUtils.buildFailureNotification(MyFirebaseMessagingService.this,
                  outputFile.getName(), getString(R.string.failed_to_convert));
              // The failure notification goes out as an ordered broadcast rather than straight to
              // the notification manager, so a receiver earlier in the chain can suppress it by
              // changing the result code.
              broadcastNotification(index, notification);

              // 5 is the same value a non-SUCCEED message produces, so this entry ends up in the
              // same state as a server-side failure.
              outputFile.setStatus(5);
              preferences.updateOutputFile(outputFile);

              // Every failure path clears the in-process flag, while the success path leaves it as
              // it is.
              preferences.setFileInProcess(false);

              Answers.getInstance().logCustom(new CustomEvent("Merges").putCustomAttribute("Output",
                  "Fail").putCustomAttribute("Failure reason", "Storage not available"));

              mFirebaseAnalytics.logEvent("A_Merges",
                  FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage not available"));

              // The user tier is logged as a separate Merges event, not as another attribute on
              // the failure event.
              if (preferences.isUserSubscribed()) {

                Answers.getInstance()
                    .logCustom(new CustomEvent("Merges").putCustomAttribute("Users", "Paying"));

                mFirebaseAnalytics.logEvent("A_Merges", FileUtils.buildBundle("Users", "Paying", null, null));
              } else {
                Answers.getInstance()
                    .logCustom(new CustomEvent("Merges").putCustomAttribute("Users", "Free"));

                mFirebaseAnalytics.logEvent("A_Merges", FileUtils.buildBundle("Users", "Free", null, null));
              }
            }
          } else {
            // When permission is denied, handling is the same as for unavailable storage; only the
            // Toast text and the logged failure reason differ.
            new Handler(getMainLooper()).post(new Runnable() {
              @Override public void run() {
                Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.permission_denied),
                    Toast.LENGTH_LONG).show();
              }
            });
            Notification notification = FileUtils.buildFailureNotification(MyFirebaseMessagingService.this,
                outputFile.getName(), getString(R.string.failed_to_convert));
            broadcastNotification(index, notification);

            outputFile.setStatus(5);
            preferences.updateOutputFile(outputFile);

            preferences.setFileInProcess(false);

            Answers.getInstance().logCustom(new CustomEvent("Merges").putCustomAttribute("Output",
                "Fail").putCustomAttribute("Failure reason", "Storage permission"));

            mFirebaseAnalytics.logEvent("A_Merges",
                FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage permission"));

            if (preferences.isUserSubscribed()) {

              Answers.getInstance()
                  .logCustom(new CustomEvent("Merges").putCustomAttribute("Users", "Paying"));

              mFirebaseAnalytics.logEvent("A_Merges", FileUtils.buildBundle("Users", "Paying", null, null));
            } else {
              Answers.getInstance()
                  .logCustom(new CustomEvent("Merges").putCustomAttribute("Users", "Free"));

              mFirebaseAnalytics.logEvent("A_Merges", FileUtils.buildBundle("Users", "Free", null, null));
            }
          }
        } else {
          // Devices before M run the same steps as the permission-granted branch above, so a
          // change to one branch must be mirrored in the other.
          String name = outputFile.getName();
          if (name != null) {
            outputFile.setFileUrl(url);
            outputFile.setStatus(status);

            long finishTime = System.currentTimeMillis();
            OutputFile item = FileUtils.findItemById(outputFile.getExtraInfo(),
                preferences.getOutputFiles());

            if (item != null) {

              if (preferences.isUserSubscribed()) {

                Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute(
                    "Merge time paid (sec)", (finishTime - item.getConversionStartedAt()) / 1000));

                Bundle bundle = new Bundle();
                bundle.putLong("Merge_time_paid", (finishTime - item.getConversionStartedAt()) / 1000);
                mFirebaseAnalytics.logEvent("A_Time_Frames", bundle);

                outputFile.setDownloadStartedAt(System.currentTimeMillis());
              } else {

                Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute(
                    "Merge time free (min)", (finishTime - item.getConversionStartedAt()) / 60000));

                Bundle bundle = new Bundle();
                bundle.putLong("Merge_time_free", (finishTime - item.getConversionStartedAt()) / 60000);
                mFirebaseAnalytics.logEvent("A_Time_Frames", bundle);

                outputFile.setDownloadStartedAt(System.currentTimeMillis());
              }
            }

            preferences.updateOutputFile(outputFile);

            sendBroadcast(new Intent("com.cyvetix.pdfmerge.ACTION_REFRESH_UI"),
                "com.cyvetix.pdfmerge.PRIVATE");

            new RetryScheduler(this).scheduleDownloadWork();
          } else {
            new Handler(getMainLooper()).post(new Runnable() {
              @Override public void run() {
                Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.storage_not_available),
                    Toast.LENGTH_LONG).show();
              }
            });
            Notification notification = FileUtils.buildFailureNotification(MyFirebaseMessagingService.this,
                outputFile.getName(), getString(R.string.failed_to_convert));
            broadcastNotification(index, notification);

            outputFile.setStatus(5);
            preferences.updateOutputFile(outputFile);

            preferences.setFileInProcess(false);

            Answers.getInstance().logCustom(new CustomEvent("Merges").putCustomAttribute("Output",
                "Fail").putCustomAttribute("Failure reason", "Storage not available"));

            mFirebaseAnalytics.logEvent("A_Merges",
                FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage not available"));

            if (preferences.isUserSubscribed()) {

              Answers.getInstance()
                  .logCustom(new CustomEvent("Merges").putCustomAttribute("Users", "Paying"));

              mFirebaseAnalytics.logEvent("A_Merges", FileUtils.buildBundle("Users", "Paying", null, null));
            } else {
              Answers.getInstance()
                  .logCustom(new CustomEvent("Merges").putCustomAttribute("Users", "Free"));

              mFirebaseAnalytics.logEvent("A_Merges", FileUtils.buildBundle("Users", "Free", null, null));
            }
          }
        }
      } else {
        // A status that is neither SUCCEED nor FAILED matches no branch, so the entry is left as
        // it is, with no notification and no logging.
        if (statusName.equals("FAILED")) {

          Notification notification = FileUtils.buildFailureNotification(MyFirebaseMessagingService.this,
              outputFile.getName(), getString(R.string.failed_to_convert));

          broadcastNotification(index, notification);

          // status is 5 here, since statusName is FAILED.
          outputFile.setStatus(status);
          preferences.updateOutputFile(outputFile);

          preferences.setFileInProcess(false);

          Answers.getInstance().logCustom(
              new CustomEvent("Merges").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason",
                  "Merge"));

          mFirebaseAnalytics.logEvent("A_Merges",
              FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Merge"));

          // FAILED logs both a Merge failure reason and a Fail server output, and subscribers get
          // both again under Merges Paid.
          Answers.getInstance()
              .logCustom(new CustomEvent("Merges").putCustomAttribute("Server output", "Fail"));

          mFirebaseAnalytics.logEvent("A_Merges",
              FileUtils.buildBundle("Server_Output", "Fail", null, null));

          if (preferences.isUserSubscribed()) {

            Answers.getInstance()
                .logCustom(new CustomEvent("Merges").putCustomAttribute("Users", "Paying"));

            mFirebaseAnalytics.logEvent("A_Merges", FileUtils.buildBundle("Users", "Paying", null, null));

            Answers.getInstance()
                .logCustom(new CustomEvent("Merges Paid").putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Merge"));

            mFirebaseAnalytics.logEvent("A_Merges_Paid",
                FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Merge"));

            Answers.getInstance()
                .logCustom(new CustomEvent("Merges Paid").putCustomAttribute("Server output", "Fail"));

            mFirebaseAnalytics.logEvent("A_Merges_Paid",
                FileUtils.buildBundle("Server_Output", "Fail", null, null));
          } else {
            Answers.getInstance()
                .logCustom(new CustomEvent("Merges").putCustomAttribute("Users", "Free"));

            mFirebaseAnalytics.logEvent("A_Merges", FileUtils.buildBundle("Users", "Free", null, null));
          }
        }
      }
    }
  }

  /**
   * Sends an ordered broadcast restricted to the PRIVATE permission, with RESULT_OK as the initial
   * result code and no final result receiver. Receivers run in priority order, and those that
   * check for RESULT_OK, as the notification receivers here do, post only if no earlier receiver
   * changed it.
   */
  void broadcastNotification(int index, Notification notification) {
    final Intent broadcastIntent = new Intent("com.cyvetix.pdfmerge.ACTION_SHOW_NOTIFICATION");
    // REQUEST_CODE carries the list index, which the notification receivers use as the
    // notification id, so failures for the same index replace each other's notification.
    broadcastIntent.putExtra("REQUEST_CODE", index);
    broadcastIntent.putExtra("NOTIFICATION", notification);
    broadcastIntent.putExtra("intent_status", "failed");
    sendOrderedBroadcast(broadcastIntent, "com.cyvetix.pdfmerge.PRIVATE", null, null,
        Activity.RESULT_OK, null, null);
  }
}

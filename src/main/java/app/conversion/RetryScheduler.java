/*
 * Downloads the output files that AppState holds at status 3, one after another, then reports each
 * result. downloadPending resets and broadcasts progress, then takes one of three paths: a toast
 * when storage write permission is denied, a save to preferences when the item is missing from the
 * saved list, or a download through PdfServiceClient. setDownloadResult sets the item's status,
 * saves it and records currentIndex. The success or failure notification then reads currentIndex
 * as its request code, so that call must come first. scheduleDownloadWork is a separate entry
 * point that clears the converting flag and enqueues a one-time DownloadWorker job.
 */
package app.conversion;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.pdfmerge.R;
import com.cyvetix.pdfmerge.activities.MainActivityTemp;
import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.FileUtils;
import com.cyvetix.pdfmerge.model.OutputFile;
import com.cyvetix.pdfmerge.workers.DownloadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import app.network.PdfServiceClient;
import io.fabric.sdk.android.Fabric;

public class RetryScheduler {
    private Context context;
    private AppPreferences settings;
    private PdfServiceClient downloader;
    /**
     * Read once in the constructor; downloadPending iterates this same reference, and its
     * positions become notification request codes.
     */
    private ArrayList<OutputFile> items;
    /**
     * Index last passed to setDownloadResult; both notification methods read this rather than
     * their index argument, so it must be set before they run.
     */
    private int currentIndex;

    private FirebaseAnalytics analytics;


    public RetryScheduler(Context context) {
        this.context = context;
        settings = new AppPreferences(this.context);
        downloader = new PdfServiceClient(this.context);
        items = AppState.getInstance(this.context).getOutputFiles();

        // Sets up the Crashlytics kit that the Crashlytics.log calls below write to.
        Fabric.with(context, new Crashlytics());

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(context);
    }


    /**
     * Request code 1 keeps this intent apart from the failure intents (request code 0) that open
     * the same activity, so a later failure does not replace its extras under FLAG_UPDATE_CURRENT.
     */
    private void showSuccessNotification(int index) {
        Intent intent = new Intent(context, MainActivityTemp.class);
        intent.putExtra("SUCCESSFUL_NOTIFICATION", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Conversions")
                        .setSmallIcon(R.drawable.ic_stat_download)
                        .setColor(ContextCompat.getColor(context, R.color.light_green))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_download))
                        .setTicker(context.getString(R.string.conversion_complete))
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentTitle(context.getString(R.string.conversion_complete))
                        .setContentText(items.get(index).getName() + " " + context.getString(R.string.is_ready))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        Crashlytics.log("DownloadingHelper send notification for successful download, filename" +
                items.get(index).getName());

        // currentIndex equals index here, because downloadPending calls setDownloadResult(result,
        // i) just before this method.
        postNotification(currentIndex, notificationBuilder.build());

    }

    /**
     * Acts only on items at status 3 and leaves all others untouched; downloadFile returns its
     * outcome directly, so each item is handled in full before the loop moves on.
     */
    public void downloadPending() {
        if (items.size() == 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getStatus() == 3) {
                // The shared progress is reset to 0 and broadcast as the string "0" with the
                // item's task id; only receivers holding the private permission get it.
                AppState.getInstance(context).setProgress(0);
                Intent progressIntent = new Intent("com.cyvetix.pdfmerge.ACTION_DOWNLOAD_PROGRESS");
                progressIntent.putExtra("progress_status_download", "0");
                progressIntent.putExtra("progress_job_id", items.get(i).getTaskId());
                context.sendBroadcast(progressIntent, "com.cyvetix.pdfmerge.PRIVATE");
                // Runtime permissions exist only from API 23 (M), so older devices skip this check
                // and go straight to the download path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_DENIED) {
                    // The toast is posted to the main looper so it can be shown even when this
                    // runs on a worker thread; the item's status is not changed, so it stays at 3.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.permission_denied_download), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {

                    ArrayList<OutputFile> outputFiles = settings.getOutputFiles();
                    boolean contains = false;
                    // Matches on extra info by equals over the whole saved list; any single match
                    // sets contains, and the loop does not stop early.
                    for (int j = 0; j < outputFiles.size(); j++) {
                        if (items.get(i).getExtraInfo().equals(outputFiles.get(j).getExtraInfo())) {
                            contains = true;
                        }
                    }

                    // Items missing from the saved list are only stored, not downloaded
                    if (!contains) {
                        // The status stays at 3 here, because only setDownloadResult changes it.
                        settings.updateOutputFile(items.get(i));
                    } else {

                        Crashlytics.log("DownloadingHelper starting download, filename:" + items.get(i).getName());
                        boolean result = downloader.downloadFile(items.get(i));
                        Crashlytics.log("DownloadingHelper download of: " + items.get(i).getName() + " | status: " + result);

                        // Must run before the notification calls below, since it sets the
                        // currentIndex they use as request code.
                        setDownloadResult(result, i);

                        if (result) {
                            showSuccessNotification(i);
                            // Each success logs a "Conversions" event to Answers and an
                            // "A_Conversions" event to Firebase; for a subscribed user it also
                            // logs a second pair, "Conversions Paid" and "A_Conversions_Paid".
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Success"));
                            // Firebase
                            analytics.logEvent("A_Conversions",
                                    FileUtils.buildBundle("Output", "Success", null, null));
                            if (settings.isUserSubscribed()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                        .putCustomAttribute("Output", "Success"));
                                analytics.logEvent("A_Conversions_Paid",
                                        FileUtils.buildBundle("Output", "Success", null, null));
                            }
                        } else {
                            // A failed download is logged the same way, with "Fail" and a failure
                            // reason of "Download" added to each event.
                            showFailureNotification(i);
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Download"));
                            // Firebase
                            analytics.logEvent("A_Conversions",
                                    FileUtils.buildBundle("Output", "Fail",
                                            "Failure_reason", "Download"));
                            if (settings.isUserSubscribed()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Download"));
                                // Firebase
                                analytics.logEvent("A_Conversions_Paid",
                                        FileUtils.buildBundle("Output", "Fail",
                                                "Failure_reason", "Download"));
                            }
                        }
                    }
                }

                // Runs for every status-3 item, whether the toast, the save or the download path
                // was taken.
                settings.setFileInProcess(false);
            }

        }
    }

    /**
     * Matches postNotification but adds intent_status "failed"; it is sent as an ordered broadcast
     * starting at RESULT_OK with no final receiver, so receivers run one at a time.
     */
    private void broadcastNotification(int requestCode, Notification notification) {
        Intent intent = new Intent("com.cyvetix.pdfmerge.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(intent, "com.cyvetix.pdfmerge.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    public void scheduleDownloadWork() {
        // a new download: a cancel of an earlier one no longer applies (see setDownloadResult)
        AppState.getInstance(context).setConverting(false);
        OneTimeWorkRequest downloadWork = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .addTag("download_worker")
                .build();

        // Each call enqueues a new request, not unique work, so repeated calls queue several jobs;
        // the "download_worker" tag lets WorkManager query or cancel them as a group.
        WorkManager.getInstance().enqueue(downloadWork);
    }

    /**
     * Status becomes 4 only when the download succeeded and AppState is not converting (the flag a
     * cancelled download sets). Every other case, including a success after a cancel, becomes 9.
     * The item is saved and currentIndex is updated either way.
     */
    private void setDownloadResult(boolean result, int index) {

        // Example: result true with converting false gives 4, result true with converting true
        // gives 9, and result false gives 9.
        if (result && !AppState.getInstance(context).isConverting()) {

            items.get(index).setStatus(4);

        } else {
            items.get(index).setStatus(9);

        }


        // Saves the item whether or not the download succeeded, so the new status is kept.
        settings.updateOutputFile(items.get(index));
        currentIndex = index;

    }

    private void showFailureNotification(int index) {
        // Request code 0 with a plain intent and no extras; FLAG_UPDATE_CURRENT makes later
        // failures reuse this same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivityTemp.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.ic_stat_error)
                .setColor(ContextCompat.getColor(context, R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_download))
                .setTicker(context.getString(R.string.download_failed_c))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentTitle(context.getString(R.string.download_failed_c))
                .setContentText(items.get(index).getName() + " " + context.getString(R.string.failed_to_download))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        Crashlytics.log("DownloadingHelper send notification for failed download, filename" +
                items.get(index).getName());
        // Sent through broadcastNotification, which marks the intent as failed, with currentIndex
        // as the request code.
        broadcastNotification(currentIndex, notificationBuilder.build());

    }


    /**
     * Used for success notifications; it sends the same ordered broadcast but without the
     * intent_status extra.
     */
    private void postNotification(int requestCode, Notification notification) {
        Intent intent = new Intent("com.cyvetix.pdfmerge.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("NOTIFICATION", notification);
        context.sendOrderedBroadcast(intent, "com.cyvetix.pdfmerge.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }




}

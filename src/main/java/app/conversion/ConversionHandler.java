/*
 * Handles the outcome of one server-side conversion, identified by its index in the conversions
 * list. On success onConverted gives the entry a unique .pdf name, saves it through
 * AppPreferences, broadcasts a UI refresh and queues a DownloadWorker. Every failure path (missing
 * storage permission, no usable name, a stuck conversion, a server failure) instead sends a
 * failure notification through broadcastNotification, saves the entry with status 5 and clears the
 * file-in-process flag. Each outcome is logged to Answers and Firebase Analytics, with an extra
 * "Paid" event for subscribed users. scheduleOnePoll is static and uses no instance state.
 */
package app.conversion;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.pdfmerge.R;
import com.cyvetix.pdfmerge.activities.MainActivityTemp;
import com.cyvetix.pdfmerge.jobs.OnePollJob;
import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.FileUtils;
import com.cyvetix.pdfmerge.model.OutputFile;
import com.cyvetix.pdfmerge.workers.DownloadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class ConversionHandler {

    /**
     * Entries indexed by the i parameter of every public instance method, so i must be a valid
     * index here or the call throws IndexOutOfBoundsException. Starts as the list AppState returns
     * and can be replaced through setConversions.
     */
    private ArrayList<OutputFile> conversions;
    private Context context;
    private AppPreferences settings;
    private FirebaseAnalytics analytics;
    private OneTimeWorkRequest.Builder downloadRequest;

    {
        // Set up once per handler; each build gives a new request with its own id, so every
        // successful conversion from this instance enqueues a download of its own. The
        // "downloader" tag is how the download work can be looked up or cancelled.
        downloadRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag("downloader");
    }

    /**
     * Crashlytics is set up through Fabric here, before any method on this instance logs to it.
     */
    public ConversionHandler(Context context){
        this.context = context;
        conversions = AppState.getInstance(this.context).getOutputFiles();
        settings = new AppPreferences(this.context);

        Fabric.with(context, new Crashlytics());

        analytics = FirebaseAnalytics.getInstance(context);
    }
    /**
     * Takes the index of a finished conversion. The two API-level branches differ only in the
     * permission check: runtime permissions exist from API 23 (M), so older devices go straight to
     * the naming step.
     */
    public void onConverted(int i) {
        Answers.getInstance().logCustom(new CustomEvent("Conversions").
                putCustomAttribute("Server output", "Success"));
        analytics.logEvent("A_Conversions", FileUtils.buildBundle("Server_Output", "Success", null, null));
        if(settings.isUserSubscribed()){
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").
                    putCustomAttribute("Server output", "Success"));
            analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Server_Output", "Success", null, null));

        }

        String fileName;
        long conversionFinishedAt;
        OutputFile correspondingInputFile;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Strips the last extension and appends .pdf: "report.docx" becomes "report.pdf",
                // "a.b.txt" becomes "a.b.pdf", and "notes", which has no dot, becomes "notes.pdf".
                fileName = conversions.get(i).getName();
                if (conversions.get(i).getName().contains(".")) {
                    fileName = conversions.get(i).getName().substring(0, conversions.get(i).getName().lastIndexOf('.'));
                }
                fileName = fileName + ".pdf";

                // A null result here is the only route into the "Storage not available" failure
                // branch below; any other value becomes the entry's new name.
                fileName = FileUtils.uniqueFileName(fileName, conversions, context);

                if (fileName != null) {
                    conversions.get(i).setName(fileName);
                    conversions.get(i).setStatus(3);
                    conversionFinishedAt = System.currentTimeMillis();

                    // The start time is read from the stored copy in settings, matched by the id
                    // held in getExtraInfo, not from the in-memory entry. Without a match no time
                    // is logged and the download start time stays unset.
                    correspondingInputFile = FileUtils.findItemById(conversions.get(i).getExtraInfo(), settings.getOutputFiles());
                    if (correspondingInputFile != null) {
                        // Integer division truncates to whole seconds: a start at 1,000 ms and a
                        // finish at 13,750 ms log 12.
                        Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Conversion time", (conversionFinishedAt - correspondingInputFile.getConversionStartedAt()) / 1000));
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putLong("Conversion_time", (conversionFinishedAt - correspondingInputFile.getConversionStartedAt()) / 1000);
                        analytics.logEvent("A_Time_Frames", analyticsBundle);
                        conversions.get(i).setDownloadStartedAt(System.currentTimeMillis());
                    }

                    // The entry is saved before the UI refresh broadcast and the download request
                    // go out, so both come after the stored update.
                    settings.updateOutputFile(conversions.get(i));
                    Crashlytics.log("PollService converted file:" + conversions.get(i).getName());
                    Intent notifyOnConvert = new Intent("com.cyvetix.pdfmerge.ACTION_REFRESH_UI");
                    // Only receivers holding the custom permission get this refresh.
                    context.sendBroadcast(notifyOnConvert, "com.cyvetix.pdfmerge.PRIVATE");
                    WorkManager.getInstance().enqueue(downloadRequest.build());

                } else {

                    // A Toast needs a looper thread, so it is posted to the main looper in case
                    // this runs on a worker thread.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                        }
                    });

                    // Failure steps run in the same order in every handler: notify, set status 5,
                    // save, then clear the in-process flag. The entry keeps its original name
                    // because renaming happens only on success.
                    broadcastNotification(i, FileUtils.buildFailureNotification(context, conversions.get(i).getName(), context.getString(R.string.failed_to_convert)));
                    conversions.get(i).setStatus(5);
                    settings.updateOutputFile(conversions.get(i));
                    settings.setFileInProcess(false);
                    Answers.getInstance().logCustom(new CustomEvent("Conversions").
                            putCustomAttribute("Output", "Fail").
                            putCustomAttribute("Failure reason", "Storage not available"));
                    analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage not available"));
                    if(settings.isUserSubscribed()){
                        Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").
                                putCustomAttribute("Output", "Fail").
                                putCustomAttribute("Failure reason", "Storage not available"));
                        analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage not available"));

                    }
                }
            } else {
                // Reached only on API 23 and later when WRITE_EXTERNAL_STORAGE is not granted; the
                // failure is logged with the reason "Storage permission".
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    }
                });

                broadcastNotification(i, FileUtils.buildFailureNotification(context, conversions.get(i).getName(), context.getString(R.string.failed_to_convert)));
                conversions.get(i).setStatus(5);
                settings.updateOutputFile(conversions.get(i));
                settings.setFileInProcess(false);
                Answers.getInstance().logCustom(new CustomEvent("Conversions").
                        putCustomAttribute("Output", "Fail").
                        putCustomAttribute("Failure reason", "Storage permission"));
                analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage permission"));
                if(settings.isUserSubscribed()){
                    Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").
                            putCustomAttribute("Output", "Fail").
                            putCustomAttribute("Failure reason", "Storage permission"));
                    analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage permission"));
                }
            }
        } else {
            // Before API 23 storage permission is granted at install time, so the same naming,
            // saving and download steps run without a check.
            fileName = conversions.get(i).getName();
            if (conversions.get(i).getName().contains(".")) {
                fileName = conversions.get(i).getName().substring(0, conversions.get(i).getName().lastIndexOf('.'));
            }
            fileName = fileName + ".pdf";

            fileName = FileUtils.uniqueFileName(fileName, conversions, context);

            if (fileName != null) {
                conversions.get(i).setName(fileName);
                conversions.get(i).setStatus(3);
                conversionFinishedAt = System.currentTimeMillis();

                correspondingInputFile = FileUtils.findItemById(conversions.get(i).getExtraInfo(), settings.getOutputFiles());
                if (correspondingInputFile != null) {
                    Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Conversion time", (conversionFinishedAt - correspondingInputFile.getConversionStartedAt()) / 1000));
                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putLong("Conversion_time", (conversionFinishedAt - correspondingInputFile.getConversionStartedAt()) / 1000);
                    analytics.logEvent("A_Time_Frames", analyticsBundle);
                    conversions.get(i).setDownloadStartedAt(System.currentTimeMillis());
                }

                settings.updateOutputFile(conversions.get(i));
                Crashlytics.log("PollService converted file:" + conversions.get(i).getName());
                Intent notifyOnConvert = new Intent("com.cyvetix.pdfmerge.ACTION_REFRESH_UI");
                context.sendBroadcast(notifyOnConvert, "com.cyvetix.pdfmerge.PRIVATE");
                WorkManager.getInstance().enqueue(downloadRequest.build());

            } else {

                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                    }
                });

                broadcastNotification(i, FileUtils.buildFailureNotification(context, conversions.get(i).getName(), context.getString(R.string.failed_to_convert)));
                conversions.get(i).setStatus(5);
                settings.updateOutputFile(conversions.get(i));
                settings.setFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions").
                        putCustomAttribute("Output", "Fail").
                        putCustomAttribute("Failure reason", "Storage not available"));
                analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage not available"));
                if(settings.isUserSubscribed()){
                    Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").
                            putCustomAttribute("Output", "Fail").
                            putCustomAttribute("Failure reason", "Storage not available"));
                    analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Storage not available"));
                }
            }
        }
    }

    /**
     * Marks the entry as failed like the other failure paths. It also cancels all work tagged
     * "polling", the tag UploadHelper puts on its PollingWorker requests, so no queued polling
     * request remains.
     */
    public void onConversionStuck(int i) {
        broadcastNotification(i, FileUtils.buildFailureNotification(context, conversions.get(i).getName(), context.getString(R.string.failed_to_convert)));
        conversions.get(i).setStatus(5);
        settings.updateOutputFile(conversions.get(i));
        settings.setFileInProcess(false);

        WorkManager.getInstance().cancelAllWorkByTag("polling");

        Answers.getInstance().logCustom(new CustomEvent("Conversions").
                putCustomAttribute("Output", "Fail").
                putCustomAttribute("Failure reason", "Conversion stuck"));
        analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Conversion stuck"));
        // Unlike the other handlers, this one also records in a separate "Conversions" event
        // whether the user is paying or free.
        if(settings.isUserSubscribed()){
            Answers.getInstance().logCustom(new CustomEvent("Conversions").
                    putCustomAttribute("Users", "Paying"));
            analytics.logEvent("A_Conversions", FileUtils.buildBundle("Users", "Paying", null, null));
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").
                    putCustomAttribute("Output", "Fail").
                    putCustomAttribute("Failure reason", "Conversion stuck"));
            analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Conversion stuck"));
        } else {
            Answers.getInstance().logCustom(new CustomEvent("Conversions").
                    putCustomAttribute("Users", "Free"));
            analytics.logEvent("A_Conversions", FileUtils.buildBundle("Users", "Free", null, null));
        }
    }
    /**
     * Builds its own notification, which opens MainActivityTemp when tapped, instead of using
     * FileUtils.buildFailureNotification as the other failure paths do. It logs both a conversion
     * failure and a server-output failure.
     */
    public void showFailureNotification(int i) {
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification from here shares one
        // PendingIntent; a later call updates that intent instead of creating a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivityTemp.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification fail = new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.ic_cd_notification_icon)
                .setColor(ContextCompat.getColor(context, R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sad_cd))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentTitle(context.getString(R.string.conversion_failed_c))
                .setContentText((conversions.get(i).getName()) + " " + context.getString(R.string.failed_to_convert))
                .setContentIntent(contentIntent)
                .setAutoCancel(true).build();

        // The notification is handed to receivers through broadcastNotification rather than posted
        // here.
        broadcastNotification(i, fail);
        conversions.get(i).setStatus(5);
        settings.updateOutputFile(conversions.get(i));
        settings.setFileInProcess(false);

        Answers.getInstance().logCustom(new CustomEvent("Conversions").
                putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion"));
        analytics.logEvent("A_Conversions", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Conversion"));
        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Fail"));
        analytics.logEvent("A_Conversions", FileUtils.buildBundle("Server_Output", "Fail", null, null));
        if(settings.isUserSubscribed()){
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").
                    putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion"));
            analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Output", "Fail", "Failure_reason", "Conversion"));
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Server output", "Fail"));
            analytics.logEvent("A_Conversions_Paid", FileUtils.buildBundle("Server_Output", "Fail", null, null));

        }
    }

    /**
     * The entry index is reused as the request code that receivers get. Only permission holders
     * receive the ordered broadcast, one at a time in priority order, starting with result code
     * RESULT_OK.
     */
    private void broadcastNotification(int requestCode, Notification notification) {
        // Every caller of this method is a failure path, so the fixed "failed" status extra holds
        // for all of them.
        Intent notificationIntent = new Intent("com.cyvetix.pdfmerge.ACTION_SHOW_NOTIFICATION");
        notificationIntent.putExtra("REQUEST_CODE", requestCode);
        // Notification is Parcelable, so it can travel in the intent extras whole.
        notificationIntent.putExtra("NOTIFICATION", notification);
        notificationIntent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(notificationIntent, "com.cyvetix.pdfmerge.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Schedules OnePollJob under job id 1 to run between 0.5 s (minimum latency) and 1 s (override
     * deadline) after scheduling, with no network requirement. Scheduling again with the same id
     * replaces any pending job with that id.
     */
    public static void scheduleOnePoll(Context appContext) {
        JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(appContext, OnePollJob.class);

        JobInfo info = new JobInfo.Builder(1, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500)
                .setOverrideDeadline(1000)
                .setPersisted(true)
                .build();

        // getSystemService can return null, and in that case nothing is scheduled.
        if (jobScheduler != null)
            jobScheduler.schedule(info);
    }
    /**
     * Later calls with an index refer to entries in this new list.
     */
    public void setConversions(ArrayList<OutputFile> conversions) {
        this.conversions = conversions;
    }
}

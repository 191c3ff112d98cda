/*
 * Uploads the pending input files to the conversion server and asks it to merge them into one PDF.
 * enqueueUpload only queues an UploadWorker tagged "upload_worker". startUpload does the work: it
 * registers a task if the first file has none, uploads each file not yet at status 3 while
 * broadcasting a 1-based file number, then calls merge with the space-separated MIME types. On a
 * successful merge it adds and saves a new output entry, clears the file items and, when Play
 * Services is unavailable, queues PollingWorker work tagged "polling", which
 * ConversionHandler.onConversionStuck cancels.
 */
package app.conversion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.network.PdfServiceClient;
import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.FileItem;
import com.cyvetix.pdfmerge.model.FileUtils;
import com.cyvetix.pdfmerge.model.OutputFile;
import com.cyvetix.pdfmerge.workers.PollingWorker;
import com.cyvetix.pdfmerge.workers.UploadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class UploadHelper {
    private Context context;
    private AppPreferences settings;
    private ArrayList<FileItem> files;
    private PdfServiceClient serverClient;
    private FirebaseAnalytics analytics;
    private boolean uploadStarted;

    /**
     * startUpload cancels requests by this tag on its registration-failure, upload-failure and
     * completion paths.
     */
    public static void enqueueUpload(){

        OneTimeWorkRequest uploadWorker = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .addTag("upload_worker")
                .build();

        WorkManager.getInstance().enqueue(uploadWorker);
    }

    public UploadHelper(Context context) {
        this.context = context;
        this.settings = new AppPreferences(context);
        this.files = AppState.getInstance(context).getFileItems();
        this.serverClient = new PdfServiceClient(context);

        Fabric.with(context);

        analytics = FirebaseAnalytics.getInstance(context);
    }
    /**
     * Re-reads preferences, the file list and the client on every call, so it works on current
     * state rather than on what the constructor saw. An empty list returns at once, with no
     * broadcast and no cancellation.
     */
    public void startUpload() {

        settings = new AppPreferences(context);
        files = AppState.getInstance(context).getFileItems();
        serverClient = new PdfServiceClient(context);

        if(files.size() == 0){
            return;
        }

        int currentFileNum = 1;
        // File numbers are 1-based strings. Each one is stored in AppState and also broadcast.
        Intent marker = new Intent("com.cyvetix.pdfmerge.ACTION_UPLOAD_FILE_STARTED");
        marker.putExtra("com.cyvetix.pdfmerge.FILENUM", String.valueOf(currentFileNum));

        AppState.getInstance(context).setUploadFileNumber(String.valueOf(currentFileNum));
        AppState.getInstance(context).setReady(true);

        context.sendBroadcast(marker, "com.cyvetix.pdfmerge.PRIVATE");
        AppState.getInstance(context).setVisible(true);

        FileItem firstFile = files.get(0);

        String task = firstFile.getTaskId();

        // A task is registered only when the first file has no task id. The user id and task id
        // returned go into each file.
        if(firstFile.getTaskId() == null){
            String fToken = settings.getFToken();
            if(fToken == null){
                fToken = "NO_PUSH_TOKEN";
            }
            // The response holds the user id at index 0 and the task id at index 1. A null
            // response cancels the upload work, shows the error layout and ends the call.
            ArrayList<String> responseStrings = serverClient.registerNewTask(fToken);
            if(responseStrings == null){
                WorkManager.getInstance().cancelAllWorkByTag("upload_worker");

                Intent fileLoadErrorBroadcast = new Intent("com.cyvetix.pdfmerge.ACTION_ERROR_LAYOUT");
                context.sendBroadcast(fileLoadErrorBroadcast, "com.cyvetix.pdfmerge.PRIVATE");

                AppState.getInstance(context).setVisible(false);
                return;
            }

            String userId  = responseStrings.get(0);
            task = responseStrings.get(1);

            // firstFile is the same object as files.get(0), so the ids set here are the ones the
            // merge call later reads from it.
            for(int i = 0; i < files.size(); i++){
                files.get(i).setUserId(userId);
                files.get(i).setTaskId(task);
            }

            if(!uploadStarted){
                uploadStarted = true;
            }
        }

        // Taken after registration, so the logged time covers only the upload loop, truncated to
        // whole seconds.
        long uploadStartedAt = System.currentTimeMillis();

        String mimeTypes = "";

        for(int i = 0; i < files.size(); i++){

            Crashlytics.log("UploadingHelper uploading file, filename: " + files.get(i).getName());
            Crashlytics.log("UploadingHelper uploading file, filesize: " + files.get(i).getSizeText());

            // files already uploaded (status 3) are not sent again
            if(files.get(i).getStatus() != 3) {
                if(!serverClient.uploadFile(files.get(i), i)) {
                    WorkManager.getInstance().cancelAllWorkByTag("upload_worker");
                    AppState.getInstance(context).setVisible(false);
                    // Only the failing file drops to status 1. Files before it keep status 3 and
                    // are skipped by the check above on a later call, so a retry resumes at this
                    // file.
                    files.get(i).setStatus(1);

                    // The busy flag selects the broadcast: when it is set the snackbar layout is
                    // tucked in and the flag is cleared; otherwise the upload-failed layout is
                    // shown.
                    if(AppState.getInstance(context).isBusy()){
                        Intent tuckInLayoutBroadcast = new Intent("com.cyvetix.pdfmerge.ACTION_TUCK_IN_SNACKBAR_LAYOUT");
                        context.sendBroadcast(tuckInLayoutBroadcast, "com.cyvetix.pdfmerge.PRIVATE");
                        AppState.getInstance(context).setBusy(false);
                    } else {
                        Intent fileFailLayoutBroadcast = new Intent("com.cyvetix.pdfmerge.ACTION_UPLOAD_FAILED_LAYOUT");
                        context.sendBroadcast(fileFailLayoutBroadcast, "com.cyvetix.pdfmerge.PRIVATE");
                    }
                    return;
                }
            }

            Crashlytics.log("UploadingHelper upload complete, filename: " + files.get(i).getName());

            // Example: MIME types application/pdf and image/png give "application/pdf image/png",
            // with no trailing space after the last.
            if(i < files.size() - 1){
                mimeTypes += files.get(i).getMimeType() + " ";
            } else {
                mimeTypes += files.get(i).getMimeType();
            }

            files.get(i).setStatus(3);

            marker = new Intent("com.cyvetix.pdfmerge.ACTION_UPLOAD_FILE_STARTED");
            // After index i finishes, the next file's number is i+2: with three files, 2 goes out
            // after index 0, 3 after index 1, and nothing after the last.
            if(i < files.size() - 1){
                currentFileNum = i+2;
                marker.putExtra("com.cyvetix.pdfmerge.FILENUM", String.valueOf(currentFileNum));

                AppState.getInstance(context).setUploadFileNumber(String.valueOf(currentFileNum));
                AppState.getInstance(context).setReady(true);

                context.sendBroadcast(marker, "com.cyvetix.pdfmerge.PRIVATE");
            }
        }

        long uploadFinishedAt = System.currentTimeMillis();

        if(uploadStartedAt != -1) {
            Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Upload time (sec)", (uploadFinishedAt - uploadStartedAt)/1000 ));
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putLong("Upload_time", (uploadFinishedAt - uploadStartedAt)/1000);
            analytics.logEvent("A_Time_Frames", analyticsBundle);
        }

        WorkManager.getInstance().cancelAllWorkByTag("upload_worker");
        AppState.getInstance(context).setVisible(false);


        String oneHour = "0";
        OutputFile tempOutputFile;

        // The merge flag is "1" for subscribers and "0" otherwise; "0" also brings up the one-hour
        // dialog broadcast after a successful merge.
        if(settings.isUserSubscribed()){
            oneHour = "1" ;
        }

        if(serverClient.merge(firstFile.getUserId(), firstFile.getTaskId(), mimeTypes, oneHour)){
            tempOutputFile = new OutputFile();
            tempOutputFile.setStatus(2);
            tempOutputFile.setMimeType("application/pdf");
            tempOutputFile.setTaskId(task);
            // The name is made unique against the current output list before the entry is added,
            // and the list is saved straight after, so the new status 2 entry is stored.
            String formattedName = FileUtils.uniqueFileName("Merged file.pdf", AppState.getInstance(context).getOutputFiles(), context);
            tempOutputFile.setName(formattedName);
            tempOutputFile.setConversionStartedAt(System.currentTimeMillis());


            AppState.getInstance(context).getOutputFiles().add(tempOutputFile);
            settings.saveOutputFiles(AppState.getInstance(context).getOutputFiles());

            // Clearing the file items ends this batch; when the merge fails they stay.
            AppState.getInstance(context).setFileItems(null);

            Intent mergeFinishedBroadcast = new Intent("com.cyvetix.pdfmerge.ACTION_UPLOAD_FILES_FINISHED");
            context.sendBroadcast(mergeFinishedBroadcast, "com.cyvetix.pdfmerge.PRIVATE");

            Intent mergeCalledSuccess = new Intent("com.cyvetix.pdfmerge.ACTION_MERGE_CALL_SUCCESS");
            context.sendBroadcast(mergeCalledSuccess, "com.cyvetix.pdfmerge.PRIVATE");

            WorkManager.getInstance().cancelAllWorkByTag("upload_worker");

            if(oneHour.equals("0")){
                Intent showOneHourDialogBroadcast = new Intent("com.cyvetix.pdfmerge.ACTION_SHOW_ONE_HOUR_DIALOG");
                showOneHourDialogBroadcast.putExtra("intent_status", "slow_conversion_start");
                context.sendBroadcast(showOneHourDialogBroadcast, "com.cyvetix.pdfmerge.PRIVATE");
            }

            long pollingOneHour = 3600000L;

            // Polling work is queued only without Play Services. Subscribers wait 7 s, others one
            // hour (3,600,000 ms = 60 × 60 × 1000). With LINEAR backoff each retry waits the base
            // delay times the attempt count: 10 s, 20 s, 30 s for subscribers and 15 s, 30 s, 45 s
            // for others.
            if(!settings.isPlayServicesAvailable()) {

                if(settings.isUserSubscribed()){
                    OneTimeWorkRequest pollingWorker = new OneTimeWorkRequest.Builder(PollingWorker.class)
                            .setInitialDelay(7000, TimeUnit.MILLISECONDS)
                            .setBackoffCriteria(
                                    BackoffPolicy.LINEAR,
                                    10000,
                                    TimeUnit.MILLISECONDS)
                            .addTag("polling")
                            .build();

                    WorkManager.getInstance().enqueue(pollingWorker);
                } else {

                    OneTimeWorkRequest pollingWorker = new OneTimeWorkRequest.Builder(PollingWorker.class)
                            .setInitialDelay(pollingOneHour, TimeUnit.MILLISECONDS)
                            .setBackoffCriteria(
                                    BackoffPolicy.LINEAR,
                                    15000,
                                    TimeUnit.MILLISECONDS)
                            .addTag("polling")
                            .build();

                    WorkManager.getInstance().enqueue(pollingWorker);
                }
            }

        } else {
            // A failed merge shows the same error layout as a failed registration, and the file
            // items stay in AppState.
            Intent fileLoadErrorBroadcast = new Intent("com.cyvetix.pdfmerge.ACTION_ERROR_LAYOUT");
            context.sendBroadcast(fileLoadErrorBroadcast, "com.cyvetix.pdfmerge.PRIVATE");
        }
    }
}

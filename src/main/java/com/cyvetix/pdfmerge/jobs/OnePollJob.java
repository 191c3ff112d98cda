/*
 * Runs one background poll of the conversion service and passes each result to a
 * ConversionHandler. onStartJob starts a worker thread and returns at once. The thread takes the
 * shared output-file list from the AppState singleton and gives that same list to the handler. It
 * then asks the service about every file with status 2, maps the reply text to a code, and calls
 * the handler with the file's list index. The thread ends the job itself with jobFinished, and
 * asks for no reschedule.
 */
package com.cyvetix.pdfmerge.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.network.PdfServiceClient;
import app.conversion.ConversionHandler;

import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.OutputFile;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class OnePollJob extends JobService {
    /**
     * Holds the latest reply from getTaskStatus and is reassigned for each polled file. A reply is
     * used only when it is non-null and has exactly two elements, and only element 1, the status
     * text, is read.
     */
    private ArrayList<String> statusEntry = new ArrayList<>();

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Fabric.with(OnePollJob.this, new Crashlytics());
                AppPreferences prefs = new AppPreferences(OnePollJob.this);
                PdfServiceClient client = new PdfServiceClient(OnePollJob.this);
                ConversionHandler checker = new ConversionHandler(OnePollJob.this);
                AppState appState = AppState.getInstance(OnePollJob.this);

                ArrayList<OutputFile> outputFiles = appState.getOutputFiles();
                // The handler gets the very list object this loop walks. That is why the index i
                // passed to onConversionStuck, onConverted and showFailureNotification names the
                // same file on the handler's side.
                checker.setConversions(outputFiles);

                if (outputFiles.size() > 0) {
                    for (int i = 0; i < outputFiles.size(); i++) {
                        // Only files whose stored status is 2 cost a network call; all others are
                        // skipped.
                        if (outputFiles.get(i).getStatus() == 2) {
                            statusEntry = client.getTaskStatus(outputFiles.get(i).getTaskId());
                            if (statusEntry != null) {
                                if (statusEntry.size() == 2) {
                                    int status;

                                    // Any text other than these four becomes -1. No case in the
                                    // next switch matches -1, so that file is left untouched on
                                    // this run.
                                    switch (statusEntry.get(1)) {
                                        case "REQUESTED":
                                            status = 0;
                                            break;
                                        case "PROCESSING":
                                            status = 1;
                                            break;
                                        case "SUCCEED":
                                            status = 2;
                                            break;
                                        case "FAILED":
                                            status = 3;
                                            break;
                                        default:
                                            status = -1;
                                            break;
                                    }

                                    switch (status) {
                                        case 0:
                                        case 1:
                                            long now = System.currentTimeMillis();
                                            long startedAt = outputFiles.get(i).getConversionStartedAt();
                                            long millis = now - startedAt;
                                            long sec = millis / 1000;
                                            long min = sec / 60;
                                            // Elapsed time is cut to whole minutes by integer
                                            // division. A start 10,800,000 ms ago gives 10,800 s
                                            // and 180 min, so the file counts as stuck; 178 min 59
                                            // s gives 178 and it does not. A conversionStartedAt
                                            // of 0 makes the elapsed time the full clock value,
                                            // far past the limit.
                                            if (min >= 179) {
                                                checker.onConversionStuck(i);
                                            }
                                            break;
                                        case 2:
                                            checker.onConverted(i);
                                            break;
                                        case 3:
                                            checker.showFailureNotification(i);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs after the loop, including when the list is empty. false tells the scheduler
                // not to reschedule this run.
                OnePollJob.this.jobFinished(jobParameters, false);
            }
        });

        thread.start();

        // true: the poll goes on in its thread, which calls jobFinished when it is done
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false asks the system not to retry the job after an early stop. Nothing here interrupts
        // the worker thread.
        return false;
    }
}

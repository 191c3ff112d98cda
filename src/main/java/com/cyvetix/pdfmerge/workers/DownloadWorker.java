/*
 * Runs RetryScheduler.downloadPending on WorkManager's background thread and always reports
 * success, so WorkManager never retries this work, even when a download failed.
 */
package com.cyvetix.pdfmerge.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.RetryScheduler;

/**
 * Downloads every merged file that waits for its download (status 3).
 */
public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new RetryScheduler(getApplicationContext()).downloadPending();
        return Result.success();
    }
}

package com.cyvetix.pdfmerge.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.UploadHelper;

/**
 * Uploads the picked files and asks for their merge, off the main thread.
 */
public class UploadWorker extends Worker {

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new UploadHelper(getApplicationContext()).startUpload();
        return Result.success();
    }
}

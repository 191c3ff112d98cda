package com.cyvetix.pdfmerge.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.ConversionHandler;

import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.OutputFile;

/**
 * Starts one poll of the server (OnePollJob) and asks for a retry while a file is still
 * converting, so that the request's backoff polls again.
 */
public class PollingWorker extends Worker {

    public PollingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ConversionHandler.scheduleOnePoll(getApplicationContext());
        for (OutputFile file : AppState.getInstance(getApplicationContext()).getOutputFiles()) {
            if (file.getStatus() == 2) {
                return Result.retry();
            }
        }
        return Result.success();
    }
}

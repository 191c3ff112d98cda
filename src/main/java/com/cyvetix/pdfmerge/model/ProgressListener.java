package com.cyvetix.pdfmerge.model;

/**
 * Progress callbacks: onProgressRange sets the bounds and onProgress reports the current value.
 */
public interface ProgressListener {
    void onProgressRange(int minimum, int total);
    void onProgress(int progress);
}

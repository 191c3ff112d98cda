package com.cyvetix.pdfmerge.model;

/**
 * List callbacks: onItemMove moves a row from one position to another and onItemDismiss removes
 * the row at a position.
 */
public interface ProgressListener {
    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}

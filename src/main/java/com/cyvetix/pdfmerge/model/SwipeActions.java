/*
 * Receives the horizontal swipes that SwipeTouchListener reports.
 */
package com.cyvetix.pdfmerge.model;

public interface SwipeActions {
    void onSwipeLeft();
    void onSwipeRight();
}

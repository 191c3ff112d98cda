/*
 * Turns touch events on a view into left or right swipe callbacks. Each event goes to a
 * GestureDetector, and its FlingDetector decides whether a fling was a clear horizontal swipe. If
 * so, it calls the SwipeActions given at construction.
 */
package com.cyvetix.pdfmerge.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector detector;
    private final SwipeActions actions;

    public SwipeTouchListener(Context ctx, SwipeActions actions) {
        this.detector = new GestureDetector(ctx, new FlingDetector());
        this.actions = actions;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent e) {
        return this.detector.onTouchEvent(e);
    }

    public void notifySwipeLeft() {
        actions.onSwipeLeft();
    }

    public void notifySwipeRight() {
        actions.onSwipeRight();
    }

    private final class FlingDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps the detector fed with the rest of the gesture; without
            // it, onFling is never reached.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            float dX = end.getX() - start.getX();
            float dY = end.getY() - start.getY();

            // A swipe must be mostly horizontal, travel over 100 px and move faster than 100 px/s.
            // For example, dX -150, dY 30 and velocityX -400 give a left swipe, while dX 80 does
            // not count.
            if (Math.abs(dX) > Math.abs(dY) && Math.abs(dX) > 100 && Math.abs(velocityX) > 100) {
                if (dX > 0) {
                    notifySwipeRight();
                } else {
                    notifySwipeLeft();
                }
                return true;
            }

            return false;
        }
    }
}

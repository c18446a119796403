/*
 * Sends a view's touch events through a GestureDetector and reports taps and swipes through empty
 * methods that subclasses override. A fling counts as a swipe only along its dominant axis, and
 * only when both its distance and its speed on that axis exceed 100.
 */
package com.norbera.musicdownloader.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public SwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new SwipeGestureListener(this));
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeDown() {
    }

    public void onSwipeUp() {
    }

    public void onSingleTap() {
    }

    public void onDoubleTap() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning the detector's result tells the view whether the event was consumed.
        return detector.onTouchEvent(event);
    }

    /**
     * Static nested class that calls back into the outer listener through the explicit reference
     * passed to its constructor.
     */
    private static final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        private SwipeTouchListener listener;

        public SwipeGestureListener(SwipeTouchListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what keeps the rest of the gesture coming, so taps and
            // flings can be detected at all.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            listener.onDoubleTap();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Fires on every tap release, including the first tap of a double tap, so a double tap
            // reports a single tap before onDoubleTap.
            listener.onSingleTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // The larger displacement decides the axis, and ties go to vertical. For example,
                // diffX -150, diffY 40 and velocityX -800 give a left swipe.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            listener.onSwipeRight();
                        } else {
                            listener.onSwipeLeft();
                        }
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        listener.onSwipeDown();
                    } else {
                        listener.onSwipeUp();
                    }
                }
            } catch (Exception exception) {
                // An exception while reading the events is printed and no swipe is reported.
                exception.printStackTrace();
            }
            return result;
        }
    }

}

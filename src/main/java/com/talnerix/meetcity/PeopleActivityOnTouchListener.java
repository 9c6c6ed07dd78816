/*
 * Turns touches on a view into swipe and scroll callbacks that callers override, all of which do
 * nothing by default, and logs each touch and down event. Each touch goes to a GestureDetector
 * whose inner listener forwards scrolls and sorts flings by their dominant axis, distance and
 * speed. onTouch stops the parent from intercepting the touch so a scrolling container does not
 * take the gesture. There is no tap callback, and a fling with a null start or end event reports
 * nothing.
 */
package com.talnerix.meetcity;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class PeopleActivityOnTouchListener implements View.OnTouchListener {

    private GestureDetector gestureDetector;

    public PeopleActivityOnTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    public boolean onTouch(View v, MotionEvent event) {

        Log.d(Constants.TAG, "onTouch: ");

        // Asks the parent not to intercept later events of this touch, so flings reach the
        // detector instead of a scrolling parent.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        // Because onDown returns true, the detector reports the gesture as handled and the view
        // keeps receiving its events.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    /**
     * Distances come from GestureDetector as the previous position minus the current one, so a
     * positive topDistance means the finger moved up since the last call.
     */
    public void onScrolled(MotionEvent downEvent, MotionEvent currentEvent, float leftDistance, float topDistance) {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum travel in pixels and minimum fling speed in pixels per second before a swipe is
         * reported.
         */
        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        private MotionEvent lastOnDownEvent = null;

        public void setLastOnDownEvent(MotionEvent lastOnDownEvent) {
            this.lastOnDownEvent = lastOnDownEvent;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true is required for the detector to deliver the scroll and fling events
            // that follow.
            Log.d(Constants.TAG, "onDown: " + motionEvent);
            //true as we want to handle the rest of the gestures
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float leftDistance, float topDistance) {
            onScrolled(downEvent, currentEvent, leftDistance, topDistance);
            // Scrolls are reported to onScrolled but returned as unconsumed.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent currentEvent, float SpeedLeftRight, float SpeedTopBottom) {

            // Either event may be null, and then no swipe is reported.
            if (downEvent == null || currentEvent == null)
                return false;

            try {
                float diffY = currentEvent.getY() - downEvent.getY();
                float diffX = currentEvent.getX() - downEvent.getX();
                // For example, down at (200,300) and up at (210,150) gives diffX 10 and diffY
                // -150, so the vertical branch runs; 150 > 50 and a vertical speed of 800 > 100
                // report onSwipeUp because diffY is negative.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(SpeedLeftRight) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                }
                else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(SpeedTopBottom) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }

            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            // Always returns false, even after a swipe callback has run.
            return false;
        }

    }

}

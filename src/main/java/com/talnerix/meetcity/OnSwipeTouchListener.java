/*
 * Turns touches on a view into swipe, scroll and tap callbacks that callers override, all of which
 * do nothing by default. Each touch goes to a GestureDetector whose inner listener reports taps,
 * forwards scrolls, and sorts flings by their dominant axis, distance and speed. onTouch also
 * stops the parent from intercepting the touch, so a scrolling container does not take the
 * gesture.
 */
package com.talnerix.meetcity;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    public OnSwipeTouchListener (Context ctx){
        gestureDetector = new GestureDetector (ctx, new GestureListener ());
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Asks the parent not to intercept later events of this touch, so flings reach the
        // detector instead of a scrolling parent.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        // Because onDown returns true, the detector reports the gesture as handled and the view
        // keeps receiving its events.
        return gestureDetector.onTouchEvent (event);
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
     * positive leftDistance means the finger moved left since the last call.
     */
    public void onScrolled(MotionEvent downEvent, MotionEvent currentEvent, float leftDistance, float topDistance) {
    }


    public void onClick() {
    }

    private GestureDetector gestureDetector;

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum travel in pixels and minimum fling speed in pixels per second before a swipe is
         * reported.
         */
        private static final int SWIPE_THRESHOLD = 50;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        private MotionEvent lastOnDownEvent = null;

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // Reports a click whenever a finger lifts without the touch becoming a scroll or
            // fling.
            onClick();
            return super.onSingleTapUp(motionEvent);
        }


        /**
         * Returning false here would make the detector ignore the rest of the gesture, so no
         * scroll, fling or tap would be seen.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            //true as we want to handle the rest of the gestures
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float leftDistance, float topDistance) {
            onScrolled(downEvent, currentEvent, leftDistance, topDistance);
            return super.onScroll(downEvent, currentEvent, leftDistance, topDistance);
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent currentEvent, float SpeedLeftRight, float SpeedTopBottom) {

            try {
                float diffY = currentEvent.getY() - downEvent.getY();
                float diffX = currentEvent.getX() - downEvent.getX();
                // For example, down at (100,100) and up at (180,120) gives diffX 80 and diffY 20,
                // so the horizontal branch runs; 80 > 50 and a horizontal speed of 500 > 100
                // report onSwipeRight. A tie between the axes goes to the vertical branch.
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

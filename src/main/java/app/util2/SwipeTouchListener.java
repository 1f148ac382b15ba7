/*
 * Touch listener that feeds every event to a GestureDetector and turns flings into swipe
 * callbacks. The inner listener finds the dominant axis of a fling, checks distance and speed
 * thresholds, and calls one of four direction methods meant to be overridden by subclasses.
 */
package app.util2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    public void onSwipeLeft() {
        throw new NullPointerException();
    }
    public void onSwipeRight() {
        throw new NullPointerException();
    }
    /**
     * Empty by default; override to react to upward or downward swipes.
     */
    public void onSwipeUp() {
    }
    public void onSwipeDown() {
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns the detector's result, which on ACTION_DOWN is onDown's true; that keeps the
        // view receiving the rest of the gesture so a fling can be seen.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distance in pixels and speed in pixels per second that a fling must both exceed on its
         * dominant axis.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2,
                               float velocityX, float velocityY) {

            boolean shouldConsumeEvent = false;
            float diffY = motionEvent2.getY() - motionEvent1.getY();
            float diffX = motionEvent2.getX() - motionEvent1.getX();

            // A tie goes to the vertical branch. Example: diffX -150, diffY 40 and velocityX -800
            // call onSwipeLeft; with diffX -80 nothing is called and false is returned.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // X
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    shouldConsumeEvent = true;
                }
            } else {
                // Y
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                    shouldConsumeEvent = true;
                }
            }

            return shouldConsumeEvent;
        }
    }
}

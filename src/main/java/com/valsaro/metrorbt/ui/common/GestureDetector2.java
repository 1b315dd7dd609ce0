/*
 * Extends the platform GestureDetector so its listener also learns of each final finger lift and
 * of horizontal flings classified as left or right swipes. onTouchEvent passes ACTION_UP to onUp
 * before the base detector handles the event. The base detector's onFling callback runs
 * getSwipeDirection, which rejects flings that drift too far vertically or are too short or too
 * slow horizontally.
 */
package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture detector that also reports finger-up events and horizontal swipes.
 */
public class GestureDetector2 extends GestureDetector {
    private static final String TAG = "GestureDetector2";

    /**
     * Thresholds in pixels and pixels per second: a swipe must travel more than 120 horizontally,
     * drift no more than 250 vertically, and exceed 200 in horizontal speed.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private SimpleOnGestureListener2 mSimpleOnGestureListener2;

    public GestureDetector2(Context context, SimpleOnGestureListener2 listener) {
        super(context, listener);

        // With a null listener the field stays null, and onTouchEvent checks for that before
        // calling onUp.
        if (listener != null) {
            mSimpleOnGestureListener2 = listener;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // onUp runs before super.onTouchEvent, so the listener sees the lift before any
                // fling or tap callback the base detector derives from the same event; the
                // unmasked action never matches ACTION_POINTER_UP.
                if (mSimpleOnGestureListener2 != null)
                    mSimpleOnGestureListener2.onUp(event);
                break;

            default :
                break;
        }
        return super.onTouchEvent(event);
    }

    public static abstract class SimpleOnGestureListener2 extends SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            UiUtils.log(TAG, "onFling()");
            switch (getSwipeDirection(e1, e2, velocityX, velocityY)) {
                case LEFT_TO_RIGHT:
                    onSwipeToRight(e1, e2, velocityX, velocityY);
                    break;
                case RIGHT_TO_LEFT:
                    onSwipeToLeft(e1, e2, velocityX, velocityY);
                    break;
                case NOT_DETECTED:
                default:
                    break;
            }
            // Returns the base listener's result whatever direction was detected.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        /**
         * @return LEFT_TO_RIGHT or RIGHT_TO_LEFT if a horizontal swipe was detected,
         * NOT_DETECTED otherwise
         */
        private SWIPE_DIRECTION getSwipeDirection(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Vertical drift is checked first, so a fling with more than 250 of vertical drift
                // is rejected even if its horizontal movement is long and fast.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return SWIPE_DIRECTION.NOT_DETECTED;
                }

                // Example: e1 at x 400 and e2 at x 200, vertical drift 50, velocityX -800; 200
                // exceeds 120 and 800 exceeds 200, giving RIGHT_TO_LEFT.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    return SWIPE_DIRECTION.RIGHT_TO_LEFT;
                }
                if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    return SWIPE_DIRECTION.LEFT_TO_RIGHT;
                }
            } catch (Exception e) {
                // Any exception, such as one from a null e1, yields NOT_DETECTED instead of
                // propagating out of onFling.
                return SWIPE_DIRECTION.NOT_DETECTED;
            }

            return SWIPE_DIRECTION.NOT_DETECTED;
        }

        public abstract void onUp(MotionEvent e);
        public abstract void onSwipeToLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
        public abstract void onSwipeToRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    public enum SWIPE_DIRECTION {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        NOT_DETECTED
    }
}

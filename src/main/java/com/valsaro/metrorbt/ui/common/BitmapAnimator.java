/*
 * Plays a frame animation on an ImageView from a list of drawable resource IDs. addBitmap appends
 * frames. play stops any earlier run, then posts a Runnable that shows the next frame and reposts
 * itself every interval milliseconds. The loop ends when stop clears the flag and removes pending
 * callbacks. Without looping, the last frame stays on screen and the Runnable keeps ticking with
 * no effect until stop is called.
 */
package com.valsaro.metrorbt.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BitmapAnimator {

    private boolean mIsAnimating = false;

    private Context mContext;
    private ImageView mView;
    private boolean mLoopAnimation;
    private List<Integer> mBitmapResourceIds = new LinkedList<Integer>();
    private Iterator<Integer> mIterator;
    /**
     * Tied to the Looper of the thread that creates the animator, so every tick and view update
     * runs on that thread.
     */
    private Handler mHandler = new Handler();

    public void addBitmap(int bitmapResId) {
        mBitmapResourceIds.add(bitmapResId);
    }

    /**
     * Returns false when there are no frames. Otherwise the first frame is posted with zero delay,
     * so it appears on the next pass of the handler.
     */
    public boolean play(final Context context, final ImageView view, final long interval, boolean loopAnimation) {
        stop();

        if(mBitmapResourceIds.size() <= 0) {
            return false;
        }

        mContext = context;
        mView = view;
        mLoopAnimation = loopAnimation;

        mIterator = mBitmapResourceIds.iterator();
        mIsAnimating = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mIsAnimating == false) {
                    return;
                }
                animate();
                mHandler.postDelayed(this, interval);
            }
        }, 0);

        return true;
    }

    private void loadBitmapResource(int resId) {
        Drawable d = mContext.getResources().getDrawable(resId);
        mView.setImageDrawable(d);
        mView.invalidate();
    }

    /**
     * Returns false once the frames are used up and looping is off, which leaves the last frame
     * shown.
     */
    private boolean animate() {
        if(mIterator.hasNext() == false) {
            return false;
        }
        Integer id = mIterator.next();
        loadBitmapResource(id);

        // The iterator is reset right after the last frame is shown, not on the next tick, so
        // looping never wastes a tick: frames A, B, C play A, B, C, A, B and so on.
        if(mIterator.hasNext() == false && mLoopAnimation) {
            mIterator = mBitmapResourceIds.iterator();
        }

        return true;
    }

    public void stop() {
        // Pending ticks are removed from the handler, which ends the loop.
        mIsAnimating = false;
        mHandler.removeCallbacksAndMessages(null);
    }
}

package com.valsaro.metrorbt.foundation.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Turns the per-activity callbacks into application-level ones by counting started and resumed
 * activities: the app is started while at least one activity is started, and resumed while at
 * least one is resumed.
 *
 * Moving from one screen to the next pauses the old screen before the new one resumes, so the
 * paused report is held back for PAUSE_DELAY_MS and dropped when another activity resumes in the
 * meantime. A stop caused by a configuration change (rotation) is not reported either, since the
 * recreated activity starts again right away.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    public interface LifecycleListener {
        void onApplicationStarted();

        void onApplicationResumed();

        void onApplicationPaused();

        void onApplicationStopped();
    }

    private static final long PAUSE_DELAY_MS = 700;

    private final LifecycleListener mListener;
    private final Handler mHandler;

    private int mStartedCount;
    private int mResumedCount;

    /**
     * App-level states last reported to the listener.
     */
    private boolean mAppStarted;
    private boolean mAppResumed;

    private final Runnable mReportPaused = new Runnable() {
        @Override
        public void run() {
            if (mResumedCount == 0 && mAppResumed) {
                mAppResumed = false;
                if (mListener != null) {
                    mListener.onApplicationPaused();
                }
            }
        }
    };

    public ActivityLifecycleHandler(LifecycleListener listener) {
        mListener = listener;
        mHandler = new Handler(Looper.getMainLooper());
        mStartedCount = 0;
        mResumedCount = 0;
        mAppStarted = false;
        mAppResumed = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;

        if (!mAppStarted) {
            mAppStarted = true;
            if (mListener != null) {
                mListener.onApplicationStarted();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumedCount++;
        mHandler.removeCallbacks(mReportPaused);

        if (!mAppResumed) {
            mAppResumed = true;
            if (mListener != null) {
                mListener.onApplicationResumed();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mResumedCount > 0) {
            mResumedCount--;
        }

        if (mResumedCount == 0) {
            mHandler.removeCallbacks(mReportPaused);
            mHandler.postDelayed(mReportPaused, PAUSE_DELAY_MS);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStartedCount > 0) {
            mStartedCount--;
        }

        if (mStartedCount == 0 && mAppStarted && !activity.isChangingConfigurations()) {
            // A pending paused report goes out first, so the listener always sees paused before
            // stopped.
            mHandler.removeCallbacks(mReportPaused);
            mReportPaused.run();

            mAppStarted = false;
            if (mListener != null) {
                mListener.onApplicationStopped();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/*
 * Drives periodic updates after initialization by observing both the initializer and the updater.
 * The end of initialization schedules the first run, and each run calls update. Each end-of-update
 * event schedules the next run, either after the configured interval or, after a failure, after
 * ten minutes until the retry limit is reached.
 */
package com.valsaro.metrorbt.domain.connectors.initializer;

import android.os.Handler;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.domain.components.initializer.IInitializationObserver;
import com.valsaro.metrorbt.domain.components.initializer.IInitializer;
import com.valsaro.metrorbt.domain.components.updater.IUpdateObserver;
import com.valsaro.metrorbt.domain.components.updater.IUpdaterController;
import com.valsaro.metrorbt.domain.components.updater.impl.Updater;

public class ConnectorInitializerWithUpdater implements IInitializationObserver, IUpdateObserver, Runnable {

    private IUpdaterController mController;
    private long mUpdateTime;
    private Handler mHandler;
    private int mRetryCount;

    private ConnectorInitializerWithUpdater(
            IUpdaterController controller,
            long updateTime){

        mController = controller;
        mUpdateTime = updateTime;
        // The no-argument Handler binds to the Looper of the calling thread, so connect must be
        // called on a thread that has a Looper, and run executes on that thread.
        mHandler = new Handler();
        mRetryCount = 0;
    }

    public static ConnectorInitializerWithUpdater connect(
            IInitializer initializer,
            Updater      updater,
            long         updateTime){

        if (initializer == null || updater == null)
            return null;

        // A negative interval is rejected; zero is accepted and posts each scheduled update with
        // no delay.
        if (updateTime < 0)
            return null;

        ConnectorInitializerWithUpdater connector = new ConnectorInitializerWithUpdater(
                updater,
                updateTime
        );

        updater.registerObserver(connector);
        initializer.registerObserver(connector);

        return connector;
    }

    @Override
    public void onBeginInitialization() {
        // nothing to do
    }

    @Override
    public void onEndInitialization() {
        scheduleNextUpdate();
    }

    private void scheduleNextUpdate(){
        // Removing any pending post first keeps at most one update queued, even if scheduling
        // happens twice before the update runs.
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, mUpdateTime);
    }

    private void scheduleRetryAfter(long millis){
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, millis);
    }

    @Override
    public void run() {
        mController.update();
    }

    @Override
    public void onBeginUpdate() {
        // nothing to do
    }

    private static long _10MINUTES_IN_MILLISECONDS = 600000L;

    @Override
    public void onEndUpdate(boolean success) {

        if (!success) {
            retried();
            // For a limit of 3, the first and second consecutive failures retry after 600000 ms,
            // and the third resets the count and waits the normal interval. A success at any point
            // also resets the count.
            if (retriedTooMuch()) {
                resetRetryCount();
                scheduleNextUpdate();
            } else {
                scheduleRetryAfter(_10MINUTES_IN_MILLISECONDS);
            }
            return;
        }

        resetRetryCount();
        scheduleNextUpdate();
    }

    private void retried(){
        mRetryCount++;
    }

    private void resetRetryCount(){
        mRetryCount = 0;
    }

    private boolean retriedTooMuch(){
        return mRetryCount >= ListenAppConfig.Updater.MAX_RETRY_COUNT;
    }

    @Override
    public void onCachingComplete() {
        // nothing to do
    }
}

/*
 * Progress counter for a batch of image loads: a fixed total and threshold, plus a current count
 * raised by increment. All three are AtomicIntegers, so writers on several threads can add counts
 * while readers poll.
 */
package com.valsaro.metrorbt.domain.components.image_cache;

import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoadMonitoringTicket implements IImageLoadMonitoringTicketReader, IImageLoadMonitoringTicketWriter {

    private AtomicInteger mTotal;
    private AtomicInteger mThreshold;
    private AtomicInteger mCurrent;

    private ImageLoadMonitoringTicket(int total, int threshold) {
        mTotal = new AtomicInteger(total);
        mThreshold = new AtomicInteger(threshold);
        mCurrent = new AtomicInteger(0);
    }

    public static ImageLoadMonitoringTicket create(int total, int threshold) {
        ImageLoadMonitoringTicket newTicket = null;

        // Returns null for a non-positive total, a negative threshold, or a threshold above the
        // total; create(10, 3) succeeds, create(3, 10) does not.
        if( total <= 0 || threshold < 0 ) {
            ;
        }
        else if( total < threshold )
        {
            ;
        }
        else {
            newTicket = new ImageLoadMonitoringTicket(total, threshold);
        }

        return newTicket;
    }

    @Override
    public int getTotal() {
        return mTotal.get();
    }

    @Override
    public int getThreshold() {
        return mThreshold.get();
    }

    @Override
    public int getCurrent() {
        return mCurrent.get();
    }

    /**
     * No upper bound is enforced, so current can pass total.
     */
    @Override
    public void increment(int count) {
        mCurrent.addAndGet(count);
    }
}

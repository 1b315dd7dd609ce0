/*
 * Exposes registered activities by count, index and iteration, and closes them all.
 */
package com.valsaro.metrorbt.foundation.activity;

public interface IActivityManager extends Iterable<IBaseActivity> {
    public int getActivityCount();
    public IBaseActivity getActivity(int index);

    public void closeAll();
}

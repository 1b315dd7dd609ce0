/*
 * Declares the two actions each registered activity supports: close, and
 * finishIfListenAppNotInitialized.
 */
package com.valsaro.metrorbt.foundation.activity;

public interface IBaseActivity {
    public void finishIfListenAppNotInitialized();

    public void close();
}

/*
 * Callback that receives one boolean outcome from the startup sequence that Starter runs.
 */
package com.valsaro.metrorbt.domain.components.starter;

public interface IStarterCallback {
    public void onComplete(boolean result);
}

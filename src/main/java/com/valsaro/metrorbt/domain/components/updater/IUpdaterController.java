/*
 * Single entry point that starts an update run.
 */
package com.valsaro.metrorbt.domain.components.updater;

public interface IUpdaterController {
    void update();
}

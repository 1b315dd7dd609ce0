/*
 * Walks call log rows into a consumer; a count of NO_LIMIT disables the row cap.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

public interface ICallLogProvider {
    public final static int NO_LIMIT = 0;

    public boolean investigateCallLog(ICallLogConsumer consumer, int maxRelativeDateFromToday, int maxInvestigationCount);

}

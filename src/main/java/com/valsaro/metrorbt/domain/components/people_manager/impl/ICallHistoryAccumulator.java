/*
 * Contract for getting per-number call counts over a past period of days.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import java.util.List;

public interface ICallHistoryAccumulator {

    public List<CallHistory> getAccumulatedCallHistoriesWithin(int maxPeriod);
}

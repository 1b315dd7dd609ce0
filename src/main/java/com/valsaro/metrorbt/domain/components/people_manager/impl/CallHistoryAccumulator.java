/*
 * Builds per-phone-number call counts from the device call log. getAccumulatedCallHistoriesWithin
 * clears the shared list, then asks the ICallLogProvider to walk the log with this object as its
 * ICallLogConsumer. The provider calls handleCallLog once per row, which finds or creates a
 * CallHistory and bumps its incoming or outgoing count. The returned list is the accumulator's own
 * field, so the next call clears and refills the same list.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import android.provider.CallLog;

import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallHistoryAccumulator implements ICallHistoryAccumulator, ICallLogConsumer {

    private int mMaxCallLogInvestigationCount;
    private ICallLogProvider mCallLogProvider;
    private List<CallHistory> mAccumulatedCallHistories;

    private CallHistoryAccumulator(ICallLogProvider callLogProvider, int maxCallLogInvestigationCount) {
        mCallLogProvider = callLogProvider;
        mAccumulatedCallHistories = new ArrayList<CallHistory>();
        mMaxCallLogInvestigationCount = maxCallLogInvestigationCount;
    }

    /**
     * Returns null when no provider is given, so callers must check the result; the row limit is
     * passed to the provider unchecked.
     */
    public static CallHistoryAccumulator create(ICallLogProvider callLogProvider,
            int maxCallLogInvestigationCount) {
        if (callLogProvider == null) {
            return null;
        }
        
        return new CallHistoryAccumulator(callLogProvider, maxCallLogInvestigationCount);
    }

    @Override
    public List<CallHistory> getAccumulatedCallHistoriesWithin(int maxPeriod) {
        // Exceptions are printed and swallowed; the list keeps whatever rows were handled before
        // one occurred.
        try {
            clearPreviousResult();
            // maxPeriod reaches the provider as a day offset, and CallLogProvider rejects zero or
            // positive values, so pass e.g. -30 for the last 30 days; otherwise the list comes
            // back empty.
            investigateCallLogAndAccumulateCallHistory(maxPeriod);

        } catch (Exception ex){
            ex.printStackTrace();
        }
        
        return mAccumulatedCallHistories;
    }

    private void clearPreviousResult() {
        mAccumulatedCallHistories.clear();
    }

    private void investigateCallLogAndAccumulateCallHistory(int maxPeriod) {
        mCallLogProvider.investigateCallLog(this, maxPeriod, mMaxCallLogInvestigationCount);
    }

    @Override
    public void handleCallLog(String phoneNumber, Date date, int type, int duration) {
        // Null or empty numbers are skipped, so they never become a CallHistory entry.
        if (isInvalidPhoneNumber(phoneNumber)) {
            return;
        }

        accumulateCallCount(getCallHistoryForPhoneNumberOrCreateIfNotExist(phoneNumber), type);
    }

    private boolean isInvalidPhoneNumber(String phoneNumber) {
        return phoneNumber == null || phoneNumber.length() <= 0;
    }

    private CallHistory getCallHistoryForPhoneNumberOrCreateIfNotExist(String phoneNumber) {
        CallHistory callHistory = findCallHistoryByPhoneNumber(phoneNumber);
        if (callHistory == null) {
            callHistory = new CallHistory(phoneNumber);
            mAccumulatedCallHistories.add(callHistory);
        }

        return callHistory;
    }

    private CallHistory findCallHistoryByPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        
        CallHistory result = null;
        for (CallHistory callHistory : mAccumulatedCallHistories) {
            // Compares with PhoneUtil.is00RemovedDigitEqual rather than String.equals, so numbers
            // that helper judges equal fold into one entry, keyed by the first spelling seen.
            if (PhoneUtil.is00RemovedDigitEqual(callHistory.getPhoneNumber(), phoneNumber)) {
                result = callHistory;
                break;
            }
        }

        return result;
    }

    private void accumulateCallCount(CallHistory callHistory, int callType) {
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE :
            // Missed calls count as incoming; any other call type is ignored and changes no count.
            case CallLog.Calls.MISSED_TYPE :
                callHistory.incrementIncomingCallCount();
                break;
            case CallLog.Calls.OUTGOING_TYPE :
                callHistory.incrementOutgoingCallCount();
                break;
            default :
                break;
        }
    }
}

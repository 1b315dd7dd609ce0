/*
 * Per-number tally of incoming and outgoing calls, filled in by CallHistoryAccumulator while it
 * walks the call log; counts start at zero and only grow through the increment methods.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

public class CallHistory {

    private String mPhoneNumber;
    private int mOutgoingCallCount;
    private int mIncomingCallCount;

    public CallHistory(String phoneNumber) {
        initialize(phoneNumber, 0, 0);
    }

    /**
     * Parameter order is incoming then outgoing, the reverse of the field order, so subclasses
     * calling this must keep it.
     */
    protected void initialize(String phoneNumber, int incomingCallCount, int outgoingCallCount) {
        mPhoneNumber = phoneNumber;
        mIncomingCallCount = incomingCallCount;
        mOutgoingCallCount = outgoingCallCount;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public int getOutgoingCallCount() {
        return mOutgoingCallCount;
    }

    public int getIncomingCallCount() {
        return mIncomingCallCount;
    }

    public void incrementOutgoingCallCount() { mOutgoingCallCount++; }

    public void incrementIncomingCallCount() { mIncomingCallCount++; }

}

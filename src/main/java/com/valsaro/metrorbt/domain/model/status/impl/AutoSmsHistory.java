/*
 * Holds one record of an automatic SMS: the status type in force, the phone number, when it
 * happened in epoch milliseconds, and whether it was a received message. Every field has a plain
 * getter and setter and nothing is validated.
 */
package com.valsaro.metrorbt.domain.model.status.impl;

import com.valsaro.metrorbt.domain.components.api.StatusType;

public class AutoSmsHistory {
    private StatusType statusType;
    private String phoneNumber;
    private long timestamp;
    private boolean isRecvSms;


    /**
     * Stamps the record with the current time in milliseconds, unlike the other constructor, which
     * takes the time as given.
     */
    public AutoSmsHistory(StatusType statusType, String phoneNumber, boolean isRecvSms) {
        this.statusType = statusType;
        this.phoneNumber = phoneNumber;
        this.timestamp = System.currentTimeMillis();
        this.isRecvSms = isRecvSms;
    }

    public AutoSmsHistory(StatusType statusType, String phoneNumber, long timestamp, boolean isRecvSms) {
        this.statusType = statusType;
        this.phoneNumber = phoneNumber;
        this.timestamp = timestamp;
        this.isRecvSms = isRecvSms;
    }

    public boolean isRecvSms() {
        return isRecvSms;
    }

    public void setRecvSms(boolean recvSms) {
        isRecvSms = recvSms;
    }

    public StatusType getStatusType() {
        return statusType;
    }

    public void setStatusType(StatusType statusType) {
        this.statusType = statusType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

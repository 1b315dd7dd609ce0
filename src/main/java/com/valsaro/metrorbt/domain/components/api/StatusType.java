/*
 * Lists the status sources taken by updateStatusProfile and updateStatus.
 */
package com.valsaro.metrorbt.domain.components.api;

public enum StatusType {
    Manual,
    Drive,
    Location,
    Calendar,
    Recurring
}

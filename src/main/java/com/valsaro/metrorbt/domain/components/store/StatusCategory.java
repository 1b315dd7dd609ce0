/*
 * Categories of status product; the values carry no extra data.
 */
package com.valsaro.metrorbt.domain.components.store;

public enum StatusCategory {
    StatusDrive,
    StatusLocation,
    StatusCalendar,
    StatusRecurring,
}

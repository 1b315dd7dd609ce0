/*
 * Four service billing kinds, NONE among them.
 */
package com.valsaro.metrorbt.domain.model.billing;

public enum ServiceBillingType {
    NONE,
    FREEMIUM,
    CARRIER_MRC,
    APPLE_PASS
}
